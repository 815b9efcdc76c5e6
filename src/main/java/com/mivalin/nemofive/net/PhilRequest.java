/*
 * Fetches a JSON database through GetSimpleRequest and rebuilds local tables from it inside
 * onRequestUpdate on the background thread, one per array-valued key. On the main thread the
 * GetCallback then gets onError(null) if building failed, onDataComplete on success, or onError
 * with the parsed server error if the request itself failed.
 */
package com.mivalin.nemofive.net;

import android.os.AsyncTask;

import businessobjects.MAS.MASErrorType;
import businessobjects.PhilTable;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the mason ("Phil") database that form queries (FormQuery.sql) run against. The server
 * answers {"<table>": [{column: value, ...}, ...], ...}; every array becomes a local table through
 * PhilTable, replacing the tables of the previous load.
 */
public class PhilRequest {
    private static final String TAG = PhilRequest.class.getSimpleName();

    public static AsyncTask get(String path, final GetCallback callback) {
        String url = Utils.UrlBuilder.constructPhilRestUrl(path);

        GetSimpleRequest request = new GetSimpleRequest(url, "GET", null, null, new GetRequestCallback() {
            // Set on the background thread in onRequestUpdate, which finishes before
            // onRequestComplete reads it on the main thread.
            private boolean mFailed = false;

            @Override
            public void onRequestUpdate(InputStream inputStream, String contentType) {
                // Runs on the background thread, so the tables are built there.
                try {
                    resultString = Utils.streams.readStream(inputStream);
                    JSONObject database = new JSONObject(resultString);

                    // Old tables are dropped only after the body has parsed as JSON, so a
                    // malformed body leaves the previous load in place.
                    PhilTable.deleteOldTables(NemoApplication.dbHelper.getSQLiteDatabase());

                    Iterator<String> tables = database.keys();
                    while (tables.hasNext()) {
                        String name = tables.next();
                        // optJSONArray yields null for values that are not arrays, so
                        // {"a":[...],"v":1} builds only table "a".
                        JSONArray rows = database.optJSONArray(name);
                        if (rows != null) {
                            PhilTable table = new PhilTable(name, rows);
                            // Rows are inserted only when createTable reports true.
                            if (table.createTable()) {
                                table.insertData();
                            }
                        }
                    }
                } catch (Exception e) {
                    LogInstrumentation.e(TAG, "Phil database load error " + e.getMessage());
                    // The HTTP request still counts as a success, so onRequestComplete runs and
                    // this flag turns it into an error.
                    mFailed = true;
                }
            }

            @Override
            public void onRequestComplete(String result) {
                if (callback != null) {
                    if (mFailed) {
                        // A null error tells the caller that the failure was local rather than a
                        // server answer.
                        callback.onError(null);
                    } else {
                        callback.onDataComplete(resultString);
                    }
                }
            }

            @Override
            public void onRequestError(String errorText) {
                MASErrorType masError = null;
                try {
                    // errorText may be "" after a transport failure; when parsing throws, masError
                    // stays null, and the finally block still reports the error.
                    masError = Utils.json.parseResponseAs(errorText, MASErrorType.class);
                } catch (Exception e) {
                    LogInstrumentation.w(TAG, "Phil error parse response error: " + e.getMessage());
                } finally {
                    if (callback != null) {
                        callback.onError(masError);
                    }
                }
            }
        });
        // If the returned task is cancelled, none of these callbacks runs.
        return request.execute();
    }
}
