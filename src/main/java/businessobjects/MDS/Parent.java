/*
 * Holds only an external code, which toString returns unchanged, even when it is null.
 */
package businessobjects.MDS;

import java.io.Serializable;

public class Parent implements Serializable {
	private static final long serialVersionUID = -669692350734316869L;
	public String externalcode;
	public Parent() {
		super();
	}
	@Override
	public String toString() {
		return externalcode;
	}
	
}
