/*
 * Fetches MAS objects of a given class as typed lists, and downloads DMS document binaries. Each
 * get overload and getReportObjects builds a GetRequest. Its callback turns each response stream
 * into a PartialList through getListFromResult, records the total and a running count in its
 * inherited fields, and passes the rows on to the caller's GetCallback. Parsing first reshapes the
 * JSON with convertJsonObjectToArray, so that single nested objects under installations or row
 * become arrays Gson can read as lists. Errors are parsed into MASErrorType before reaching the
 * caller, and every method returns the started AsyncTask.
 */
package com.mivalin.nemofive.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.PartialList;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DasRequest{
	private static final String TAG = "DasRequest";
	
	/**
	 * The get overloads differ only in which arguments they supply. Missing fields and sort become
	 * null, and a missing maxDocs becomes 0, which getObjects treats as no cap below its default
	 * limit of 50.
	 */
	public static <T extends MAS.IMASObject> AsyncTask get(Class<T> type, String qb, final GetCallback callback){
		return getObjects(type, qb, null, callback ,null, 0);
	} // end get	
	  
	
	public static <T extends MAS.IMASObject> AsyncTask get(Class<T> type, String qb, List<String> fields, final GetCallback callback){
		return getObjects(type, qb, fields, callback ,null, 0);
	} // end get
	
 
	public static <T extends MAS.IMASObject> AsyncTask get(Class<T> type, String qb, List<String> fields, final GetCallback callback, String sort){
		return getObjects(type, qb, fields, callback ,sort, 0);
	} // end get
	
 
	public static <T extends MAS.IMASObject> AsyncTask get(Class<T> type, String qb, List<String> fields, final GetCallback callback, String sort, int maxDocs){
		return getObjects(type, qb, fields, callback, sort, maxDocs);		
	} // end get
	
 
	
	 
	/**
	 * Caps the requested page size at maxRows when that is between 1 and 49, otherwise keeps 50.
	 * For example, maxRows 20 gives limit 20, while 0 or 80 both give 50. The offset is 0, and
	 * maxRows is also handed to GetRequest unchanged.
	 */
	private static <T extends MAS.IMASObject> AsyncTask getObjects(final Class<T> type, String qb, List<String> fields, final GetCallback callback, String sort, int maxRows){
		GetRequest<T> request;

		int limit = 50;
		if (maxRows < limit && maxRows > 0)
		{
			// maak de return van de query ok.
			limit = maxRows;
		} // end if
		
		request = new GetRequest<T>(
				type, 0,	limit,		
				new GetRequestCallback() {					
					@Override
					public void onRequestUpdate(InputStream inputStream, String contentType) {
						// The stream is read fully before it is closed. A failed close is only
						// logged, so the parsed rows still reach the caller.
						PartialList<T> list = getListFromResult(type, inputStream);

						try{ 
							inputStream.close();
						} catch (IOException e){
							Log.w(TAG, "Can't close response stream");
						} // end try-catch

						// total and count are fields inherited from GetRequestCallback. Each
						// response overwrites total, while count grows by the rows of every
						// update, giving the number received so far.
						total = list.getTotal();
						count += list.getList().size(); 

						if(callback != null){
							callback.onDataReceived(list.getList());
						} // end if
						
						
						
					} // end onRequestUpdate

					@Override
					public void onRequestComplete(String resultString) {
						if(callback != null){
							callback.onDataComplete(resultString);
						} // end if

					} // end onRequestComplete

					@Override
					public void onRequestError(String errorText) {
						// If errorText cannot be parsed as MASErrorType, masException stays null.
						// The finally block makes sure the caller is told of the error either way,
						// possibly with null.
						MASErrorType masException = null;
						try {
							masException = Utils.json.parseResponseAs(errorText, MASErrorType.class);
						} catch (Exception e) {

							e.printStackTrace();
						} finally{
							if(callback != null){
								callback.onError(masException);
							} // end if

						} // end try-catch-finally

					
					} // end onRequestError
				},
				qb, fields, sort, maxRows

		); // end new GetRequest

		return request.execute();

	} // end getObjects
	
	/**
	 * Same flow as getObjects, but through the GetRequest constructor that takes no offset or
	 * limit and gets true as its last argument.
	 */
	public static <T extends MAS.IMASObject> AsyncTask getReportObjects(final Class<T> type, String qb, List<String> fields, String sort, final GetCallback callback){
		GetRequest<T> request;

		request = new GetRequest<T>(
				type, 		
				new GetRequestCallback() {					
					@Override
					public void onRequestUpdate(InputStream inputStream, String contentType) {
						PartialList<T> list = getListFromResult(type, inputStream);

						try{ 
							inputStream.close();
						} catch (IOException e){
							Log.w(TAG, "Can't close response stream");
						} // end try-catch
						
						total = list.getTotal();
						// If getList returns null, count takes the total instead of adding a list
						// size.
						if(list.getList() != null){
							count += list.getList().size(); 
						} else {
							count = total;
						}

						if(callback != null){
							callback.onDataReceived(list.getList());
						} // end if
					} // end onRequestUpdate

					@Override
					public void onRequestComplete(String resultString) {

						if(callback != null){
							callback.onDataComplete(resultString);
						} // end if

					} // end onRequestComplete

					@Override
					public void onRequestError(String errorText) {
						MASErrorType masException = null;
						try {
							masException = Utils.json.parseResponseAs(errorText, MASErrorType.class);						
						} catch (Exception e) {
							e.printStackTrace();
						} finally{
							if(callback != null){
								callback.onError(masException);
							} // end if
						} // end try-catch-finally
					} // end onRequestError
				},
				qb, fields, sort, true
		); // end new GetRequest
		return request.execute();
	}
	
	/**
	 * Builds the binary endpoint from the document's class and external code, and has
	 * DownloadRequest save the content to the Uri the document gives for this context. The outcome
	 * arrives through the DownloadCallback.
	 */
	public static AsyncTask downloadMDSFile(DmsDocument document, Context context, final DownloadCallback callback){
		final Uri saveUri = document.getUri(context);

		String url = Utils.UrlBuilder.constructSingleObjectUrl(document.getClass(), "binary/"+document.externalcode);
		DownloadRequest downloadRequest = new DownloadRequest(url, saveUri, callback, context);
		return downloadRequest.execute();
	} // end downloadMDSFile	
	
	/**
	 * Walks the object recursively and changes it in place. Nested objects are converted first.
	 * Then any nested object stored under a key named installations or row, in any letter case, is
	 * replaced by a one-element array holding it, so Gson can map it onto a list. Arrays are
	 * descended into element by element, and non-object elements are only logged. For example
	 * {"rows":{"row":{"id":1}}} becomes {"rows":{"row":[{"id":1}]}}, while rows itself stays an
	 * object.
	 */
	private static void convertJsonObjectToArray(JSONObject jo) throws JSONException{
		Iterator<String> keys = jo.keys();
		while (keys.hasNext()){
			Object key = keys.next();
			Object subjo = jo.get(key.toString());
			if (subjo instanceof JSONObject){
				convertJsonObjectToArray((JSONObject)subjo);
				if((key.toString().equalsIgnoreCase("installations")) || (key.toString().equalsIgnoreCase("row"))){ // de installations en rows moeten als arrays worden toegevoed om de JSON om te kunnen zetten met GSON
					JSONArray array = new JSONArray();
					array.put(subjo);
					jo.put(key.toString(), array);
				} // end if
			} else if (subjo instanceof JSONArray){
				JSONArray jsonArray = ((JSONArray)subjo);
				for (int i = 0; i < jsonArray.length(); i++){
					if (jsonArray.get(i) instanceof JSONObject){
						JSONObject suboo = (JSONObject)jsonArray.get(i);
						convertJsonObjectToArray(suboo);
					} else {
						Log.i("jjo","geen JSONObject in de JSONArray!");
					} // end if-else
				}//volgende entry
			} // end if-else
		}// end while
	}// end convertJSONObjectToArray
	
	
	/**
	 * Turns one response body into a PartialList and accepts three shapes: a top level with rows
	 * or total_rows, the same wrapped in a root object, or a single bare object. Any exception
	 * while reading or mapping is logged and setList is skipped, so the result holds only what was
	 * set before the failure.
	 */
	private static <T extends MAS.IMASObject> PartialList<T> getListFromResult(Class<T> type, InputStream inputStream){
		Gson jsonManager = Utils.getGson(true);
		PartialList<T> result = new PartialList<T>();

		List<T> list = new ArrayList<T>();
		
		try {
			
			String inputString = Utils.streams.readStream(inputStream);
			
			// JSONTokener only checks that the body is a JSON object. Anything else, such as a
			// top-level array, is logged and yields an empty list with no total set.
			Object json = new JSONTokener(inputString).nextValue();
			if(json instanceof JSONObject){
				JsonObject jsonObject = (JsonObject) JsonParser.parseString(json.toString());
				if ((jsonObject.has("rows")) || (jsonObject.has("total_rows"))){
					JSONObject jo = (JSONObject) json;
					
					convertJsonObjectToArray(jo);
					
					// Re-parse after the conversion, because convertJsonObjectToArray changed the
					// org.json tree and the earlier Gson tree does not see those changes.
					jsonObject = (JsonObject) JsonParser.parseString(json.toString());
					
					if(jsonObject.has("total_rows")){
						result.setTotal(jsonObject.get("total_rows").getAsInt());
					}
					
					JsonElement rows = jsonObject.get("rows");
					// rows is either an array of objects, mapped directly, or an object whose row
					// member holds the rows. The earlier conversion has already made a single row
					// into an array. Example: {"total_rows":1,"rows":{"row":{"id":1}}} gives total
					// 1 and a list of one object.
					if ((rows != null) && (rows != JsonNull.INSTANCE)){
						if (rows instanceof JsonArray){
							// in rows staat alles via de MAS
							Type typeOfT = Utils.getTypeForList(type);
							list = jsonManager.fromJson(rows, typeOfT);
						} else {
							// row staat ranch direct
							JsonObject jsonRows = (JsonObject) rows;
							JsonArray arrayRows = jsonManager.fromJson(jsonRows.get("row"), JsonArray.class);
							Type typeOfT = Utils.getTypeForList(type);
							list = jsonManager.fromJson(arrayRows, typeOfT);
							
						} // end if-else
					} // end if

				} else {
					//hier kijkt hij of er een root element in zit
					if (jsonObject.has("root")){
						convertJsonObjectToArray((JSONObject)json);
						jsonObject = (JsonObject) JsonParser.parseString(json.toString());
						JsonElement jelem = jsonObject.get("root");
						int totalRows = 0;
						if (((JsonObject)jelem).has("total_rows")){
							//aantal bekend
							JsonElement totalRowsElement = ((JsonObject)jelem).get("total_rows");
							totalRows  = new Integer(totalRowsElement.getAsInt());
							result.setTotal(totalRows);
						} // end if
						// Rows under root are read only when total_rows is present and above 0. A
						// root with rows but no positive total therefore gives an empty list.
						if (((JsonObject)jelem).has("rows") && (totalRows > 0)){
							JsonElement jeRows = ((JsonObject)jelem).get("rows");
							if ((jeRows != null) && (jeRows != JsonNull.INSTANCE)){
								if (jeRows instanceof JsonArray){
									// in rows staat alles via de MAS
									Type typeOfT = Utils.getTypeForList(type);
									list = jsonManager.fromJson(jeRows, typeOfT);
								} else {
									//row staat ranch direct
									JsonObject jsonRows = (JsonObject) jeRows;
									JsonArray arrayRows = jsonManager.fromJson(jsonRows.get("row"), JsonArray.class);
									Type typeOfT = Utils.getTypeForList(type);
									list = jsonManager.fromJson(arrayRows, typeOfT);
								} // end if-else
								
							} // end if
						} // end if
					} else{
						// A bare object is treated as one item: total becomes 1 even if Gson maps
						// it to null. An empty object {} is skipped and leaves the total unset.
						JsonObject main = jsonManager.fromJson("{}", JsonObject.class);
						if (!jsonObject.equals(main)){
							T obj = jsonManager.fromJson(jsonObject, type);
							result.setTotal(1);
							if (obj != null){
								list.add(obj);
							} // end if
						} else {
							Log.i(TAG, "Empty object.. ");
						} // end if-else	
					} // end if-else
				} // end if-else
			} else{
				Log.w(TAG, "json NOT instanceof JSONObject");
			} // end if-else
			result.setList(list);

			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: "+e.getMessage());
		} // end try-catch

		return result;
	} // end getListFromResult	

} // end class DasRequest
