// Stand-in for the servers the app reaches (not reachable here): the three music sites
// (mp3juices.se, mp3.sogou.com, pleer.com), the store page (play.google.com) and the push-link
// page (pushlink.example). stubs/hosts points those names at 127.0.0.1; it answers by the Host
// header, on http port 80 and https port 443. Ports under 1024 need root.
//
// Its catalog is a folder of .mp3 files named "Singer - Song.mp3": a search matches all the
// query's words against those names, case-insensitively, and answers one page of results in the
// shape each site's page has. The files are served with Range support.
//
// By hand:  java stubs/sites/com/cytebex/stubs/SiteServer.java CATALOG [--store PKG,PKG] [--push LINK] [--rate BYTES_A_SECOND]
//            [--down HOST,HOST] [--cut HOST:BYTES] [--range off]
// (with -Djavax.net.ssl.trustStore=target/stub-tls.p12, the key the build makes)
// From tests: SiteServer.start(), then the settings below, read again on every request.
package com.cytebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    /** System properties that hold the settings, so every class loader in the JVM shares them. */
    public static final String CATALOG = "stub.catalog", STORE = "stub.store", PUSH = "stub.push";
    /** Bytes a second that a file is served at, as a slow site would; unset: as fast as it goes. */
    public static final String RATE = "stub.rate";
    /** Host names that are down: their connections are closed without an answer. */
    public static final String DOWN = "stub.down";
    /** HOST:BYTES: the next answer from HOST breaks off after BYTES, as a dropped connection does; once. */
    public static final String CUT = "stub.cut";
    /** "off": Range requests get the whole file, as from a server without range support. */
    public static final String RANGE = "stub.range";
    static final int PAGE_SIZE = 10;
    static final int BIT_RATE = 128000;

    public static void main(String[] args) throws Exception {
        System.setProperty(CATALOG, args[0]);
        for (int i = 1; i + 1 < args.length; i += 2)
            System.setProperty("stub." + args[i].substring(2), args[i + 1]);
        start();
        System.out.println("serving " + args[0]);
    }

    /** Starts both servers once in this JVM; a second call finds the ports taken and returns. */
    public static synchronized void start() throws Exception {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", SiteServer::handle);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        } catch (BindException taken) {
            return;
        }
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", SiteServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    static void handle(HttpExchange exchange) {
        try {
            String host = host(exchange);
            if (Arrays.asList(System.getProperty(DOWN, "").split(",")).contains(host)) {
                exchange.close();
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/file/"))
                sendFile(exchange, new File(catalog(), decode(path.substring(6))));
            else if (host.equals("pleer.com") && path.equals("/search"))
                send(exchange, 200, "text/html", pleerPage(match(query.get("q")), page(query.get("page"))));
            else if (host.equals("pleer.com") && path.equals("/site_api/files/get_url"))
                send(exchange, 200, "application/json",
                        "{\"track_link\": \"" + fileUrl(host, decode(query.get("id"))) + "\"}");
            else if (host.equals("mp3.sogou.com") && path.equals("/music.so"))
                send(exchange, 200, "text/html", sogouPage(match(query.get("query")), page(query.get("page"))));
            else if (host.equals("mp3juices.se") && path.startsWith("/search/")) {
                String[] parts = path.split("/");
                send(exchange, 200, "text/html", juicesPage(match(decode(parts[2])), page(parts[3])));
            } else if (host.equals("play.google.com") && path.equals("/store/apps/details")
                    && Arrays.asList(System.getProperty(STORE, "").split(",")).contains(query.get("id")))
                send(exchange, 200, "text/html", "<html><body>" + query.get("id") + "</body></html>");
            else if (host.equals("pushlink.example") && path.equals("/raw") && System.getProperty(PUSH) != null)
                send(exchange, 200, "text/plain", System.getProperty(PUSH));
            else
                send(exchange, 404, "text/plain", "not found");
        } catch (UncheckedIOException cut) {
            throw cut;
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain", e.toString());
            } catch (Exception ignored) {
            }
        }
    }

    /** The host name the request was sent to, without its port. */
    static String host(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
    }

    static File catalog() {
        return new File(System.getProperty(CATALOG, "."));
    }

    /** Names (without .mp3) of the catalog's songs holding every word of the query, sorted. */
    static List<String> match(String query) {
        List<String> names = new ArrayList<>();
        String[] files = catalog().list();
        if (query == null || files == null)
            return names;
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (String file : files) {
            if (!file.endsWith(".mp3"))
                continue;
            String name = file.substring(0, file.length() - 4);
            boolean all = true;
            for (String word : words)
                all &= name.toLowerCase(Locale.ROOT).contains(word);
            if (all)
                names.add(name);
        }
        names.sort(null);
        return names;
    }

    /** The names of one page (counted from 1). */
    static List<String> page(List<String> names, int page) {
        int from = Math.min(names.size(), (page - 1) * PAGE_SIZE);
        return names.subList(from, Math.min(names.size(), from + PAGE_SIZE));
    }

    static int page(String value) {
        return value == null ? 1 : Integer.parseInt(value.trim());
    }

    static String pleerPage(List<String> names, int page) {
        StringBuilder html = new StringBuilder("<html><body><div class=\"scrolledPagination\">");
        for (String name : page(names, page)) {
            File file = new File(catalog(), name + ".mp3");
            String[] singerSong = name.split(" - ", 2);
            html.append("<div singer=\"").append(escape(singerSong[0]))
                    .append("\" song=\"").append(escape(singerSong.length > 1 ? singerSong[1] : ""))
                    .append("\" duration=\"").append(seconds(file))
                    .append("\" size=\"").append(size(file))
                    .append("\" link=\"").append(encode(name + ".mp3")).append("\"></div>");
        }
        return html.append("<div class=\"more\"></div></div></body></html>").toString();
    }

    static String sogouPage(List<String> names, int page) {
        StringBuilder html = new StringBuilder("<html><body>");
        for (String name : page(names, page)) {
            String[] singerSong = name.split(" - ", 2);
            String[] fields = { "0", "1", "2", "3", "4", fileUrl("mp3.sogou.com", name + ".mp3"), "6",
                    singerSong.length > 1 ? singerSong[1] : "", "8", "9", "10", singerSong[0] };
            html.append("<div param=\"").append(escape(String.join("#", fields))).append("\"></div>");
        }
        return html.append("<p>end</p></body></html>").toString();
    }

    static String juicesPage(List<String> names, int page) {
        List<String> shown = page(names, page);
        if (shown.isEmpty())
            return "<html><body><p>No results</p></body></html>";
        StringBuilder html = new StringBuilder(
                "<html><body><div class=\"search-results-content\"><div>header</div><div>");
        for (int i = 0; i < shown.size(); i++) {
            File file = new File(catalog(), shown.get(i) + ".mp3");
            long seconds = seconds(file);
            if (i > 0)
                html.append("<hr>");
            html.append("<div><div class=\"media-names-col\"><a title=\"").append(escape(shown.get(i)))
                    .append("\">").append(escape(shown.get(i))).append("</a><span>mp3</span><span>")
                    .append(String.format("%02d:%02d ~ %s", seconds / 60, seconds % 60, size(file)))
                    .append("</span></div><div class=\"media-controls-col\"><a class=\"download-icon\" href=\"")
                    .append(fileUrl("mp3juices.se", shown.get(i) + ".mp3")).append("\">download</a></div></div>");
        }
        return html.append("<div>more</div><div>footer</div></div></div></body></html>").toString();
    }

    static long seconds(File file) {
        return file.length() * 8 / BIT_RATE;
    }

    static String size(File file) {
        return String.format(Locale.US, "%.1f MB", file.length() / (1024.0 * 1024.0));
    }

    static String fileUrl(String host, String fileName) {
        return "http://" + host + "/file/" + encode(fileName);
    }

    static void sendFile(HttpExchange exchange, File file) throws Exception {
        if (!file.isFile() || !file.getParentFile().getCanonicalFile().equals(catalog().getCanonicalFile())) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        long length = file.length(), from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.startsWith("bytes=") && !"off".equals(System.getProperty(RANGE));
        if (ranged) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
                OutputStream out = body(exchange, ranged ? 206 : 200, length - from)) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            long rate = Long.getLong(RATE, 0);
            for (int count; (count = in.read(buffer)) > 0;) {
                out.write(buffer, 0, count);
                if (rate > 0)
                    Thread.sleep(count * 1000L / rate);
            }
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        try (OutputStream out = body(exchange, status, bytes.length)) {
            out.write(bytes);
        }
    }

    /** Sends the headers and gives the body's stream; if CUT names this host, it goes without a length and breaks off. */
    static OutputStream body(HttpExchange exchange, int status, long length) throws Exception {
        String host = host(exchange);
        String cut = System.getProperty(CUT, "");
        if (!cut.startsWith(host + ":")) {
            exchange.sendResponseHeaders(status, length);
            return exchange.getResponseBody();
        }
        System.clearProperty(CUT);
        long after = Long.parseLong(cut.substring(host.length() + 1));
        exchange.sendResponseHeaders(status, 0);
        return new FilterOutputStream(exchange.getResponseBody()) {
            long sent;

            @Override
            public void write(byte[] bytes, int offset, int count) throws IOException {
                int part = (int) Math.min(count, after - sent);
                out.write(bytes, offset, part);
                sent += part;
                if (sent == after) {
                    out.flush();
                    throw new UncheckedIOException(new IOException("cut"));
                }
            }

            @Override
            public void close() throws IOException {
                if (sent < after)
                    super.close();
            }
        };
    }

    static Map<String, String> parameters(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    values.put(pair.substring(0, equals), decode(pair.substring(equals + 1)));
            }
        return values;
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
