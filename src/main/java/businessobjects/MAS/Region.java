/*
 * A region identified by an external code and a name, with getters and setters that read and write
 * the public fields directly.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Region implements Serializable {
	private static final long serialVersionUID = 1880170655667918626L;
	public String externalcode;
	public String name;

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
}
