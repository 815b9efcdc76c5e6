/*
 * Equipment type details nested inside an Equipment record, holding only text fields filled from
 * its JSON.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class EquipmentType implements Serializable {
	private static final long serialVersionUID = 3622888228609286769L;
	
	public String description;
	public String instructions;
	public String name;
	public String externalcode;
}
