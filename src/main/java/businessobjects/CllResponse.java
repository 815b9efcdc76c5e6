/*
 * A Marlin response whose message falls back to "Unknown error" when none is set.
 */
package businessobjects;

import businessobjects.Marlin.MarlinResponse;

public class CllResponse extends MarlinResponse {
    public String message;
    public Boolean success;

    @Override
    public String getMessage() {
        if(message != null)
            return message;
        else
            return "Unknown error";
    }
}
