/*
 * A coded reason whose three optional flags describe reallocation and whether to keep the current
 * resource.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Reason extends CodeType implements Serializable {
	private static final long serialVersionUID = -5196783558312268253L;
	public Boolean reallocate;
	public Boolean reallocatebymas;
	public Boolean keepcurrentresource; 
}
