/*
 * Forms block that also carries the external code of a total-overview document and resolves that
 * code from the local database.
 */
package businessobjects.MDS.Settings;

import businessobjects.DMS.DmsDocument;
import businessobjects.Exclude;

import com.mivalin.nemofive.NemoApplication;

public class BlockForms extends Block {
    private static final long serialVersionUID = -5536869599847196001L;
    @Exclude public static final String FORMTOTALOVERVIEW = "formtotaloverview";
    public String totalexternalcode;

    public BlockForms(String pName) {
        super(pName);
    }
    public BlockForms(String pName, String pColumn) {
        super(pName, pColumn);
    }

    /**
     * Returns the stored document when one is found. If none is found but a non-empty code is set,
     * it saves a new DmsDocument for that code under FORMTOTALOVERVIEW, marks it dirty, and
     * returns null on that call.
     */
    public DmsDocument getTotalExternalcodeDoc() {
        DmsDocument docInApp = NemoApplication.dbHelper.getDocumentByExternalCode(totalexternalcode, FORMTOTALOVERVIEW);
        if (docInApp == null && totalexternalcode != null && ! totalexternalcode.isEmpty()) {
            docInApp = new DmsDocument(totalexternalcode, FORMTOTALOVERVIEW);
            docInApp.setDirty(true);

            NemoApplication.dbHelper.replaceObject(docInApp);

            return null;
        }

        return docInApp;
    }
}
