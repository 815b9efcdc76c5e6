/*
 * Handles a GetRequest's streamed updates, completion and error text. Its protected count and
 * total are the counters that DasRequest's callbacks update on each response.
 */
package com.mivalin.nemofive.net;

import java.io.InputStream;

public abstract class GetRequestCallback {
	protected int count = 0;
	protected int total = 0;
	protected String resultString;

	protected String contentType;
	
	public abstract void onRequestUpdate(InputStream inputStream, String contentType);
	public abstract void onRequestComplete(String result);
	public abstract void onRequestError(String errorText);
} // end abstract class GetRequestCallback
