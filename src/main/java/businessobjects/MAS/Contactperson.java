/*
 * Holds a contact person's name parts, job title and contact details, joins the name parts for
 * display, and supports a substring filter.
 */
package businessobjects.MAS;

import businessobjects.Utils;

import java.io.Serializable;
import java.util.Locale;

public class Contactperson implements Serializable {

	private static final long serialVersionUID = 7358476093155506384L;
	public String externalcode;
	public String title;
	public String firstname;
	public String middlename;
	public String lastname;
	public String jobtitle;
	public String email;
	public String phone;
	public String mobile;
	public String mobile2;

	public Contactperson() {
	}

	public String getEmail() {
		return email != null ? email : "";
	}

	public String getName() {
		return Utils.join(" ", firstname, middlename, lastname);
	}

	/**
	 * The pattern is compared with lowercased fields but is not lowercased itself, so a pattern
	 * containing capitals never matches. Middle name, job title and contact details are not
	 * searched.
	 */
	public boolean filter(String pattern) {
		if (this.externalcode != null && this.externalcode.toLowerCase(Locale.US).contains(pattern)) {
			return true;
		} else if (this.title != null && this.title.toLowerCase(Locale.US).contains(pattern)) {
			return true;
		} else if (this.firstname != null && this.firstname.toLowerCase(Locale.US).contains(pattern)) {
			return true;
		} else if (this.lastname != null && this.lastname.toLowerCase(Locale.US).contains(pattern)) {
			return true;

		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return Utils.join(" ", this.jobtitle, this.getName());
	}

}
