/*
 * Holds a customer's identity, text fields, address, installations and free content, and is
 * Serializable as a whole. Getters turn a null string into "" and a null address or list into a
 * new empty object; getFreecontent is the exception and can return null. Installation lookups pass
 * the raw list to static helpers on Installation. Notes come from the application's database
 * helper under a key built from the external code.
 */
package businessobjects;

import businessobjects.DAS.Note;
import businessobjects.MAS.Address;
import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;

import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CustomerBase implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after the class is recompiled; changing it
	 * makes earlier serialized data fail to deserialize.
	 */
	private static final long serialVersionUID = -4215631860949452377L;
	public UUID _id;
	public String name;
	public String externalcode;
	public String debtornr;
	public String comments;
	public Address address;
	public List<Installation> installations;
	public FreeContent freecontent;

	public String getName() {
		return name != null ? name : "";
	}
	
	public String getExternalcode() {
		return externalcode != null ? externalcode : "";
	}

	public void setExternalcode(String externalcode) {
		this.externalcode = externalcode;
	}
	
	public void setDebtornr(String debtornr) {
		this.debtornr = debtornr;
	}

	public String getDebtornr() {
		return debtornr != null ? debtornr : "";
	}
	
	public String getComments() {
		return comments != null ? comments : "";
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * The fallback Address is created anew on each call and never stored, so changes made to it
	 * are lost; the same holds for the empty list from getInstallations().
	 */
	public Address getAddress() {
		return address != null ? address : new Address();
	}

	public List<Installation> getInstallations() {
		return installations != null ? installations : new ArrayList<Installation>();
	}

	public Installation getInstallationByExternalCode(String externalcode) {
		return Installation.getInstallationByExternalCode(externalcode, this.installations);
	}

	public List<Installation> getChildInstallations() {
		return Installation.getChildInstallations(this.installations);
	}

	public List<Installation> getParentInstallations() {
		return Installation.getParentInstallations(this.installations);
	}

	public List<Installation> getChildInstallations(String parent) {
		return Installation.getChildInstallations(parent, this.installations);
	}

	public List<Installation> getInstallationsByTaskTypeCodeId(String tasktypecodeid) {
		List<Installation> installations = new ArrayList<Installation>();

		if(this.installations!=null) {
			for(Installation i : this.installations) {
				if(i.getMaintenanceSchedule(tasktypecodeid) != null) {
					installations.add(i);
				}
			}
		}

		return installations;
	}

	public FreeContent getFreecontent() {
		return this.freecontent;
	}

	public void setFreecontent(FreeContent freecontent) {
		this.freecontent = freecontent;
	}

	public List<Note> getNotes() {
		String noteObject = getNoteObject();
		if(noteObject!=null)
			return NemoApplication.dbHelper.getNotes(noteObject);
		else
			return new ArrayList<Note>();
	}

	public String getNoteObject() {
		if(externalcode != null) {
	    	// For example, externalcode C42 gives the key customer|C42; an empty code still gives
	    	// customer|, while null gives no key and getNotes() returns an empty list.
	    	return "customer|" + this.externalcode;
		}
		return null;
	}
}
