/*
 * Free-content field definition whose Boxed fields may be absent in the data; each getter replaces
 * a null with a default. Missing values give position 0, not mandatory, enabled, no maximum length
 * and type STRING.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class FreecontentField implements Serializable, FreeContentSettings {
	private static final long serialVersionUID = 1219621129648241344L;

	public Integer position;
	public Boolean mandatory;
	public String name;
	public Boolean enabled;
	public Integer maxlength;
	public String type;
	
	@Override
	public Integer getPosition() {
		return (position != null) ? position : 0;
	}
	
	@Override
	public boolean isMandatory() {
		return (mandatory != null) ? mandatory : false;
	}
	
	@Override
	public String getLabel() {
		return name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getType() {
		// "text" in any case maps to STRING, a null type also gives STRING, and any other value
		// such as "number" is returned unchanged.
		if(type != null && type.equalsIgnoreCase("text"))
			return STRING;
		else return (type != null) ? type : STRING;
	}
	
	@Override
	public boolean getEnabled() {
		// A field counts as enabled unless the data explicitly disables it.
		return (enabled != null) ? enabled : true;
	}

	@Override
	public int getMaxLength() {
		return (maxlength != null) ? maxlength : 0;
	}

	@Override
	public String getDefaultValue() {
		return "";
	}

	@Override
	public List<String> getOptions() {
		return Collections.<String> emptyList();
	}
}
