/*
 * Reports Marlin outcomes through two onComplete overloads, one per response type; subclasses must
 * implement both.
 */
package com.mivalin.nemofive.net;

import businessobjects.Marlin.MarlinJsonResponse;
import businessobjects.Marlin.MarlinTaskResponse;

public abstract class MarlinCallback {
	public abstract void onComplete(boolean success, MarlinTaskResponse responseobject);
	public abstract void onComplete(boolean success, MarlinJsonResponse object);
}
