package com.alnovio.loaders;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads the document from a local file; parsing and listener handling come from DataLoader.
 */
public class StaticLoader extends DataLoader {

    private String path;

    public StaticLoader(String path) {
        this.path = path;
    }

    @Override
    protected ReadFile makeReadFile() {
        return new ReadFile() {
            @Override
            protected String fetchSource() throws IOException {
                return readAll(new FileInputStream(path));
            }
        };
    }
}
