/*
 * Holds only an external code reference, plus its accessors and the MDS sync collection system.
 */
package businessobjects.MDS;

import businessobjects.Utils;

import java.io.Serializable;

public class InstallationCode implements Serializable {
	private static final long serialVersionUID = -5954194181183191317L;

	public String externalcode;

	public String getExternalcode() {
		return externalcode;
	}

	public void setExternalcode(String externalcode) {
		this.externalcode = externalcode;
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}
}
