/*
 * Holds a contract's external code and sub-code, with its description and comments.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Contract implements Serializable {
	private static final long serialVersionUID = -2642574567760373047L;
	
	public String externalcode;
	public String externalsubcode;
	public String description;
	public String comments;	

}
