/*
 * Reports a CLL request's result: completion, or an error message.
 */
package com.mivalin.nemofive.net;

public abstract class CllCallback {
	public abstract void onDataComplete();
	public abstract void onError(String message);
} // end class CllCallback
