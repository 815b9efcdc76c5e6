/*
 * Wraps a customer's details; getDetails returns a new empty object instead of null and does not
 * store it.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Customer implements Serializable {

	private static final long serialVersionUID = -1051154394577537268L;
	public CustomerDetails details;

	public CustomerDetails getDetails() {
		return details != null ? details : new CustomerDetails();
	}

}
