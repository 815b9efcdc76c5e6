/*
 * Common read-only view of a configurable free-content field, implemented by FieldSetting and
 * FreecontentField so both can be handled the same way. The constants are the type strings that
 * getType returns.
 */
package businessobjects.MDS;

import java.util.List;

public interface FreeContentSettings {
	public static final String STRING = "string";
	public static final String TEXT = "text";
	public static final String NUMBER = "number";
	public static final String SELECT = "select";
	
	public Integer getPosition();
	public boolean isMandatory();
	public String getLabel();
	public boolean getEnabled();
	public String getName();
	public int getMaxLength();
	public String getType();
	public String getDefaultValue();
	public List<String> getOptions();
}
