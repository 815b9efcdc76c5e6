package com.mivalin.nemofive.net;

import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.net.URL;
import java.util.Locale;

/**
 * One request to a full URL with the given method ("GET", "POST", "PUT" or "DELETE"), content type
 * (sent for POST, PUT and DELETE) and body (null for none). On 200 the open response
 * stream and its Content-Type go to callback.onRequestUpdate on the background thread; then
 * onRequestComplete (with that content type) or onRequestError (with the error body) runs on the
 * main thread, unless the task was cancelled.
 */
public class GetSimpleRequest extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = GetSimpleRequest.class.getSimpleName();

    private final String mUrl;
    private final String mMethod;
    private final String mContentType;
    private final String mBody;
    private final GetRequestCallback mCallback;

    private String mResult;
    private String mError;

    public GetSimpleRequest(String url, String method, String contentType, String body, GetRequestCallback callback) {
        mUrl = url;
        mMethod = method;
        mContentType = contentType;
        mBody = body;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            NetRequest.RequestMethod method = NetRequest.RequestMethod.valueOf(mMethod.toUpperCase(Locale.US));
            NetResponse response = NetRequest.doRequest(method, new URL(mUrl), null, mContentType, mBody);

            if (!response.isSuccess()) {
                mError = response.getErrorResponse();
                return false;
            }

            mResult = response.getHeader("Content-Type");
            mCallback.onRequestUpdate(response.getResponseStream(), mResult);
            return true;
        } catch (Exception e) {
            LogInstrumentation.e(TAG, "Request " + mUrl + " failed: " + e.getMessage());
            mError = e.getMessage() != null ? e.getMessage() : "";
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            mCallback.onRequestComplete(mResult);
        } else {
            mCallback.onRequestError(mError);
        }
    }
}
