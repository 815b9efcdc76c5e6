/*
 * Holds a supplier's name, codes, article code and address as a serializable value.
 */
package businessobjects.DAS;

import businessobjects.MAS.Address;

import java.io.Serializable;

public class Supplier implements Serializable {
	private static final long serialVersionUID = -6755862652805253433L;
	public String name;
	public String externalcode;
	public String barcode;
	public String articlecode;
	public Address address;
}
