/*
 * Wrapper holding one nested MasonError in the public field error.
 */
package businessobjects;

public class MasonRequestError {
	public MasonError error;
}
