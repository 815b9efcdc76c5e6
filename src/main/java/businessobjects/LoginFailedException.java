/*
 * Checked exception type with no fields beyond what Exception provides.
 */
package businessobjects;

public class LoginFailedException extends Exception {
	private static final long serialVersionUID = 251817559871497576L;
}
