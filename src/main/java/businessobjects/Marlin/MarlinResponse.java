/*
 * Holds a server reply's success flag, message and untyped warnings and errors, and picks one text
 * to show: getMessage prefers the first string among errors, then among warnings, then falls back
 * to message.
 */
package businessobjects.Marlin;

import com.google.gson.internal.LinkedTreeMap;

public class MarlinResponse {
	public Boolean success;
	public String message;
	private Object warnings;
	private Object errors;

	/**
	 * Returns the first String value in the map's key order, skipping numbers and nested maps;
	 * null for a null map or one with no string. Callers cast warnings and errors, so these must
	 * be null or a LinkedTreeMap.
	 */
	private String getLinkedTreeMessage(LinkedTreeMap errors) {
		String result = null;
		if (errors != null) {
			for (Object key : errors.keySet()) {
				Object val = errors.get(key);
				if (val instanceof String) {
					result = errors.get(key).toString();
					break;
				}
			}
		}
		return result;
	}

	private String getWarningMessage() {
		return getLinkedTreeMessage((LinkedTreeMap) warnings);
	}

	private String getErrorMessage() {
		return getLinkedTreeMessage((LinkedTreeMap) errors);
	}

	public String getMessage() {
		String warningMessage = getWarningMessage();
		String errorMessage = getErrorMessage();

		if (errorMessage != null) {
			return errorMessage;
		} else if (warningMessage != null) {
			return warningMessage;
		} else {
			return message;
		}

	}
}
