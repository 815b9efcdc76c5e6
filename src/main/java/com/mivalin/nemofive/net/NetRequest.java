/*
 * Sends HTTP requests for the app and wraps each outcome in a NetResponse. doRequest sends an
 * optional string body and hands back the open response stream, doDownload copies a GET response
 * into a content URI, and uploadFileAsBase64 streams a file as Base64 inside a JSON body with PUT.
 * Each method installs a fresh default CookieManager, resets CustomAuthenticator, opens an
 * instrumented connection with the shared timeouts and optional DevID header, and then branches on
 * the status code. Connection failures return an unsuccessful response rather than throwing, and
 * each request that returns is reported to New Relic with its timing.
 */
package com.mivalin.nemofive.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64OutputStream;

import businessobjects.CustomAuthenticator;
import businessobjects.LoginFailedException;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Holds only static helpers and constants; all state lives in the per-call connection and
 * NetResponse.
 */
public class NetRequest {

    public enum RequestMethod {
        GET,
        POST,
        PUT,
        DELETE,
    }

    /**
     * Log tag shared by every warning and error written by these helpers.
     */
    private static final String TAG = NetResponse.class.getSimpleName();

    /**
     * Both timeouts are applied to every connection: 20000 ms to establish it and 60000 ms between
     * reads.
     */
    private static final int NET_CONNECT_TIMEOUT_MILLIS = 20000; // 20 seconds
    private static final int NET_READ_TIMEOUT_MILLIS = 60000; // 60 seconds

    /**
     * Reports one request to New Relic, taking the start time from System.nanoTime() in the caller
     * and the end time here. Any exception while gathering the figures, such as getResponseCode
     * failing on a connection that never connected, is only logged as a warning, so reporting
     * cannot change what the caller returns.
     */
    private static void logRequest(HttpURLConnection connection, long start_time, NetResponse result_request) {
        try {
            // Stays -1 when there is neither a response stream nor error text.
            int size = -1;
            // available() gives the bytes readable without blocking at this moment, not the full
            // body length.
            if (result_request.getResponseStream() != null) {
                size = result_request.getResponseStream().available();
            }
            // Error text wins over the stream size when both are set; the failure paths set it to
            // "", so their size is 0.
            if (result_request.getErrorResponse() != null) {
                size = result_request.getErrorResponse().getBytes().length;
            }

            NewRelic.noticeHttpTransaction(connection.getURL().toString(), connection.getRequestMethod(), connection.getResponseCode(), start_time, System.nanoTime(), connection.getContentLength(), size, result_request.getErrorResponse());
        } catch (Exception e) {
            LogInstrumentation.w(TAG, "Error logging request " + e.getMessage());
        }
    }

    /**
     * Closing a null stream is a no-op, and an IOException on close is logged instead of thrown,
     * so it can run in finally blocks without hiding an earlier result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogInstrumentation.w(TAG, "Error closing stream " + e.getMessage());
        }
    }

    /*
     *
     * Use application/json;charset=utf-8 for request body
     *
     */
    public static NetResponse doRequest(RequestMethod method, final URL url, String deviceId, String requestBody) throws IOException,
            LoginFailedException {

        // Delegates with the JSON content type, so callers of this overload must send a JSON body
        // or none.
        return doRequest(method, url, deviceId, "application/json;charset=utf-8", requestBody);

    }

    /**
     * Status 200 leaves the response stream open inside the NetResponse, and reading and closing
     * it falls to the caller. Status 401 throws LoginFailedException. Any other status, including
     * other 2xx codes such as 201 or 204, is treated as a failure with the error stream's text.
     */
    public static NetResponse doRequest(RequestMethod method, final URL url, String deviceId, String contentType, String requestBody)
            throws IOException, LoginFailedException {
        // Taken before any setup so the reported duration covers URL rewriting and connecting too.
        final long start_time = System.nanoTime();

        NetResponse result_request = new NetResponse();

        // Only spaces and pipes are escaped, in two passes; for example a path "a b|c" becomes
        // "a%20b%7Cc".
        URL urlSpace = new URL(url.toString().replaceAll(" ", "%20"));
        // Fix for not translate urls with |
        URL newUrl = new URL(urlSpace.toString().replaceAll("\\|", "%7C"));

        // Replaces the process-wide cookie handler on every call, so cookies from earlier requests
        // are not carried over.
        CookieHandler.setDefault(new CookieManager());
        CustomAuthenticator.reset();
        // Wrapping the connection through New Relic's instrumentation lets the agent see this
        // request in addition to the manual report in logRequest.
        HttpURLConnection connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(newUrl.openConnection());

        connection.setReadTimeout(NET_READ_TIMEOUT_MILLIS);
        connection.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS);
        // Every method asks for JSON, whatever Content-Type is sent.
        connection.setRequestProperty("Accept", "application/json");

        // A null deviceId simply omits the DevID header.
        if (deviceId != null) {
            connection.setRequestProperty("DevID", deviceId);
            LogInstrumentation.i("doRequest deviceid", "DevID " + deviceId);
        }

        // Depending on value
        switch (method) {
            // Only GET asks for gzip, and only GET omits Content-Type, since it is not expected to
            // carry a body.
            case GET:
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                break;
            case POST:
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                break;
            case PUT:
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", contentType);
                break;
            case DELETE:
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Content-Type", contentType);
                break;
            default:
                break;
        }

        // The three catch blocks below differ only in their log text; each one ends the call with
        // success false and empty error text instead of propagating the exception.
        try {
            if (requestBody != null) {
                // Output must be enabled before connect(); a null body leaves the request body
                // empty.
                connection.setDoOutput(true);
            }
            LogInstrumentation.i("doRequest request", connection.getRequestMethod() + " " + newUrl);
            if (requestBody != null) {
                Utils.longLog("doRequest body", requestBody);
            }
            // The body is written after connect(), and getResponseCode then sends the request and
            // waits for the status line.
            connection.connect();

            if (requestBody != null) {
                Utils.streams.writeStream(connection.getOutputStream(), requestBody);
            }
            // Reading the status here is what surfaces a timeout or refused connection inside this
            // try, so the catches can turn it into a failed response.
            result_request.setCode(connection.getResponseCode());

        } catch (SocketTimeoutException e) {
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "SocketTimeoutException " + e.getMessage());
            return result_request;
        } catch (IOException e) {
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "IOException " + e.getMessage());
            return result_request;
        } catch (Exception e) {
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "Exception " + e.getMessage());
            return result_request;
        }

        // The code was set inside the try, which is the only way to reach this switch.
        switch (result_request.getCode()) {
            case HttpURLConnection.HTTP_OK:
                result_request.setHeaders(connection.getHeaderFields());
                InputStream is = null;
                // The body is decompressed here only when the server declared gzip; otherwise the
                // raw stream is passed through.
                if ("gzip".equals(connection.getContentEncoding())) {
                    is = new GZIPInputStream(connection.getInputStream());
                } else {
                    is = connection.getInputStream();
                }

                // The stream is handed over unread, and the connection is not disconnected,
                // because the caller still needs it.
                result_request.setResponse(is);

                result_request.setSuccess(true);
                break;
            // Disconnecting before throwing releases the socket, since the caller receives no
            // NetResponse to clean up; this path skips logRequest.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                connection.disconnect();
                throw new LoginFailedException();
            default:

                // The error body is read fully into a string, so the error stream is consumed
                // here.
                result_request.setErrorResponse(Utils.streams.readStream(connection.getErrorStream()));
                result_request.setSuccess(false);
                LogInstrumentation.e(TAG,
                        String.format("Status %d, message: %s", result_request.getCode(), result_request.getErrorResponse()));
        }
        logRequest(connection, start_time, result_request);
        return result_request;
    }

    /*
     * Do a download file
     *
     */
    public static NetResponse doDownload(URL url, String deviceId, Uri destination, Context mContext) throws IOException, LoginFailedException {
        // Unlike doRequest, this path escapes only spaces and picks a proxy explicitly before
        // opening the connection.
        final long start_time = System.nanoTime();

        NetResponse result_request = new NetResponse();

        HttpURLConnection connection = null;
        URL urlSpace = new URL(url.toString().replaceAll(" ", "%20"));
        // Shares doRequest's setup: a fresh cookie handler for this call and a reset of
        // CustomAuthenticator.
        CookieHandler.setDefault(new CookieManager());
        CustomAuthenticator.reset();

        // Use the system proxy if any
        ProxySelector selector = ProxySelector.getDefault();
        // Stays null when the selector offers only DIRECT entries, which leads to the NO_PROXY
        // fallback below.
        Proxy possibleProxy = null;

        try {
            // A URL whose URI form is invalid throws URISyntaxException, which is logged and
            // leaves the connection to the fallback.
            List<Proxy> proxies = selector.select(urlSpace.toURI());
            Iterator<Proxy> it = proxies.iterator();

            while (it.hasNext()) {
                possibleProxy = it.next();
                LogInstrumentation.i("Proxy type", possibleProxy.type().toString());

                // Each non-DIRECT proxy opens a new connection that replaces the previous one, so
                // the last such proxy in the list is the one used.
                if (possibleProxy.type() != Proxy.Type.DIRECT) {
                    connection = (HttpURLConnection) URLConnectionInstrumentation.openConnectionWithProxy(urlSpace.openConnection(possibleProxy));
                    LogInstrumentation.i("Proxy address", possibleProxy.address().toString());
                }
            }
        } catch (URISyntaxException e) {
            LogInstrumentation.w(TAG, "Error set proxy doDownload " + e.getMessage());
        }

        // Covers an empty or DIRECT-only proxy list and a failed URI conversion.
        if (connection == null) {
            LogInstrumentation.i("Proxy type", "NO_PROXY");
            connection = (HttpURLConnection) URLConnectionInstrumentation.openConnectionWithProxy(urlSpace.openConnection(Proxy.NO_PROXY));
        }

        connection.setReadTimeout(NET_READ_TIMEOUT_MILLIS);
        connection.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS);

        // Downloads are always GET with gzip accepted, matching doRequest's GET setup.
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        if (deviceId != null) {
            connection.setRequestProperty("DevID", deviceId);
        }

        LogInstrumentation.i("doDownload request", connection.getRequestMethod() + " " + urlSpace);

        // Failures to connect or read the status return a failed response with empty error text,
        // as in doRequest.
        try {
            // Starts the query
            connection.connect();
            result_request.setCode(connection.getResponseCode());

        } catch (SocketTimeoutException e) {
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "SocketTimeoutException");
            return result_request;
        } catch (IOException e) {
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "IOException");
            return result_request;
        } catch (Exception e) {
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "Exception " + e.getMessage());
            return result_request;
        }

        switch (result_request.getCode()) {
            case HttpURLConnection.HTTP_OK:

                InputStream inputStream = null;
                OutputStream out = null;
                try {
                    // The destination is written through the ContentResolver, so it can be a
                    // MediaStore or other content URI rather than a file path.
                    out = mContext.getContentResolver().openOutputStream(destination);

                    // Copies in chunks of up to 30000 bytes; read() returns -1 only at end of
                    // stream.
                    byte[] buffer = new byte[30000];
                    int bytesRead;

                    if ("gzip".equals(connection.getContentEncoding())) {
                        inputStream = new GZIPInputStream(connection.getInputStream());
                    } else {
                        inputStream = connection.getInputStream();
                    }

                    // Headers are kept for the caller even though the body is written to the
                    // destination and not to the NetResponse.
                    result_request.setHeaders(connection.getHeaderFields());

                    // Copying happens only when the resolver returned a stream for the
                    // destination.
                    if (out != null) {
                        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                        out.flush();
                        out.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }

                    // On Android 10 and above, clearing IS_PENDING on a content URI publishes an
                    // entry that was created as pending, so other apps can see the finished file.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        if (destination.getScheme() != null && destination.getScheme().equalsIgnoreCase("content")) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.Images.Media.IS_PENDING, false);

                            mContext.getContentResolver().update(destination, contentValues, null, null);
                        }
                    }

                    // Set only after the copy and the pending update both finish; any exception
                    // before it skips this line and is logged below.
                    result_request.setSuccess(true);
                } catch (Exception e) {
                    LogInstrumentation.w(TAG, "Error doDownload " + e.getMessage());
                } finally {
                    // Runs even after a failed copy, so streams left open by an exception are
                    // still closed.
                    closeQuietly(out);
                    closeQuietly(inputStream);
                }
                break;
            // As in doRequest, a 401 disconnects and throws instead of returning.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                connection.disconnect();
                throw new LoginFailedException();
            default:
                result_request.setErrorResponse(Utils.streams.readStream(connection.getErrorStream()));

                result_request.setSuccess(false);
                LogInstrumentation.e(TAG,
                        String.format("Status %d, message: %s", result_request.getCode(), result_request.getErrorResponse()));
        }
        // Reached for 200 and for other non-401 codes, so both successful and failed downloads are
        // reported.
        logRequest(connection, start_time, result_request);

        return result_request;
    }

    /**
     * Uploads a file with PUT as one JSON body made of jsonBodyStart, the file's bytes in Base64
     * without line breaks, and jsonBodyEnd. For example, with a start of {"data":" and an end of
     * "}, a 3-byte file yields 4 Base64 characters between the quotes. On status 200 the
     * NetResponse carries headers but no body stream.
     */
    public static NetResponse uploadFileAsBase64(ContentResolver contentResolver, URL url, String deviceId, Uri imageUri, String jsonBodyStart,
            String jsonBodyEnd) throws IOException, LoginFailedException {
        final long start_time = System.nanoTime();

        NetResponse result_request = new NetResponse();

        // Connection setup and proxy choice follow the same steps as doDownload, including
        // escaping only spaces.
        HttpURLConnection connection = null;
        URL urlSpace = new URL(url.toString().replaceAll(" ", "%20"));
        CookieHandler.setDefault(new CookieManager());
        CustomAuthenticator.reset();

        // Use the system proxy if any
        ProxySelector selector = ProxySelector.getDefault();
        Proxy possibleProxy = null;

        try {
            List<Proxy> proxies = selector.select(urlSpace.toURI());
            Iterator<Proxy> it = proxies.iterator();

            while (it.hasNext()) {
                possibleProxy = it.next();
                LogInstrumentation.i("Proxy type", possibleProxy.type().toString());

                if (possibleProxy.type() != Proxy.Type.DIRECT) {
                    connection = (HttpURLConnection) URLConnectionInstrumentation.openConnectionWithProxy(urlSpace.openConnection(possibleProxy));
                    LogInstrumentation.i("Proxy address", possibleProxy.address().toString());
                }
            }
        } catch (URISyntaxException e) {
            LogInstrumentation.w(TAG, "Error set proxy uploadFileAsBase64 " + e.getMessage());
        }

        if (connection == null) {
            LogInstrumentation.i("Proxy type", "NO_PROXY");
            connection = (HttpURLConnection) URLConnectionInstrumentation.openConnectionWithProxy(urlSpace.openConnection(Proxy.NO_PROXY));
        }

        connection.setReadTimeout(NET_READ_TIMEOUT_MILLIS);
        connection.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS);
        // Unlike doRequest's PUT, the content type here is fixed to JSON and cannot be changed by
        // the caller.
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Accept", "application/json");

        if (deviceId != null) {
            connection.setRequestProperty("DevID", deviceId);
        }

        // Output must be enabled before connect() because the body is streamed after it.
        connection.setDoInput(true);
        connection.setDoOutput(true);

        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

        LogInstrumentation.i("uploadFile base64", connection.getRequestMethod() + " " + urlSpace);

        // Declared outside the try so the finally block can close whichever streams were opened.
        BufferedInputStream bufferin = null;
        InputStream inputStream = null;
        DataOutputStream outputStream = null;

        try {
            // Starts the query
            connection.connect();

            outputStream = new DataOutputStream(connection.getOutputStream());

            // If the resolver returns null, no body is written and no response code is read.
            inputStream = contentResolver.openInputStream(imageUri);

            if (inputStream != null) {
                // The file is read 8192 bytes at a time and encoded as it streams, so it never has
                // to fit in memory whole.
                int maxBufferSize = 8192;
                byte[] buffer = new byte[maxBufferSize];
                bufferin = new BufferedInputStream(inputStream);

                // The start and end strings are encoded with the platform default charset via
                // getBytes().
                int len = 0;
                // Start body
                outputStream.write(jsonBodyStart.getBytes());
                // Add base64 to stream
                // Closing the Base64 stream writes the last, partial group of bytes; its close
                // leaves the request stream open for the end of the body.
                Base64OutputStream streambase64 = new Base64OutputStream(new DataOutputStream(outputStream) {
                    // Overriding close to flush keeps the shared request stream usable after the
                    // Base64 stream is closed.
                    @Override
                    public void close() throws IOException {
                        flush();
                    }
                }, Base64.NO_WRAP);
                // Each chunk goes straight into the Base64 encoder, which buffers leftover bytes
                // until close.
                while ((len = bufferin.read(buffer)) != -1) {
                    streambase64.write(buffer, 0, len);
                }
                // Must come before jsonBodyEnd is written, or the final Base64 characters would
                // appear after the closing JSON.
                streambase64.close();
                // End body
                outputStream.write(jsonBodyEnd.getBytes());
                outputStream.flush();

                // Read only after the whole body is flushed, since getResponseCode completes the
                // request.
                result_request.setCode(connection.getResponseCode());
            }
        } catch (SocketTimeoutException e) {
            // The catches end the call with a failed response; the finally below still runs first
            // and closes the streams.
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "SocketTimeoutException");
            return result_request;
        } catch (IOException e) {
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "IOException");
            return result_request;
        } catch (Exception e) {
            result_request.setErrorResponse("");
            result_request.setSuccess(false);
            logRequest(connection, start_time, result_request);
            LogInstrumentation.e(TAG, "Exception " + e.getMessage());
            return result_request;
        } finally {
            // Closes the buffered wrapper, the raw file stream and the request stream in that
            // order; an IOException from any of them stops the remaining closes and is only
            // logged.
            try {
                if (bufferin != null) {
                    bufferin.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                LogInstrumentation.w(TAG, "Error uploadFileAsBase64 " + e.getMessage());
            }
        }

        // Reached when no exception occurred, including when the file stream was null and no code
        // was read.
        switch (result_request.getCode()) {
            case HttpURLConnection.HTTP_OK:
                // No body is kept on success; only the headers and the success flag are returned.
                result_request.setHeaders(connection.getHeaderFields());

                result_request.setSuccess(true);
                // Close connection

                if (connection.getInputStream() != null) {
                    // Closing the response stream releases the connection, since its body is not
                    // passed to the caller.
                    connection.getInputStream().close();
                }
                break;
            // As in the other methods, a 401 disconnects and throws without reporting to New
            // Relic.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                connection.disconnect();
                throw new LoginFailedException();
            default:
                // Any other status reads the error body into the response for the caller to
                // inspect.
                result_request.setErrorResponse(Utils.streams.readStream(connection.getErrorStream()));

                result_request.setSuccess(false);
                LogInstrumentation.e(TAG,
                        String.format("Status %d, message: %s", result_request.getCode(), result_request.getErrorResponse()));
        }
        // Reports both successful and failed uploads before returning.
        logRequest(connection, start_time, result_request);
        return result_request;
    }
}
