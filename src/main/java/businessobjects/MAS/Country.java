/*
 * Holds a country's code and name and is shown by its name, or by its code when the name is
 * missing. compareTo compares the other name against this one, so sorting puts names in descending
 * order, and a null other name counts as equal.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Country implements Serializable, Comparable<Country> {

	private static final long serialVersionUID = 9064853211906803289L;
	public String externalcode;
	public String name;

	public Country() {
		super();
	}

	public Country(String externalcode,String name){
		this.externalcode = externalcode;
		this.name = name;
	}
	public String getExternalcode() {
		return externalcode;
	}

	public void setExternalcode(String externalcode) {
		this.externalcode = externalcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name != null ? this.name : this.externalcode;
	}

	@Override
	public int compareTo(Country another) {
		if (another.name != null)
			return another.name.compareTo(this.name);
		else
			return 0;
	}
}
