package com.mivalin.nemofive.net;

import android.os.AsyncTask;

import businessobjects.MAS.MAS;
import businessobjects.Preferences;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.net.URL;
import java.util.List;

/**
 * Fetches a collection of T from the server, page by page. The URL comes from
 * UrlBuilder.constructRestUrl; a request with a body (a {"<coll>":{"query":..}} JSON query) is
 * sent as POST, otherwise as GET.
 *
 * Every page is handed to callback.onRequestUpdate on the background thread; the callback parses
 * it and sets its total and count. The next page starts at count, and paging stops when count
 * reaches total, when maxRows is reached, or when a page adds nothing. onRequestComplete (with the
 * LMM header of the last page, or null) or onRequestError (with the error body) runs on the main
 * thread afterwards, unless the task was cancelled.
 */
public class GetRequest<T extends MAS.IMASObject> extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = GetRequest.class.getSimpleName();

    private final Class<T> mType;
    private final String mLastModified;
    private final int mStart;
    private final int mLimit;
    private final GetRequestCallback mCallback;
    private final String mExtension;
    private final List<String> mQuery;
    private final String mBody;
    private final int mMaxRows;
    private final boolean mReport;
    private final String mDeviceId;

    private String mResult;
    private String mError;

    /**
     * Paged lookup from the start offset, limit rows a page, at most maxRows rows in all when
     * maxRows > 0.
     */
    public GetRequest(Class<T> type, int start, int limit, GetRequestCallback callback, String extension, List<String> query, String body, int maxRows) {
        this(type, null, start, limit, callback, extension, query, body, maxRows, false, null);
    }

    /**
     * Unpaged request, against the ReportService when report is true.
     */
    public GetRequest(Class<T> type, GetRequestCallback callback, String extension, List<String> query, String body, boolean report) {
        this(type, null, 0, 0, callback, extension, query, body, 0, report, null);
    }

    /**
     * Sync of a table: the changes since lastModified (null for everything), with the device id
     * sent as DevID.
     */
    public GetRequest(Class<T> type, String lastModified, int start, int limit, GetRequestCallback callback, List<String> filters) {
        this(type, lastModified, start, limit, callback, null, filters, null, 0, false, Preferences.getString("devID", ""));
    }

    private GetRequest(Class<T> type, String lastModified, int start, int limit, GetRequestCallback callback, String extension, List<String> query,
                       String body, int maxRows, boolean report, String deviceId) {
        mType = type;
        mLastModified = lastModified;
        mStart = start;
        mLimit = limit;
        mCallback = callback;
        mExtension = extension;
        mQuery = query;
        mBody = body;
        mMaxRows = maxRows;
        mReport = report;
        mDeviceId = deviceId;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        NetRequest.RequestMethod method = mBody != null ? NetRequest.RequestMethod.POST : NetRequest.RequestMethod.GET;
        // Unpaged when neither a start date nor a limit is given, as constructRestUrl builds it.
        boolean paged = mLastModified != null || mLimit > 0;
        int start = mStart;

        try {
            while (!isCancelled()) {
                String url = Utils.UrlBuilder.constructRestUrl(mType, mLastModified, start, mLimit, mExtension, mQuery, mReport);
                NetResponse response = NetRequest.doRequest(method, new URL(url), mDeviceId, mBody);

                if (!response.isSuccess()) {
                    mError = response.getErrorResponse();
                    return false;
                }

                mResult = response.getHeader("LMM");
                int countBefore = mCallback.count;
                mCallback.onRequestUpdate(response.getResponseStream(), response.getHeader("Content-Type"));

                if (!paged
                        || mCallback.count >= mCallback.total
                        || mCallback.count <= countBefore
                        || (mMaxRows > 0 && mCallback.count >= mMaxRows)) {
                    break;
                }
                start = mStart + mCallback.count;
            }
            return true;
        } catch (Exception e) {
            LogInstrumentation.e(TAG, "Request " + mType.getSimpleName() + " failed: " + e.getMessage());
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
