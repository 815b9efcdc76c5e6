/*
 * Receives DasRequest results: batches of typed objects, a final JSON string, or an error object
 * that is null when the error text could not be parsed.
 */
package com.mivalin.nemofive.net;

import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;

import java.util.List;

public abstract class GetCallback {
	protected int count = 0;
	public abstract <T extends MAS.IMASObject> void onDataReceived(List<T> list);
	public abstract void onDataComplete(String json);
	public abstract void onError(MASErrorType masError);
} // end class GetCallback
