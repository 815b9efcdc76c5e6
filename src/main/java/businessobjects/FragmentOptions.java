/*
 * Serializable pair of an action string and any data object; serializing it fails if mData is not
 * serializable.
 */
package businessobjects;

import java.io.Serializable;

public class FragmentOptions implements Serializable {

	private static final long serialVersionUID = -7791381238094613765L;

	public String mAction;
	public Object mData;

	public FragmentOptions(String action, Object data) {
		mAction = action;
		mData = data;
	}
}
