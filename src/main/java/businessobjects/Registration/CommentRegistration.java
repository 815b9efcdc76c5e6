/*
 * Comment registration bound to a registration id that is passed straight to the base constructor,
 * synced under the "comments" path.
 */
package businessobjects.Registration;

import java.util.UUID;

public class CommentRegistration extends BaseCodeRegistration {
    //region public
    private static final long serialVersionUID = -5907892114208088046L;

    public static String getSyncPath() {
        return "comments";
    }

    public CommentRegistration(UUID registrationId) {
        super(registrationId);
    }
    //endregion
}
