package com.mivalin.nemofive.net;

import android.os.AsyncTask;

import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.net.URL;

/**
 * Sends a JSON body to a full URL with the given method (PUT or POST). The callback gets the
 * response body and true on 200, or the error body and false otherwise, on the main thread.
 */
public class PutRequest extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = PutRequest.class.getSimpleName();

    private final String mUrl;
    private final String mBody;
    private final RequestCallback mCallback;
    private final NetRequest.RequestMethod mMethod;

    private String mResult;

    public PutRequest(String url, String body, RequestCallback callback, NetRequest.RequestMethod method) {
        mUrl = url;
        mBody = body;
        mCallback = callback;
        mMethod = method;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            NetResponse response = NetRequest.doRequest(mMethod, new URL(mUrl), null, mBody);
            if (response.isSuccess()) {
                mResult = Utils.streams.readStream(response.getResponseStream());
                return true;
            }
            mResult = response.getErrorResponse();
        } catch (Exception e) {
            LogInstrumentation.e(TAG, "Request " + mUrl + " failed: " + e.getMessage());
            mResult = e.getMessage() != null ? e.getMessage() : "";
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mCallback != null) {
            mCallback.onRequestComplete(mResult, success);
        }
    }
}
