/*
 * Primitive flags, one per task field, so never null. description, name, street, housenumber,
 * zipcode and city default to true, the other five to false.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class TaskMandatoryFields  implements Serializable {

	private static final long serialVersionUID = -949119271957140367L;
	
	public boolean description = true;
	public boolean name = true;
	public boolean street = true;
	public boolean housenumber = true;
	public boolean zipcode = true;
	public boolean city = true;
	public boolean email = false;
	public boolean tasktype = false;
	public boolean taskgroup = false;
	public boolean installation = false;
	public boolean comment = false;
}
