/*
 * Reply carrying one task in data, with the base reply's message choice.
 */
package businessobjects.Marlin;

public class MarlinTaskResponse extends MarlinResponse {
	public MarlinTask data;
}
