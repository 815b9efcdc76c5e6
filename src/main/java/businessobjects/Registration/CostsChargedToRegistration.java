/*
 * Code registration whose only own behaviour is returning the sync path "costschargedto".
 */
package businessobjects.Registration;

public class CostsChargedToRegistration extends BaseCodeRegistration {
    //region public
    private static final long serialVersionUID = -7119361851708910925L;

    public static String getSyncPath() {
        return "costschargedto";
    }
    //endregion
}
