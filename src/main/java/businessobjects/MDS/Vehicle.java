/*
 * A serializable value holder for one vehicle's code, description, brand, model and licence plate,
 * with no behaviour of its own.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class Vehicle implements Serializable {
	private static final long serialVersionUID = 302614191177190072L;
	public String externalcode;
	public String description;
	public String brand;
	public String model;
	public String licenseplate;

}
