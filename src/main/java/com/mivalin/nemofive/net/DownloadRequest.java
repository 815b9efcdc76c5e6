/*
 * Runs one file download off the main thread. doInBackground turns any exception, including a
 * malformed URL, into false, and onPostExecute hands that result and the target Uri to the
 * callback.
 */
package com.mivalin.nemofive.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.net.URL;

/**
 * Downloads a URL into the given Uri (through NetRequest.doDownload) and reports whether it worked
 * to the callback on the main thread.
 */
public class DownloadRequest extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = DownloadRequest.class.getSimpleName();

    private final String mUrl;
    private final Uri mSaveUri;
    private final DownloadCallback mCallback;
    private final Context mContext;

    public DownloadRequest(String url, Uri saveUri, DownloadCallback callback, Context context) {
        mUrl = url;
        mSaveUri = saveUri;
        mCallback = callback;
        mContext = context;
    }

    /**
     * Starts the task at once; the returned task lets the caller cancel it, and a cancelled task
     * skips onPostExecute, so the callback is not called.
     */
    public static AsyncTask downloadFile(String url, Uri saveUri, Context context, DownloadCallback callback) {
        return new DownloadRequest(url, saveUri, callback, context).execute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // The execute params go unused, since everything comes from the constructor fields.
            return NetRequest.doDownload(new URL(mUrl), null, mSaveUri, mContext).isSuccess();
        } catch (Exception e) {
            LogInstrumentation.e(TAG, "Download " + mUrl + " failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback makes the download fire-and-forget.
        if (mCallback != null) {
            mCallback.onComplete(success, mSaveUri);
        }
    }
}
