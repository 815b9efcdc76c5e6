/*
 * Plain holder of two public strings, a title and a message.
 */
package businessobjects;

public class MasonError {
	public String title;
	public String message;
}
