/*
 * Resolves dotted paths such as project.title, tasks[2].name or tasks[status='open'].title and
 * renders what it finds as display strings. Java objects are read by reflection over declared and
 * inherited fields; JSON objects are walked by key. getFieldValues handles one segment per call
 * and recurses on the rest, expanding a list element by element unless an index or condition picks
 * one item, and formats leaves through objectToString. Bracket and bare conditions go through
 * getValueByCondition, which resolves its own sides with getFieldValue again. setJsonValue works
 * the other way, writing a value at a dotted path in an org.json tree.
 */
package businessobjects;

import adapters.NemoDbAdapter;

import android.util.Log;

import businessobjects.MAS.Duration;

import com.google.gson.JsonObject;
import com.mivalin.nemofive.NemoApplication;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for transformation of different representation of database
 * entities.
 */
public class ObjectUtils {

	private static final String TAG = "ObjectUtils";

	/**
	 * Joins all values the path reaches, so a path through a list gives one comma-separated string
	 * and no match gives the empty string.
	 */
	public static String getFieldValue(String fieldName, String dateFormat, boolean isPersonField, Object object, String fullFieldName) {
		List<String> values = getFieldValues(fieldName, dateFormat, isPersonField, object, fullFieldName);
		return concatValues(values);
	}

	/**
	 * Example: ["a", "b "] gives "a, b" because the joined text is trimmed; an empty list gives
	 * the empty string.
	 */
	public static String concatValues(List<String> values) {
		if (!values.isEmpty()) {
			StringBuilder joined = new StringBuilder();
			boolean firstValueSet = false;
			for (String stringValue : values) {
				if (firstValueSet) {
					joined.append(", ");
				} else {
					firstValueSet = true;
				}
				joined.append(stringValue);
			}
			return joined.toString().trim();
		} else {
			return "";
		}
	}

	/**
	 * A segment equal to this, ignoring case, resolves to Utils.username instead of a field.
	 */
	private static final String USERNAME = "username";

	/**
	 * Returns the strings in list order; an empty list means nothing was found. fullFieldName is
	 * passed down unchanged so person formatting can read its bracket suffix.
	 */
	public static List<String> getFieldValues(String fieldName, String dateFormat, boolean isPersonField, Object object,
			String fullFieldName) {
		List<String> stringValues = new ArrayList<String>();
		Object value = null;
		int arrayIndex = -1;
		String key = null;
		// JSON input skips segment parsing, because getJsonValue walks the whole path itself. A
		// Gson JsonObject is first reparsed into org.json form through its text.
		if ((object instanceof JsonObject) || (object instanceof JSONObject)) {
			JSONObject jsonObject = null;
			if (object instanceof JSONObject) {
				jsonObject = (JSONObject) object;
			} else {
				// object is a JsonObject
				try {
					jsonObject = new JSONObject(object.toString());
				} catch (JSONException e) {
					Log.w(TAG, "Error parsing JSON object");
				}
			}
			value = getJsonValue(fieldName, jsonObject);
			stringValues.add((String) value);
		} else {
			// The first segment ends at the first dot unless that dot lies inside brackets. For
			// example, tasks[1].title gives key tasks[1], while tasks[a.b='x'].title keeps the
			// whole path as key and is still split correctly below.
			int separatorPosition = fieldName.indexOf(".");
			int startArray = fieldName.indexOf("[");
			int endArray = fieldName.indexOf("]");

			if (startArray > -1 && endArray > -1) {
				if (separatorPosition > -1 && (separatorPosition < startArray || separatorPosition > endArray)) {
					key = fieldName.substring(0, separatorPosition);
				} else {
					key = fieldName;
				}
			} else {
				if (separatorPosition > -1) {
					key = fieldName.substring(0, separatorPosition);
				} else {
					key = fieldName;
				}
			}

			// check for "special" filters, such as a username filter
			if (key.equalsIgnoreCase(USERNAME)) {
				stringValues.add(Utils.username);
				return stringValues;
			}

			String remainingKey;
			// remainingKey is the text after the first closing bracket, given a leading dot for
			// the trimming below, and arrayKey is the bracket content.
			if (key.contains("[")) {
				if (fieldName.contains("]")) {
					remainingKey = fieldName.substring(fieldName.indexOf("]") + 1);
				} else {
					remainingKey = "";
				}
				if (!remainingKey.startsWith(".")) {
					remainingKey = "." + remainingKey;
				}

				String arrayKey;
				if (key.contains("]")) {
					arrayKey = key.substring(key.indexOf("[") + 1, key.indexOf("]"));
				} else {
					arrayKey = key.substring(key.indexOf("[") + 1);
				}
				key = key.substring(0, key.indexOf("["));
				try {
					value = getRawValue(object, key);
					// A condition keeps the first list element for which it holds, e.g. index 2
					// when only element 2 has status open; no match drops the value. A single
					// object is kept or dropped as a whole.
					if (arrayKey.contains("=")) {
						if (value instanceof List) {
							for (int i = 0; i < ((List<?>) value).size(); i++) {
								if (getValueByCondition(arrayKey, dateFormat, ((List<?>) value).get(i), value, remainingKey) != null) {
									// use the first list item that matches the condition
									arrayIndex = i;
									break;
								}
							}
							if (arrayIndex < 0) {
								value = null;
							}
						} else {
							if (value != null) {
								value = getValueByCondition(arrayKey, dateFormat, value, value, remainingKey);
							} else {
								value = null;
							}
						}
					} else {
						// Without a condition only an integer selects an element; empty or other
						// text leaves -1, meaning every element.
						if (!arrayKey.isEmpty() && isInteger(arrayKey)) {
							arrayIndex = Integer.parseInt(arrayKey);
						} else {
							arrayIndex = -1;
						}
					}
				} catch (Exception ex) {
					return stringValues;
				}
			} else {
				// A bare condition such as status='open' yields the status field's value when it
				// holds, else null.
				if (key.contains("=")) {
					value = getValueByCondition(key, dateFormat, object, null, fullFieldName);
				} else {
					value = getRawValue(object, key);
				}
				remainingKey = fieldName;
			}

			String remaining = null;
			// Keeps the text after the first dot as the path still to walk. No dot, or a trailing
			// dot, leaves null, which marks the value as a leaf.
			if (remainingKey.contains(".") && remainingKey.indexOf(".") < (remainingKey.length() - 1)) {
				remaining = remainingKey.substring(remainingKey.indexOf(".") + 1);
				remainingKey = remaining;
			} else {
				remainingKey = null;
			}

			// An in-range index picks one element to continue with. Otherwise each element is
			// walked with the rest of the path, or formatted itself, and these strings are
			// returned at once.
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				if (arrayIndex > -1 && list.size() > arrayIndex) {
					value = list.get(arrayIndex);
				} else {
					for (Object objectValue : list) {
						if (remainingKey != null) {
							String stringValue = getFieldValue(remaining, dateFormat, isPersonField, objectValue, fullFieldName);
							stringValues.add(stringValue);
						} else {
							String stringValue = objectToString(key, objectValue, dateFormat, isPersonField, fullFieldName);
							stringValues.add(stringValue);
						}
					}
					return stringValues;
				}
			}
			if (value != null) {
				if (remainingKey != null) {
					// second level of formatting = other entity
					stringValues = getFieldValues(remaining, dateFormat, isPersonField, value, fullFieldName);
				} else {
					// first level of formatting
					String currentValue = objectToString(key, value, dateFormat, isPersonField, fullFieldName);
					stringValues.add(currentValue);
				}
			}
		}
		return stringValues;
	}

	/**
	 * Tests left=right or left!=right on value, ignoring case. The left side is a field path; the
	 * right side is a literal if it contains an apostrophe, else another field path. A match
	 * returns listItem if given, else the left field's value; no match or no operator returns
	 * null.
	 */
	private static Object getValueByCondition(String fieldName,
			String dateFormat, Object value,Object listItem, String fullFieldName) {
		// Scanning runs left to right, so status!='done' matches at the exclamation mark, the
		// operator is != and the left side is status.
		Pattern conditionPattern = Pattern.compile("(!=)|(=)");
		Matcher conditionMatcher = conditionPattern.matcher(fieldName);
		if (conditionMatcher.find()) {
			String listFieldKey = fieldName.substring(0,
					conditionMatcher.start());
			String listFieldValue = getFieldValue(listFieldKey, dateFormat, false, value, fullFieldName);
			String conditionFieldValue = fieldName
					.substring(conditionMatcher.end());
			String sign = conditionMatcher.group();
			String conditionValue;
			if (conditionFieldValue.indexOf('\'') > -1) {
				conditionValue = conditionFieldValue.replaceAll("^[']+|[']+$",
						""); // remove apostrophes from value
			} else {
				conditionValue = getFieldValue(conditionFieldValue, dateFormat, false, value, fullFieldName);
			}
			// Example: with status OPEN, status='open' matches and status!='open' does not.
			if ((sign.equalsIgnoreCase("=") && listFieldValue.equalsIgnoreCase(conditionValue))
					|| (sign.equalsIgnoreCase("!=") && !listFieldValue.equalsIgnoreCase(conditionValue))) {
				if (listItem == null) {
					if (value instanceof JSONObject) {
						return getJsonObject(listFieldKey, value);
					}
					return getRawValue(value, listFieldKey);
				} else {
					return listItem;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@SuppressWarnings("unused")
	private static String getConditionValue(String fieldName, String dateFormat, Object value) {
		String conditionValue;
		if (!fieldName.substring(fieldName.indexOf("=") + 1).contains("'") && !fieldName.substring(fieldName.indexOf("=") + 1).contains("\"")) {
			conditionValue = fieldName.substring(fieldName.indexOf("=") + 1);
			conditionValue = getFieldValue(conditionValue, dateFormat, false, value, fieldName);
		} else {
			conditionValue = fieldName.substring(fieldName.indexOf("=") + 1).replaceAll("'", "").replaceAll("\"", "");
		}
		return conditionValue;
	}

	/**
	 * Formats one leaf by its runtime type. Person keys given as strings are looked up as users,
	 * and unlisted types fall back to toString.
	 */
	private static String objectToString(String key, Object value, String dateFormat, boolean isPersonField, String fullFieldName) {
		String currentValue;
		if (value instanceof String) {
			if (isPersonField && (key.equalsIgnoreCase("externalmobileuserid") || key.equalsIgnoreCase("member") || key
					.equalsIgnoreCase("teamleader"))) {
				// The person format is the text after the key's last occurrence in fullFieldName,
				// minus one bracket pair, split on |. For example, member[firstname|lastname]
				// gives firstname and lastname, and no suffix means the plain lookup.
				int index = fullFieldName.lastIndexOf(key);
				fullFieldName = index > -1 ? fullFieldName.substring(index + key.length()) : "";
				if (fullFieldName.startsWith("["))
					fullFieldName = fullFieldName.substring(1);
				if (fullFieldName.endsWith("]"))
					fullFieldName = fullFieldName.substring(0, fullFieldName.length() - 1);
				String[] format = fullFieldName.split("\\|");
				if (fullFieldName.isEmpty()) {
					currentValue = NemoApplication.dbHelper.getUserByUsername((String) value, (String) value);
				} else {
					currentValue = NemoApplication.dbHelper.getUserByUsernameFormatted((String) value, (String) value, format);
				}
			} else {
				currentValue = (String) value;
			}
		} else if (value instanceof Date) {
			try {
				// A null or rejected pattern falls back to the default pattern.
				SimpleDateFormat dateFormatter = new SimpleDateFormat((dateFormat == null ? "dd-MM HH:mm" : dateFormat),
						Locale.getDefault());
				currentValue = dateFormatter.format(value);
			} catch (Exception ex) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM HH:mm", Locale.getDefault());
				currentValue = dateFormatter.format(value);
			}
		} else if (value instanceof Integer) {
			currentValue = String.format(Locale.US, "%d", (Integer) value);
		} else if (value instanceof Float) {
			// BigDecimal.valueOf widens the float to double, and toPlainString avoids exponent
			// form. The locale format then keeps at most three fraction digits, so 0.1f, widened
			// to 0.10000000149011612, prints as 0.1.
			currentValue = BigDecimal.valueOf((Float) value).toPlainString();
			NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
			format.setGroupingUsed(false);
			currentValue = format.format(new BigDecimal(currentValue));
		} else if (value instanceof BigDecimal) {
			NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
			format.setGroupingUsed(false);
			currentValue = format.format(value);

		} else if (value instanceof Duration) {
			currentValue = Duration.getDurationText((Duration) value);
		} else if (value instanceof Boolean) {
			if ((Boolean) value)
				currentValue = "true";
			else
				currentValue = "false";
		} else {
			currentValue = value.toString();
		}
		return currentValue;
	}

	private static ArrayList<Field> getAllFields(Class<?> type) {
		return getAllFieldsRec(type, new ArrayList<Field>());
	}

	/**
	 * Superclass fields come first, so in getRawValue an inherited field wins over a same-named
	 * subclass field.
	 */
	private static ArrayList<Field> getAllFieldsRec(Class<?> type, ArrayList<Field> fields) {
		Class<?> superType = type.getSuperclass();
		if (superType != null) {
			getAllFieldsRec(superType, fields);
		}
		fields.addAll(Arrays.asList(type.getDeclaredFields()));
		return fields;
	}

	/**
	 * Reads the first field whose name matches key ignoring case, e.g. TITLE reads title. An
	 * unreadable field is logged and the search goes on, and no readable match gives null.
	 */
	private static Object getRawValue(Object object, String key) {
		ArrayList<Field> allFields = getAllFields(object.getClass());
		Field[] fields = allFields.toArray(new Field[allFields.size()]);
		for (Field field : fields) {
			if (field.getName().equalsIgnoreCase(key)) {
				try {
					return field.get(object);
				} catch (Exception ex) {
					Log.w(TAG, "Error getting raw value: " + key);
				}
			}
		}

		return null;
	}

	/**
	 * Walks a dotted path through org.json objects, matching keys case-sensitively, and returns
	 * the raw value or null. Without an index, or with an unparsable one, an array yields element
	 * 0. A segment with = is evaluated as a condition and returned formatted.
	 */
	public static Object getJsonObject(String key, Object jsonObject) {
		Object value = null;
		String fullKey = key;
		boolean remaining;
		if (key.contains(".")) {
			remaining = true;
			key = key.substring(0, key.indexOf("."));
		} else {
			remaining = false;
		}

		// check for "special" filters, such as a username filter
		if (key.equalsIgnoreCase(USERNAME)) {
			return Utils.username;
		}

		// for instance assignedTo[2].externalmobileuserid
		int arrayIndex;

		if (key.contains("[")) {
			try {
				arrayIndex = Integer.parseInt(key.substring(key.indexOf("[") + 1, key.indexOf("]")));
			} catch (Exception exc) {
				arrayIndex = 0;
				Log.w(TAG, "Error parsing index");
			}
			// "assignedTo"
			key = key.substring(0, key.indexOf("["));
		} else {
			arrayIndex = 0;
			if (key.contains("=")) {
				value = getValueByCondition(key, null, jsonObject, null, fullKey);
				if (value != null)
					return objectToString(key, value, null, false, fullKey);
				else {
					return null;
				}
			}
		}

		if (jsonObject != null && jsonObject instanceof JSONObject) {
			Iterator<?> keysIterator = ((JSONObject) jsonObject).keys();

			while (keysIterator.hasNext()) {
				String jsonKey = (String) keysIterator.next();
				if (key.equals(jsonKey)) {
					try {
						if (!((JSONObject) jsonObject).isNull(jsonKey)) {
							value = ((JSONObject) jsonObject).get(jsonKey);
						}
					} catch (Exception exc) {
						Log.w(TAG, "Error parsing JSON object");
					}

					if (value instanceof JSONArray) {
						if (((JSONArray) value).length() > arrayIndex) {
							try {
								value = ((JSONArray) value).get(arrayIndex);
							} catch (Exception exc) {
								value = null;
								Log.w(TAG, "Error parsing JSON array");
							}
						} else {
							value = null;
						}
					}
					// Recursion continues after the first dot of the full key; a trailing dot
					// stops here.
					if (remaining && fullKey.indexOf(".") < (fullKey.length() - 1))
						value = getJsonObject(fullKey.substring(fullKey.indexOf(".") + 1), value);
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Strings that parse with the XML UTC format are shown as dates, and missing values give the
	 * empty string. Person formatting runs with no suffix, so a path that is just member gets the
	 * plain user lookup.
	 */
	public static String getJsonValue(String key, Object jsonObject) {
		Object value = getJsonObject(key, jsonObject);
		if (value != null) {
			// try to parse as date
			SimpleDateFormat dateParser = Constants.DATE_XML_UTC();
			Date date = null;
			try {
				// A non-string value makes this cast throw; the exception is ignored and the value
				// is formatted as is.
				date = dateParser.parse((String) value);
			} catch (Exception exc) {
			}
			if (date != null) {
				return objectToString(key, date, null, true, "");
			} else {
				return objectToString(key, value, null, true, "");
			}
		} else {
			return "";
		}
	}

	/**
	 * Set a value in a JSON Tree
	 * 
	 * @param fieldName
	 *            name of the field, e.g. 'status'
	 * @param json
	 *            JSON Object, e.g. Task
	 * @param value
	 *            value to set, e.g. 'opgelost'
	 * @return JSONObject, e.g. Task data
	 */
	public static JSONObject setJsonValue(String fieldName, JSONObject json, Object value) {

		// exp. custom.project.title
		String currentName;
		if (fieldName.contains(".")) {
			currentName = fieldName.substring(0, fieldName.indexOf("."));
		} else {
			currentName = fieldName;
		}

		// if we are on the last level or the json tree may be null
		// we need to create the json tree if it isn't there yet
		if (json == null && value != null) {
			json = new JSONObject();
		}

		if (json != null) {
			try {
				// we are one the last field of the json tree or there is no
				// more subfield in json tree
				if (json.has(currentName) || !fieldName.contains(".") || fieldName.indexOf(".") >= (fieldName.length() - 1)) {
					if (fieldName.contains(".") && fieldName.indexOf(".") < (fieldName.length() - 1)) {
						// getJSONObject throws when the child is not an object; the catch logs it
						// and this level stays unchanged.
						value = setJsonValue(fieldName.substring(fieldName.indexOf(".") + 1), json.getJSONObject(currentName), value);
					}
					// org.json's put with null removes the key, so a null value, or a child that
					// came back empty, deletes the entry.
					json.put(currentName, value);
				}
				// we have a result somewhere in the json tree, put value and
				// make a new json tree starting at the new current node,
				// moving down
				else {
					// Example: custom.project.title with value x on an empty object builds
					// {"custom":{"project":{"title":"x"}}}, with each level created by the
					// null-json call.
					String sub = fieldName.substring(fieldName.indexOf(".") + 1);
					// we don't add subnodes when value is null, this allows us
					// to create a json tree that is not that big
					if (value != null)
						json.put(currentName, setJsonValue(sub, null, value));
				}
			} catch (Exception e) {
				Log.w(TAG, "Can not set json value");
			}
			// Returning null for an emptied object lets the parent's put remove it too, so
			// clearing the last leaf prunes emptied ancestors.
			if (!json.keys().hasNext()) {
				return null;
			} else {
				return json;
			}
		} else {
			return null;
		}
	}

	/**
	 * True for exactly what Integer.parseInt accepts; other text, including numbers beyond int
	 * range, is logged at info level.
	 */
	private static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (Exception e) {
			Log.i(TAG, "The value: " + value + " is not an integer");
			return false;
		}
	}
}
