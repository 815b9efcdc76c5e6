package businessobjects.MAS;

import businessobjects.Exclude;

import java.io.Serializable;
import java.util.List;

public class MasActionElementType implements Serializable, Comparable<MasActionElementType> {

	@Exclude
	public static final String TYPE_TEXT = "text";
	@Exclude
	public static final String TYPE_MEMO = "memo";
	@Exclude
	public static final String TYPE_INTEGER = "integer";
	@Exclude
	public static final String TYPE_IMAGE = "image";
	@Exclude
	public static final String TYPE_CHECK = "check";
	@Exclude
	public static final String TYPE_SELECT = "select";

	private static final long serialVersionUID = -5945975751267687961L;

	/**
	 * actionelementid in mas
	 */
	public String externalactionelementid;

	public String actionelementdescription;

	public int actionelementsequencenr;

	/**
	 * How the description must be shown and how the value can be changed
	 * possible values: <br/>
	 * text - a single line TextBox <br/>
	 * memo - a multiline TextBox <br/>
	 * integer <br/>
	 * select - A Select list, so only one value can be picked <br/>
	 * image <br/>
	 * check
	 */
	public String actionelementtype;

	/**
	 * A flag if the value/status can/must be changed. <br/>
	 * 0 - The value can be changed<br/>
	 * 1 - It can not be changed<br/>
	 * 
	 */
	public int actionelementisreadonly;

	/**
	 * Default value of the element when the action is generated.
	 */
	public String actionelementdefaultvalue;

	public String actionelementinfo;

	/**
	 * This value is only set for an actionelement of the action. It can e.g
	 * Contain a photoid or just a integer
	 */
	public String actionelementlastvalue;

	/**
	 * The minvalue if the type is integer
	 */
	public int actionelementminvalue;

	/**
	 * The maxvalue if the type is integer
	 */
	public int actionelementmaxvalue;

	/**
	 * The mask to format/enforce the input.
	 */
	public String actionelementinputmask;

	public List<ActionElementValueType> actionelementvalues;

	public int actionelementfilelink;

	public String actionelementfileextension;

	public int actionelementfilesize;

	public String getType() {
		if (TYPE_INTEGER.equalsIgnoreCase(actionelementtype))
			return TYPE_INTEGER;
		if (TYPE_TEXT.equalsIgnoreCase(actionelementtype))
			return TYPE_TEXT;
		if (TYPE_MEMO.equalsIgnoreCase(actionelementtype))
			return TYPE_MEMO;
		if (TYPE_SELECT.equalsIgnoreCase(actionelementtype))
			return TYPE_SELECT;
		if (TYPE_IMAGE.equalsIgnoreCase(actionelementtype))
			return TYPE_IMAGE;
		if (TYPE_CHECK.equalsIgnoreCase(actionelementtype))
			return TYPE_CHECK;
		return null;
	}

	/**
	 * Check whether the integer should be displayed as score. The integer is a
	 * score when the min and max values differ and the difference between
	 * min and max is 10 or less.
	 * @return Whether an integer type element is a score.
	 */
	public boolean integerIsScore() {
		return actionelementmaxvalue != actionelementminvalue
				&& actionelementmaxvalue - actionelementminvalue <= 10;
	}

	@Override
	public int compareTo(MasActionElementType another) {
		return Integer.compare(actionelementsequencenr, another.actionelementsequencenr);
	}
}
