package businessobjects.MAS;

// error response from MAS
public class MASErrorType {
    /**
     * Plain holder with no behaviour. Every field starts as null.
     */
    public String method;
    public String request;
    public String reason;
    public String error;
}
