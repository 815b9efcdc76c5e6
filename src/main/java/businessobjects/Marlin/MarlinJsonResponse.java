/*
 * A MarlinResponse that carries its data as one raw string instead of typed objects.
 */
package businessobjects.Marlin;

public class MarlinJsonResponse extends MarlinResponse {

    public String data;
}
