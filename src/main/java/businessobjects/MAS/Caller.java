/*
 * Holds when someone called, their name, contact and info, and the intaker.
 */
package businessobjects.MAS;

import java.io.Serializable;
import java.util.Date;

public class Caller implements Serializable {
	private static final long serialVersionUID = 739124279500641542L;

	public Date timestamp;
	public String name;
	public String contact;
	public String info;
	public String intaker;
	 
}
