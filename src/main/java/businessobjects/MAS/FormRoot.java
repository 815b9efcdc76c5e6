/*
 * Holds one form definition parsed from JSON (its forms, variables and queries plus type and order
 * data) and writes itself back to the form table as a sync object. The constructor takes the row
 * id from the cursor and the rest from the json column. Lookup methods search the forms, their
 * items and sub-items by id or name. To run a query, getQueryData replaces &name& placeholders
 * with variable values resolved for a task and repeat index, then runs the SQL through the
 * application's database helper.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import businessobjects.Exclude;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormRoot implements Serializable, MAS.IMASObject, Comparable<FormRoot> {
	private static final long serialVersionUID = 3869557900022949304L;

	public static final String TYPE_STANDALONE = "standalone";
	public static final String TYPE_SERVICETASK = "servicetask";
	public static final String TYPE_PROJECTTASK = "projecttask";
	public static final String TYPE_TIMESHEETTASK = "timesheettask";

	public String getName() {
		return name;
	}
	public List<String> getFormTypes() {
		return formtypes;
	}

	private UUID _id;

	/**
	 * Set through setDeleted; it switches getQuery and bindStatement from an upsert to a delete.
	 */
	@Exclude private boolean _deleted;
	private final String name;
	private List<String> formtypes;
	private List<String> tasktypes;
	/**
	 * Nullable sort key that compareTo checks before the name.
	 */
	private Integer order;
	private final List<Form> forms;
	private final List<FormVariable> variables;
	private final List<FormQuery> queries;
	
	/**
	 * Parses the json column into a temporary instance and copies name, forms, queries and
	 * variables from it; _id comes from the _id column, not from the JSON.
	 */
	public FormRoot(Cursor form) {
		_id = NemoDbAdapter.getFieldUUID(form, "_id");
		FormRoot root = getInstance(form);
		name = root.getName();
		forms = root.getForms();
		queries = root.queries;
		variables = root.variables;
	}

	/**
	 * Reads only the json column, so the returned object carries whatever _id the JSON holds.
	 */
	public static FormRoot getInstance(Cursor form) {
		Gson gson = Utils.getGson(true);
		return gson.fromJson(NemoDbAdapter.getFieldString(form, "json"), FormRoot.class);
	}

	@Override
	public String getQuery() {
		// A delete needs only the id, so it has one placeholder against four for the upsert, and
		// bindStatement must bind the same count.
		if (this.isDeleted()) {
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		}
		return "Insert or Replace into " + getTable() + " (_id, name, formtype, json) values(?, ?, ?, ?)";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt) {
		if (this.isDeleted()) {
			stmt.bindString(1, _id.toString());
		} else {
			stmt.bindString(1, _id.toString());
			stmt.bindString(2, name);
			// Example: formtypes [standalone, servicetask] binds "standalone,servicetask"; a null
			// list binds servicetask.
			stmt.bindString(3, formtypes != null ? TextUtils.join(",", formtypes) : TYPE_SERVICETASK);
			// The whole object is stored as JSON in the fourth column, which getInstance parses
			// back.
			stmt.bindString(4, Utils.getGson(true).toJson(this));
		}
		return stmt;
	}

	@Override
	public UUID getId() {
		return _id;
	}

	@Override
	public void setId(UUID id) {
		this._id = id;
	}

	public static String getTable() {
		return "form";
	}

	@Override
	public boolean isDeleted() {
		return _deleted;
	}

	@Override
	public void setDeleted(boolean deleted) {
		this._deleted = deleted;
	}

	public static String getSyncPath() {
		return "form";
	}

	public static Type getTypeForList() {
		// The anonymous TypeToken subclass keeps the generic List<FormRoot> type so Gson can parse
		// a list.
		return new TypeToken<List<FormRoot>>() {}.getType();
	}

	public List<Form> getForms() {
		// Never returns null, so callers can loop without checks; the empty list is new each time
		// and is not kept.
		return forms == null ? new ArrayList<Form>() : forms;
	}

	public Form getMainForm() {
		List<Form> forms = getForms();
		if (forms != null) {
			// The first form flagged mainform wins; null when none is.
			for (Form form : forms) {
				if (form.mainform)
					return form;
			}
		}
		return null;
	}

	@Override
	public int compareTo(FormRoot another) {
		// Forms with an order sort before forms without one, ascending by order; only when both
		// orders are missing does the case-insensitive name decide. Example: orders 2 and 5 give
		// -3, so 2 sorts first.
		if (this.order != null && another.order != null) {
			return this.order - another.order;
		} else if (this.order != null) {
			return -1;
		} else if (another.order != null) {
			return 1;
		}

		return name.compareToIgnoreCase(another.name);
	}

	public Form getSubForm(String def) {
		for (Form form : getForms()) {
			// Compares the component name exactly and case-sensitively; forms without a component
			// are skipped.
			if (form.component != null && def.equals(form.component.name))
				return form;
		}
		return null;
	}

	public Form getDestination(UUID destinationId) {
		for (Form f : getForms()) {
			if (destinationId.equals(f.getId()))
				return f;
		}
		return null;
	}
	
	public String getDestinationName(UUID destinationId) {
		Form destination = getDestination(destinationId);
		if (destination != null && destination.component != null)
			return destination.component.name;
		
		return null;
	}

	public Form getFormByItemId(UUID itemId) {
		// Checks each form's items and then each item's sub-items, returning the first form in
		// list order that holds the id; the breaks stop all three loops after a hit.
		Form toReturn = null;

		for (Form form : getForms()) {
			if (form.items != null) {
				for (FormItem item : form.items) {
					if (item.getId().equals(itemId)) {
						toReturn = form;
						break;
					} else if (item.items != null) {
						for (FormSubItem subItem : item.items) {
							if (subItem.getId().equals(itemId)) {
								toReturn = form;
								break;
							}
						}

						if (toReturn != null) {
							break;
						}
					}
				}

				if (toReturn != null) {
					break;
				}
			}
		}

		return toReturn;
	}

	public FormVariable getFormVariable(UUID variableId) {
		// Linear scan by id; null for an unknown id or when there are no variables.
		if (variables != null) {
			for (FormVariable variable : variables) {
				if (variable._id.equals(variableId)) {
					return variable;
				}
			}
		}
		return null;
	}

	public FormQuery getFormQuery(UUID queryId) {
		if (queries != null) {
			for (FormQuery query : queries) {
				if (query._id.equals(queryId)) {
					return query;
				}
			}
		}
		return null;
	}

	public String getVariableValue(UUID variableId, Task task, int repeatableIndex) {
		List<String> variableValue = getVariableValue(getFormVariable(variableId), task, repeatableIndex);

		// An unknown id or a task field with no value gives an empty list, so the result is ""
		// rather than null.
		if (!variableValue.isEmpty()) {
			return variableValue.get(0);
		}

		return "";
	}

	public List<String> getVariableValues(UUID variableId, Task task, int repeatableIndex) {
		return getVariableValue(getFormVariable(variableId), task, repeatableIndex);
	}

	/**
	 * Three cases: a task variable reads the task field at its path and caches the first value, or
	 * "", in variable.value. A path of formrepeater yields the repeat index, e.g. "2" for index 2.
	 * Any other variable returns its path text itself and leaves value as it was.
	 */
	private List<String> getVariableValue(FormVariable variable, Task task, int repeatableIndex) {
		List<String> variableValue = new ArrayList<String>();
		if (variable != null) {
			if (variable.type != null && variable.type.equals(FormVariable.TYPE_TASK)) {
				variableValue = getTaskValues(task, variable.path);

				variable.value = variableValue.isEmpty() ? "" : variableValue.get(0);
			} else if (variable.path != null && variable.path.equalsIgnoreCase("formrepeater")) {
				variableValue.add(Integer.toString(repeatableIndex));

				variable.value = variableValue.get(0);
			} else {
				variableValue.add(variable.path);
			}
		}

		return variableValue;
	}

	private List<String> getTaskValues(Task task, String path) {
		List<String> values = new ArrayList<String>();
		// Pipes in the path become dots before the task lookup, e.g. "customer|name" becomes
		// "customer.name".
		String fixedPath = path != null ? path.replaceAll("\\|", ".") : null;

		if (task != null) {
			values = task.getFieldValues(fixedPath, null);
		}

		return values;
	}

	private String queryReplaceVariables(String query, Task task, int repeatableIndex) {
		// Placeholders are found in the lowercased original query, before the quote rewrites
		// below.
		String lwrQuery = query.toLowerCase(Locale.US);
		String modifiedQuery = query;

		// Collapses doubled quotes, and a single quote next to a double quote, into one double
		// quote.
		modifiedQuery = modifiedQuery.replace("\"\"", "\"");
		modifiedQuery = modifiedQuery.replace("'\"", "\"");
		modifiedQuery = modifiedQuery.replace("\"'", "\"");

		if (variables != null) {
			for (FormVariable variable : variables) {
				// Matching ignores case: &Customer& and &CUSTOMER& both match a variable named
				// customer.
				if (lwrQuery.contains("&" + variable.name.toLowerCase(Locale.US) + "&")) {
					// Values are resolved again for the current task and repeat index. A variable
					// whose value stays null leaves its placeholder in the query.
					getVariableValue(variable, task, repeatableIndex);

					if (variable.value != null) {
						// The regex also takes one optional quote on each side, so the value ends
						// up quoted exactly once. Pattern.quote keeps regex characters in the name
						// literal, and quoteReplacement does the same for $ and \ in the value.
						// Example: value O"Neil in '&name&' becomes "O""Neil".
						modifiedQuery = modifiedQuery.replaceAll("(?i)['\"]?&" + Pattern.quote(variable.name.toLowerCase(Locale.US)) + "&['\"]?", Matcher.quoteReplacement(quoteValue(variable.value)));
					}
				}
			}
		}

		return modifiedQuery;
	}

	private static String quoteValue(String value) {
		// Wraps the value in double quotes and doubles any inside, e.g. a"b becomes "a""b".
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	public Cursor getQueryData(FormQuery query, Task task, int repeatableIndex) {
		String modifiedQuery = queryReplaceVariables(query.sql, task, repeatableIndex);

		return NemoApplication.dbHelper.selectRawQuery(modifiedQuery);
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() { return new Utils.UrlBuilder.collectionSystem("MAS"); }

	public static String taskTypeToFormType(String taskType) {
		// taskType must be non-null for the string switch; matching is case-sensitive and unknown
		// types give null.
		switch (taskType) {
			case "Service":
				return FormRoot.TYPE_SERVICETASK;
			case "Project":
				return FormRoot.TYPE_PROJECTTASK;
			case "Timesheet":
				return FormRoot.TYPE_TIMESHEETTASK;
		}

		return null;
	}
}
