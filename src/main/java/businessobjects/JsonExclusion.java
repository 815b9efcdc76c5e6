/*
 * Gson exclusion strategy that drops serialVersionUID fields and fields carrying the Exclude
 * annotation, and never skips whole classes.
 */
package businessobjects;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

class JsonExclusion implements ExclusionStrategy {

	public boolean shouldSkipField(FieldAttributes f) {
		return (f.getName().equals("serialVersionUID") || f.getAnnotation(Exclude.class) != null);
	}

	public boolean shouldSkipClass(Class<?> arg0) {
		return false;
	}
}
