/*
 * Loads a JSON document in the background and turns its "Content" array into a name-to-value
 * object held in data. load() claims the loading flag, stores the listener and starts a ReadFile
 * from the subclass. fetchSource runs on a worker thread; handleResult runs on the main thread,
 * where it parses the text, publishes data and calls the listener. Subclasses supply only the
 * fetch step.
 */
package com.alnovio.loaders;

import android.os.AsyncTask;
import android.util.Log;

import com.alnovio.AlnoVio;
import com.alnovio.common.CustomJSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base data loader
 */
public abstract class DataLoader {

    /**
     * Loaded data
     */
    public JSONObject data = null;
    /**
     * Thread safe boolean indicating if loading is in progress
     */
    protected AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Interface to notify the app about new data
     */
    protected AlnoVio.OnCompleteListener listener = null;

    /**
     * Read file asynchronously
     */
    protected abstract class ReadFile extends AsyncTask<Void, Void, String> {
        /**
         * Set by load() before execute, because handleResult writes the loader's data, listener
         * and flag through it.
         */
        DataLoader owner;

        protected String download(Void... params) {
            String content = "";
            Log.d("AlnoVio", "start download");
            try {
                // Any fetch error leaves content as "", which then fails JSON parsing, so the
                // listener hears onFailure.
                content = this.fetchSource();
            } catch (Exception e) {
                Log.e("AlnoVio", "Cannot download: " + e.getMessage());
            }
            Log.d("AlnoVio", "finished download");
            return content;
        }

        /**
         * Executed in the background thread
         *
         * @return Content of file
         * @throws IOException
         */
        protected abstract String fetchSource() throws IOException;

        protected void handleResult(String content) {
            Log.d("AlnoVio", "start post");
            try {
                // data is replaced only when the whole document parses; on JSONException the
                // previous data stays.
                this.owner.data = this.parseContent(content);
                Log.d("AlnoVio", "new data loaded");
                if (this.owner.listener != null) {
                    this.owner.listener.onSuccess();
                }
            } catch (JSONException e) {
                Log.e("AlnoVio", e.getMessage());
                if (this.owner.listener != null) {
                    this.owner.listener.onFailure();
                }
            }
            // Flag and listener are cleared only after the callback returns, so a load() called
            // from inside onSuccess or onFailure is ignored.
            this.owner.loading.set(false);
            this.owner.listener = null;
        }

        protected JSONObject parseContent(String content) throws JSONException {
            JSONObject parser = new JSONObject(content);
            // The top level must be an object with a "Content" array; a missing or wrongly typed
            // key throws JSONException here.
            return this.owner.parseValues(parser.getJSONArray("Content"));
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(Void... params) {
            return this.download(params);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(String result) {
            this.handleResult(result);
        }
    }

    /**
     * Starts loading unless a load is already running; the listener hears how it ended
     *
     * @param listener
     */
    public void load(AlnoVio.OnCompleteListener listener) {
        // Only the caller that flips false to true starts a task; a call made while a load runs is
        // dropped, listener included.
        if (this.loading.compareAndSet(false, true)) {
            this.listener = listener;
            ReadFile readFile = this.makeReadFile();
            readFile.owner = this;
            readFile.execute();
        }
    }

    /**
     * @return a new task that fetches this loader's source
     */
    protected abstract ReadFile makeReadFile();

    /**
     * Reads a stream to its end as UTF-8 text and closes it
     */
    protected static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; each pass appends only the
            // bytes actually read.
            for (int count; (count = in.read(buffer)) > 0;) {
                text.write(buffer, 0, count);
            }
            return text.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parse json values
     * 
     * @param data
     * @return Parsed values in their original order
     */
    protected JSONObject parseValues(JSONArray data) {
        // Keys are recorded in insertion order, so iterating the result follows the array. Each
        // entry holds Name, Type and Value: 0 string, 1 int, 2 double, 3 a nested array parsed
        // recursively.
        CustomJSONObject values = new CustomJSONObject();
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject value = data.getJSONObject(i);
                if (value.getInt("Type") == 0) {
                    values.put(value.getString("Name"), value.getString("Value"));
                } else if (value.getInt("Type") == 1) {
                    // Example: {"Name":"n","Type":1,"Value":5} stores n as 5; a Value that cannot
                    // be read as a number throws, and the entry is skipped.
                    values.put(value.getString("Name"), value.getInt("Value"));
                } else if (value.getInt("Type") == 2) {
                    values.put(value.getString("Name"), value.getDouble("Value"));
                } else if (value.getInt("Type") == 3) {
                    values.put(value.getString("Name"), this.parseValues(value.getJSONArray("Value")));
                } else {
                    throw new Exception("invalid value");
                }
                // Runs after put, so an entry that fails earlier gets no key position; a repeated
                // Name keeps its first position but takes the later value.
                values.addKey(value.getString("Name"));
            } catch (Exception e) {
                // A bad entry is logged and skipped; the rest of the array is still parsed.
                Log.w("AlnoVio", "value " + String.valueOf(i) + " invalid");
            }
        }
        return values;

    }

}
