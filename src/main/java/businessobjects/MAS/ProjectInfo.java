/*
 * Project-level info: the shared description, reference, dates and duration, plus an external
 * project number.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class ProjectInfo extends ProjectInfoBase implements Serializable {
	private static final long serialVersionUID = 6931367964695880640L;		
	public String externalprojectnumber;
}
