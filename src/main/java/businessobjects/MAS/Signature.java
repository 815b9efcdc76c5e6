/*
 * Carries a signature: the signer's name, the image data and its content type.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Signature implements Serializable {
	private static final long serialVersionUID = -825658409956136119L;
	
	public String name;
    public String image;
    public String contenttype;
}
