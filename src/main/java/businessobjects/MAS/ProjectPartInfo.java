/*
 * Part-level info: the shared description, reference, dates and duration, plus an external part
 * number.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class ProjectPartInfo extends ProjectInfoBase implements Serializable {
	private static final long serialVersionUID = 5046134982702256425L;		
	public String externalpartnumber;
}
