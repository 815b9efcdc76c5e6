/*
 * Sends REST calls to a Marlin service and hands the replies, turned into typed response objects,
 * to caller callbacks. Each public method builds the URL from a path with Utils.UrlBuilder, wraps
 * a request object around an anonymous callback and starts it with execute, so results come back
 * later through that callback. GET replies are streamed into getListFromResult, which reads the
 * body and maps a bare object, a bare array or a "data" wrapper to a row list. The POST methods
 * serialize the payload as JSON and parse the string result into a proposal, task or allocation
 * response. A null callback is allowed in every method and just drops the result.
 */
package com.mivalin.nemofive.net;

import android.os.AsyncTask;

import businessobjects.Marlin.Marlin;
import businessobjects.Marlin.MarlinAllocation;
import businessobjects.Marlin.MarlinAllocationResponse;
import businessobjects.Marlin.MarlinGetResponse;
import businessobjects.Marlin.MarlinJsonResponse;
import businessobjects.Marlin.MarlinTaskResponse;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MarlinRequest {

    /**
     * get Marlin Objects using rest service
     * @param objectClass generic type
     * @param path rest path
     * @param callback that is used to return messages
     * @param <T> object type
     * @return AsyncTask that created for this task
     */
    public static <T extends Marlin.IMarlinObject> AsyncTask get(Class<T> objectClass, final String path,
                                                                 final GetMarlinCallback callback) {
        // Only delegates to getObjects and returns the task it started.
        return getObjects(objectClass, path, callback);
    }

    private static <T extends Marlin.IMarlinObject> AsyncTask getObjects(final Class<T> objectClass, final String path,
                                                                         final GetMarlinCallback callback) {
        String urlStr = Utils.UrlBuilder.constructMarlinRestUrl(path);
        GetSimpleRequest request = new GetSimpleRequest(urlStr, "GET", null, null, new GetRequestCallback() {
            @Override
            public void onRequestError(String error) {
                if (callback != null) {
                    // Any transport error reaches the caller as the fixed text "unknown"; the
                    // error string from the request is dropped.
                    callback.onError("unknown");
                }
            }

            @Override
            public void onRequestUpdate(InputStream stream, String headerContentType) {
                // Parsing happens inside the update callback, so the stream is read here before
                // the request signals completion.
                MarlinGetResponse response = getListFromResult(objectClass, stream);
                if (response.success) {
                    if (callback != null) {
                        // The cast is unchecked; the rows were parsed with objectClass by
                        // getListFromResult.
                        callback.onDataReceived((List<T>)response.rows);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getMessage());
                    }
                }
            }

            @Override
            public void onRequestComplete(String headerContentType) {
                // Completion is forwarded separately from data or error, so a caller may receive
                // either of those and then this signal as well.
                if (callback != null) {
                    callback.onDataComplete();
                }
            }
        });
        return request.execute();
    }

    /**
     * post Marlin Object through rest service
     * @param object generic Marlin objects
     * @param path rest path
     * @param callback callback that is used to return messages
     * @param <MarlinObject> type
     */
    public static <MarlinObject> void sendProposalObject(MarlinObject object, String path,
                                                 final MarlinCallback callback) {
        String urlStr = Utils.UrlBuilder.constructMarlinRestUrl(path);
        // A null object sends the empty JSON object "{}" rather than serializing null.
        String data = "{}";
        if (object != null) {
            data = Utils.json.serializeAsString(object);
        }
        // The method argument passed to PutRequest is POST.
        PutRequest request = new PutRequest(urlStr, data, new RequestCallback() {
            @Override
            public void onRequestComplete(final String result, boolean success) {
                // This default response is what reaches the callback when the body is neither a
                // JSON object nor a JSON array, for example a bare number.
                MarlinJsonResponse response = new MarlinJsonResponse();
                if (success) {
                    try
                    {
                        // nextValue reads just the first JSON value to pick the shape: a body
                        // "[1,2]" yields a JSONArray, "{...}" a JSONObject.
                        Object parsedResponse = new JSONTokener(result).nextValue();
                        if (parsedResponse instanceof JSONObject) {
                            response = Utils.json.parseResponseAs(result,
                                    MarlinJsonResponse.class);
                        } else if (parsedResponse instanceof JSONArray) {
                            // An array reply carries no success flag of its own, so it counts as
                            // success and the raw text is kept in data.
                            response.success = true;
                            response.data = result;
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        // A parse failure only clears response.success; the callback still gets
                        // the transport flag, so it can see success true with a failed response.
                        response.success = false;
                    }
                }
                else {
                    response.success = false;
                    response.message = "Error";
                }

                if (callback != null) {
                    // The first argument is the transport result, not response.success.
                    callback.onComplete(success, response);
                }
            }
        }, NetRequest.RequestMethod.POST);
        request.execute();
    }

    /**
     * post Marlin Object through rest service and parse the task response
     * @param object generic Marlin object
     * @param path rest path
     * @param callback callback that is used to return messages
     * @param <MarlinObject> type
     */
    public static <MarlinObject> void sendTaskObject(MarlinObject object, String path,
                                                     final MarlinCallback callback) {
        String urlStr = Utils.UrlBuilder.constructMarlinRestUrl(path);
        // As in sendProposalObject, a null object is sent as "{}".
        String data = "{}";
        if (object != null) {
            data = Utils.json.serializeAsString(object);
        }
        PutRequest request = new PutRequest(urlStr, data, new RequestCallback() {
            @Override
            public void onRequestComplete(final String result, boolean success) {
                MarlinTaskResponse response;
                if (success) {
                    // Unlike sendProposalObject, the body is not checked for object or array shape
                    // before being parsed as a task response.
                    response = Utils.json.parseResponseAs(result, MarlinTaskResponse.class);
                }
                else {
                    response = new MarlinTaskResponse();
                    response.success = false;
                    response.message = "Error";
                }

                if (callback != null) {
                    callback.onComplete(success, response);
                }
            }
        }, NetRequest.RequestMethod.POST);
        request.execute();
    }

    /**
     * post allocations through rest service
     * @param object list of allocations
     * @param path rest path
     * @param callback callback that is used to return messages
     * @return AsyncTask used internally
     */
    public static AsyncTask sendAllocations(List<MarlinAllocation> object, String path,
                                                     final MarlinAllocCallback callback) {
        String urlStr = Utils.UrlBuilder.constructMarlinRestUrl(path);
        String data;
        // The list is serialized as it is, with no null check and no "{}" fallback.
        data = Utils.json.serializeAsString(object);

        PutRequest request = new PutRequest(urlStr, data, new RequestCallback() {
            @Override
            public <T> void onRequestComplete(final String result, boolean success) {
                MarlinAllocationResponse response;
                if (success) {
                    response = Utils.json.parseResponseAs(result, MarlinAllocationResponse.class);
                }
                else {
                    response = new MarlinAllocationResponse();
                    response.success = false;
                    response.message = "Error";
                }

                if (callback != null) {
                    callback.onComplete(success, response);
                }
            }
        }, NetRequest.RequestMethod.POST);
        // Unlike the other two POST methods, this returns the started task.
        return request.execute();
    }

    /**
     * Turns a response body into a list of rows. Success is always true here, except when a body
     * without "data" parses as a response whose success is false, or when parsing fails.
     */
    private static <T extends Marlin.IMarlinObject> MarlinGetResponse getListFromResult(Class<T> objectClass,
                                                                                        InputStream stream) {
        Gson parser = Utils.getGson(true);
        List<T> retList = new ArrayList<>();
        try {
            // The whole stream is read into a string first, because it is parsed twice: once by
            // org.json to find its shape and then by Gson to build objects.
            String responseBody = Utils.streams.readStream(stream);
            Object parsedResponse = new JSONTokener(responseBody).nextValue();
            if (parsedResponse instanceof JSONObject) {
                // With a wrapper, {"data":[{...},{...}]} gives two rows and {"data":{...}} gives
                // one.
                if (((JSONObject) parsedResponse).has("data")) {
                    JsonObject obj = parser.fromJson(responseBody, JsonObject.class);
                    JsonElement jsonObjElement = obj.get("data");
                    if (jsonObjElement.isJsonArray()) {
                        retList = parser.fromJson(jsonObjElement,
                                Utils.getTypeForListMarlin(objectClass));
                    }
                    else {
                        T rowObject = parser.fromJson(jsonObjElement, objectClass);
                        retList.add(rowObject);
                    }
                }
                else {
                    // Without a wrapper, the body is first read as a response envelope; if it
                    // reports success false it is returned as it is, keeping its message and no
                    // rows.
                    MarlinGetResponse response = parser.fromJson(responseBody, MarlinGetResponse.class);
                    if (response != null && !response.success) {
                        return response;
                    }
                    // Otherwise the same body is parsed as one row; a null result leaves the list
                    // empty.
                    T rowObject = parser.fromJson(responseBody, objectClass);
                    if (rowObject != null) {
                        retList.add(rowObject);
                    }
                }
            }
            else  if (parsedResponse instanceof JSONArray) {
                // A bare top-level array is parsed straight into the list.
                retList = parser.fromJson(responseBody,
                        Utils.getTypeForListMarlin(objectClass));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception from reading or parsing gives a failed response with no rows and no
            // message.
            MarlinGetResponse failed = new MarlinGetResponse();
            failed.success = false;
            return failed;
        }

        // A top-level value that is neither object nor array, such as a string, falls through here
        // and gives success with an empty list.
        MarlinGetResponse response = new MarlinGetResponse();
        response.success = true;
        response.rows = retList;

        return response;
    }

}
