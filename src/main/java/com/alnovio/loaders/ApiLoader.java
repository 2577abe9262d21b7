package com.alnovio.loaders;

import java.io.IOException;
import java.net.URL;

/**
 * Loads the document from a url over HTTP; parsing and listener handling come from DataLoader.
 */
public class ApiLoader extends DataLoader {

    private String url;

    public ApiLoader(String url) {
        this.url = url;
    }

    @Override
    protected ReadFile makeReadFile() {
        return new ReadFile() {
            @Override
            protected String fetchSource() throws IOException {
                return readAll(new URL(url).openStream());
            }
        };
    }
}
