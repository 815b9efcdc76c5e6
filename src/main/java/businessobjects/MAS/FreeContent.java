/*
 * Wraps a free JSON document that Gson reads under any of four key spellings and offers it as an
 * org.json object. Java serialization writes the document as its JSON text and parses that text
 * back on read.
 */
package businessobjects.MAS;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeContent implements Serializable {
	private static final long serialVersionUID = -7414220510028163188L;

	@SerializedName(value = "document", alternate = {"Document", "extrainfo", "ExtraInfo"} )
	public JsonObject document;
	
	public JSONObject getDocument() {
		try {
			// Converts by parsing the text again; null when there is no document or the parse
			// fails.
			if (document != null)
				return new JSONObject(document.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// A missing document is written as an empty string, which the parse on read never turns
		// into an object, so document stays null.
		if (document != null)
			out.writeObject(document.toString());
		else
			out.writeObject("");
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		setDocument((String) in.readObject());
	}

	public void setDocument(JSONObject document) {
		setDocument(document.toString());
	}

	private void setDocument(String docString) {
		// Text that fails to parse, or JSON that is not an object, is ignored and leaves the
		// current document in place.
		if (docString != null) {
			JsonElement docElem = null;
			try {
				docElem = JsonParser.parseString(docString);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (docElem != null && docElem.isJsonObject())
				this.document = docElem.getAsJsonObject();
		}
	}
}
