/*
 * Tests the data loaders and AlnoVio against one JSON document whose "Content" array lists entries
 * by Name, Type and Value. StaticLoader reads the document from a file path and ApiLoader fetches
 * it from an in-process HTTP server. The tests expect typed values in loader.data, keys iterated
 * in document order, the old data kept after a bad reply, and a second load ignored while one is
 * running.
 */
package com.alnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alnovio.loaders.ApiLoader;
import com.alnovio.loaders.DataLoader;
import com.alnovio.loaders.StaticLoader;
import com.cytebex.music.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlnoVioTest {
    /**
     * Holds entries of types 0 to 3 plus one of type 9. The tests expect the type 9 entry "bad" to
     * be dropped, and the nested list to keep its listed order, "z" then "a", rather than being
     * sorted.
     */
    static final String DOCUMENT = "{\"Content\":["
            + "{\"Name\":\"title\",\"Type\":0,\"Value\":\"Hello\"},"
            + "{\"Name\":\"count\",\"Type\":1,\"Value\":7},"
            + "{\"Name\":\"bad\",\"Type\":9,\"Value\":1},"
            + "{\"Name\":\"ratio\",\"Type\":2,\"Value\":0.5},"
            + "{\"Name\":\"nested\",\"Type\":3,\"Value\":["
            + "{\"Name\":\"z\",\"Type\":0,\"Value\":\"last\"},{\"Name\":\"a\",\"Type\":1,\"Value\":1}]}]}";

    /** Counts what the listener heard. */
    static class Outcome implements AlnoVio.OnCompleteListener {
        int successes, failures;

        public void onSuccess() {
            successes++;
        }

        public void onFailure() {
            failures++;
        }
    }

    /**
     * Starts a load and polls until either callback has fired at least once. It does not wait for
     * any further callbacks.
     */
    static Outcome load(DataLoader loader) {
        Outcome outcome = new Outcome();
        loader.load(outcome);
        TestSupport.await(() -> outcome.successes + outcome.failures > 0);
        return outcome;
    }

    /**
     * Copies the iteration into a list so that order can be compared. Callers pass nested::keys to
     * adapt JSONObject's iterator-returning keys() to an Iterable.
     */
    static List<String> names(Iterable<String> keys) {
        List<String> names = new ArrayList<>();
        for (String key : keys)
            names.add(key);
        return names;
    }

    static File file(String text) throws Exception {
        File file = File.createTempFile("document", ".json");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void aStaticDocumentIsIteratedInOrderWithTypedValues() throws Exception {
        StaticLoader loader = new StaticLoader(file(DOCUMENT).getPath());
        AlnoVio alnoVio = new AlnoVio(loader);
        assertEquals(1, load(loader).successes);
        // Passing alnoVio here means AlnoVio is an Iterable<String>, whose keys follow document
        // order.
        assertEquals(List.of("title", "count", "ratio", "nested"), names(alnoVio));
        assertEquals("Hello", loader.data.get("title"));
        // The expected value boxes to Integer 7, so a Long 7 in the data would fail this check.
        assertEquals(7, loader.data.get("count"));
        assertEquals(0.5, loader.data.get("ratio"));
        JSONObject nested = (JSONObject) loader.data.get("nested");
        assertEquals(List.of("z", "a"), names(nested::keys));
        assertEquals("last", nested.get("z"));
    }

    @Test
    public void anApiDocumentLoadsAndABadOneKeepsTheOldData() throws Exception {
        // A one-element array lets the handler lambda, which may only capture effectively final
        // locals, see the body replaced later in the test.
        String[] body = { DOCUMENT };
        // Port 0 lets the system pick a free port, which is read back from getAddress() to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            ApiLoader loader = new ApiLoader("http://localhost:" + server.getAddress().getPort() + "/doc");
            assertEquals(1, load(loader).successes);
            assertEquals(List.of("title", "count", "ratio", "nested"), names(new AlnoVio(loader)));

            JSONObject loaded = loader.data;
            // A reply without "Content" is expected to fail. assertSame then checks that the
            // loader kept the very same JSONObject instance instead of replacing or clearing it.
            body[0] = "{\"Other\":[]}";
            assertEquals(1, load(loader).failures);
            assertSame(loaded, loader.data);
        } finally {
            server.stop(0);
        }
        // The server has stopped and nothing answers at this address, so the load must report a
        // failure rather than hang.
        assertEquals(1, load(new ApiLoader("http://localhost:1/none")).failures);
    }

    @Test
    public void aSecondLoadWhileOneRunsIsIgnored() throws Exception {
        StaticLoader loader = new StaticLoader(file(DOCUMENT).getPath());
        Outcome first = new Outcome(), second = new Outcome();
        loader.load(first);
        // Called while the first load is still running. The test expects this second request to be
        // ignored.
        loader.load(second);
        TestSupport.await(() -> first.successes == 1);
        // The pause gives any late callback to the second listener time to arrive before its count
        // is checked.
        Thread.sleep(200);
        TestSupport.await(() -> true);
        assertEquals(0, second.successes + second.failures);
        // A later load succeeds again, so the busy state clears once the first load ends.
        assertEquals(1, load(loader).successes);
    }
}
