/*
 * Package-private holder of two boxed numbers, interval and retries, both null until set.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

class SyncSettings implements Serializable {

	private static final long serialVersionUID = 7905774606487444627L;
	
	Integer interval;
	Integer retries;
}
