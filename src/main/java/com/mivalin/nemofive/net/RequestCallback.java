/*
 * Callback base that receives a request's response text and success flag.
 */
package com.mivalin.nemofive.net;

/**
 * Class for callbacks
 */
public abstract class RequestCallback {

	/**
	 * Receives the response as text together with whether the request succeeded.
	 */
	public abstract <T> void onRequestComplete(
			String encodedResponse, boolean success
	);
}
