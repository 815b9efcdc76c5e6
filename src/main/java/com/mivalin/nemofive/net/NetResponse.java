package com.mivalin.nemofive.net;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Result of one NetRequest call: the status code, whether it counts as success (only 200 does),
 * the open response stream on success, the error body otherwise, and the response headers.
 */
public class NetResponse {
    private int code;
    private boolean success;
    private String errorResponse;
    private InputStream response;
    private Map<String, List<String>> headers;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Null until an error body is read; "" after a transport failure.
     */
    public String getErrorResponse() {
        return errorResponse;
    }

    public void setErrorResponse(String errorResponse) {
        this.errorResponse = errorResponse;
    }

    /**
     * The open response stream on success; the reader must close it.
     */
    public InputStream getResponseStream() {
        return response;
    }

    public void setResponse(InputStream response) {
        this.response = response;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    /**
     * First value of the named header, matched case-insensitively, or null when it is absent.
     */
    public String getHeader(String name) {
        if (headers == null || name == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // The status line comes with a null key in HttpURLConnection's header map.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                List<String> values = entry.getValue();
                return values != null && !values.isEmpty() ? values.get(0) : null;
            }
        }
        return null;
    }
}
