/*
 * Sends a password change for the current user to the CLL REST service and reports the outcome
 * through a CllCallback.
 */
package com.mivalin.nemofive.net;

import android.os.AsyncTask;

import businessobjects.CllResponse;
import businessobjects.Utils;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URLEncoder;

public class CllRequest{
	
	/**
	 * Builds the URL by joining the CLL base path with the UTF-8 URL-encoded username, old
	 * password and new password, then issues a PUT with an empty body. The response text is
	 * ignored. Success calls onDataComplete, and failure calls onError with the fixed message
	 * unknown. A null callback is allowed. If building or starting the request throws, the
	 * exception is printed, null is returned and the callback is never called, so callers must
	 * handle a null task.
	 */
	public static AsyncTask changePassword(String oldPassword, String newPassword, final CllCallback callback){
		PutRequest request;
		
		try {
			String url = Utils.join("/", Utils.UrlBuilder.constructCLLRestUrl("/CLL/%s/sendpassword"), URLEncoder.encode(Utils.username,"utf-8"), URLEncoder.encode(oldPassword,"utf-8"), URLEncoder.encode(newPassword,"utf-8"));
			url += "?sendemail=0"; 
			
			
			request = new PutRequest(
					url, 
					"",
					new RequestCallback() {
						
						@Override
						public <T> void onRequestComplete(String result, boolean success) {                            
                                                    if(callback != null){
                                                        if(success){
                                                            callback.onDataComplete();
                                                        } else {
                                                            callback.onError("unknown");
                                                        } // end else
	                                 }
						
						} // end onRequestComplete
					}, 
					NetRequest.RequestMethod.PUT
			); // end new PutRequest

			return request.execute();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} // end try-catch

	} // end changePassword
	

	private static CllResponse getFromResult(InputStream inputStream){
		Gson jsonManager = Utils.getGson(true);
		CllResponse result;
		
		try {
			result = jsonManager.fromJson(Utils.streams.readStream(inputStream), CllResponse.class);
			
			if(result != null){
				return result;
			} // end if
		} catch (Exception e) {
			e.printStackTrace();
		} // end try-catch

		result = new CllResponse();
		result.success = false;

		return result;
	} // end getFromResult

} // end class CllRequest
