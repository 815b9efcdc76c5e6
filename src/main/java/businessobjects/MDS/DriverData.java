/*
 * Payload of the drivers custom-data record: a list of driver strings serialized inside it.
 */
package businessobjects.MDS;

import java.io.Serializable;
import java.util.List;

public class DriverData  implements Serializable {

	private static final long serialVersionUID = 1364512653329170663L;
	public List<String> drivers;
}
