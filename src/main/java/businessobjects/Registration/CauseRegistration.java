/*
 * Stores a cause registration's installation reference as a nested object under the "installation"
 * key of a JSON document held in freecontent. getInstallationExternalCode reads the external code
 * back from that object. setInstallation writes the installation's code, description and parent
 * into it, or removes it. The FreeContent is created only when there is something to store, and it
 * is dropped again once removal leaves the document empty.
 */
package businessobjects.Registration;

import businessobjects.MAS.FreeContent;
import businessobjects.MAS.Installation;
import businessobjects.ObjectUtils;

import org.json.JSONObject;

public class CauseRegistration extends BaseCodeRegistration {

    private static final String INSTALLATION = "installation";
    private static final String EXTERNALCODE = "externalcode";
    private static final String DESCRIPTION = "description";
    private static final String PARENT = "parent";

    //region public
    private static final long serialVersionUID = -839139127773610109L;

    public static String getSyncPath() {
        return "cause";
    }

    public FreeContent freecontent;

    /**
     * Returns null when there is no FreeContent, no document or no installation object. If the
     * object exists without an external code, optString gives an empty string instead.
     */
    public String getInstallationExternalCode() {
        if (freecontent != null && freecontent.getDocument() != null) {
            JSONObject installationJson =
                    freecontent.getDocument().optJSONObject(INSTALLATION);
            if (installationJson != null)
                return installationJson.optString(EXTERNALCODE);
        }
        return null;
    }

    public void setInstallation(Installation installation) {
        JSONObject jsonDocument = (freecontent != null && freecontent.getDocument() != null) ? freecontent.getDocument() : null;
        JSONObject installationJson =
                (jsonDocument != null) ? jsonDocument.optJSONObject(INSTALLATION) : null;
        if (installation != null) {
            // Each helper call's result is reassigned, so installationJson may start as null and
            // is replaced by whatever the helper returns.
            installationJson = ObjectUtils.setJsonValue(EXTERNALCODE, installationJson, installation.externalcode);
            // Description and parent are written only when non-null, so existing values in the
            // stored object are left as they were when the new installation lacks them.
            if (installation.description != null) {
                installationJson = ObjectUtils.setJsonValue(DESCRIPTION, installationJson, installation.description);
            }
            if (installation.parent != null) {
                installationJson = ObjectUtils.setJsonValue(PARENT, installationJson, installation.parent);
            }
            jsonDocument = ObjectUtils.setJsonValue(INSTALLATION, jsonDocument, installationJson);
            // The FreeContent is created only after the helper has produced a document, so an
            // installation that yields no document leaves freecontent unchanged.
            if (jsonDocument != null) {
                if (freecontent == null)
                    freecontent = new FreeContent();
                freecontent.setDocument(jsonDocument);
            }
        } else if (freecontent != null && freecontent.getDocument() != null) {
            // Passing null removes the installation entry. If that was the last key, freecontent
            // is set to null so that an empty document is not kept.
            freecontent.getDocument().remove(INSTALLATION);
            if (freecontent.getDocument().length() == 0)
                freecontent = null;
        }
    }
    //endregion
}
