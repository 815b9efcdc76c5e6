package businessobjects.MAS;

import businessobjects.Exclude;

import java.io.Serializable;
import java.util.UUID;

/**
 * value holds the last resolved value. FormRoot resolves task and repeater variables again for
 * each query; other variables keep the value set from an answer.
 */
public class FormVariable implements Serializable {
	private static final long serialVersionUID = -4886549118084827823L;

	/**
	 * FormRoot resolves TYPE_TASK from the task. Other types fall through to the path handling.
	 */
	@Exclude public static final String TYPE_TASK = "task";
	@Exclude public static final String TYPE_SQL = "sql";
	@Exclude public static final String TYPE_PROJECT = "project";
	@Exclude public static final String TYPE_DEFAULT = "default";

	public UUID _id;
	public String name;
	public String type;
	public String path;
	public String value;
}
