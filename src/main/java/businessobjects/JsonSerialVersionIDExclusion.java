/*
 * Gson exclusion strategy that drops only fields named serialVersionUID and keeps every class.
 */
package businessobjects;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

class JsonSerialVersionIDExclusion implements ExclusionStrategy {
	public boolean shouldSkipField(FieldAttributes f) {
		return (f.getName().equals("serialVersionUID"));
	}

	public boolean shouldSkipClass(Class<?> arg0) {
		return false;
	}
}
