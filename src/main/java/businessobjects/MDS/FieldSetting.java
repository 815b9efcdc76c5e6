/*
 * One configurable installation field from the settings, shown through the FreeContentSettings
 * view. It reports no maximum length, and is always enabled and never mandatory, whatever the
 * settings hold.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class FieldSetting implements Serializable, FreeContentSettings {
	private static final long serialVersionUID = -7686433628388003598L;

	public Integer id;
	public String fieldname;
	public String label;
	public String inputtype;
	public String defaultvalue;
	public String valuetype;
	public List<String> options;
	
	@Override
	public String getLabel() {
		if(label != null)		// Fall back to the field name when no label is set
			return label;
		
		return fieldname;
	}

	@Override
	public Integer getPosition() {
		// A missing id puts the field at position 0.
		return (id != null) ? id : 0;
	}
	
	@Override
	public String getName() {
		return fieldname;
	}

	@Override
	public String getType() {
		// The input type is checked first, so a "select" input is SELECT whatever its value type;
		// otherwise a "string" value type gives STRING and any other value type, e.g. "decimal",
		// gives NUMBER. A null inputtype or valuetype reached here throws.
		if(inputtype.equalsIgnoreCase("select"))
			return SELECT;
		else if(valuetype.equalsIgnoreCase("string"))
			return STRING;
		else
			return NUMBER;
	}

	@Override
	public boolean isMandatory() {
		return false;
	}

	@Override
	public String getDefaultValue() {
		return defaultvalue;
	}

	@Override
	public boolean getEnabled() {
		return true;
	}

	@Override
	public int getMaxLength() {
		return 0;
	}

	@Override
	public List<String> getOptions() {
		// A missing options list becomes an empty list, so callers can iterate without a null
		// check.
		return (options != null) ? options : Collections.<String> emptyList();
	}
}
