/*
 * Describes one configurable layout block: a name kept in BlockBase, an optional left or right
 * column, and optional custom-layout data. The string constants are the block names used when
 * blocks are created, for example by CustomerDetailBlocks. A custom layout is tied to a DMS
 * document found by customlayoutexternalcode under a setting name made from the block name plus
 * "layout". The optional LayoutCondition decides whether that layout applies to a given task.
 */
package businessobjects.MDS.Settings;

import android.content.Context;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Task;

import com.google.gson.JsonObject;

import java.util.List;

public class Block extends BlockBase {
    private static final long serialVersionUID = -1708450240832513246L;
    /**
     * Block name constants; getLayoutSettingName appends "layout" to the block's name, so a block
     * named "forms" gets "formslayout".
     */
    public static final String BLOCK_FORMS = "forms";
    public static final String BLOCK_COMMENTS = "comments";
    public static final String BLOCK_HISTORYCOMMENTS = "historycomments";
    public static final String BLOCK_SOLUTIONS = "solutions";
    public static final String BLOCK_PLANNEDMATERIAL = "plannedmaterials";

    public static final String BLOCK_STATUS = "status";
    public static final String BLOCK_CAUSE = "cause";
    public static final String BLOCK_ALLOCATION = "allocation";
    public static final String BLOCK_REALLOCATE = "reallocate";

    public static final String BLOCK_CUSTOMER = "customer";
    public static final String BLOCK_NAME = "name";
    public static final String BLOCK_ADDRESS = "address";
    public static final String BLOCK_CONTACT = "contact";
    public static final String BLOCK_TASK = "task";
    public static final String BLOCK_TASKCOPY = "taskcopy";
    public static final String BLOCK_HOURS = "hours";
    public static final String BLOCK_MATERIALS = "materials";
    public static final String BLOCK_COMPANY = "company";
    public static final String BLOCK_CONTRACT = "contract";
    public static final String BLOCK_DESCRIPTION = "description";
    public static final String BLOCK_DEBTOR = "debtor";
    public static final String BLOCK_TOTAL = "totalprice";
    public static final String BLOCK_COSTS = "costschargedto";
    public static final String BLOCK_ACTIONS = "actions";

    public static final String BLOCK_INSTALLATIONS = "installations";

    public static final String BLOCK_REFERENCE = "reference";
    public static final String BLOCK_COMMENT = "comment";
    public static final String BLOCK_REGION = "region";
    public static final String BLOCK_COMPLEX = "complex";
    public static final String BLOCK_CONTACTPERSON = "contactperson";
    public static final String BLOCK_IMAGES = "images";
    public static final String BLOCK_EXTRA = "extra";
    public static final String BLOCK_PROJECT = "project";
    public static final String BLOCK_LEDOS = "ledos";
    public static final String BLOCK_CALL = "call";
    public static final String BLOCK_INVOICE = "invoice";
    public static final String BLOCK_CALLINFO = "callinfo";
    public static final String BLOCK_SLA = "sla";

    /**
     * Column values; getColumn falls back to LEFT when no column was set.
     */
    public static final String LEFT="left";
    public static final String RIGHT="right";

    /**
     * Optional; when null the custom layout counts as met for every task.
     */
    private LayoutCondition customlayoutcondition;
    public String customlayoutexternalcode;
    public JsonObject customlayoutextradata;
    private String column;
    public List<LabelValue> labelvalues;

    public Block(String pName, String pColumn) {
        super(pName);
        column=pColumn;
    }

    /**
     * Leaves column null, so getColumn reports LEFT.
     */
    public Block(String pName) {
        super(pName);
    }

    /**
     * Declared as Object but always returns a String: the stored column, or LEFT when it is unset.
     */
    public Object getColumn() {
        return column != null ? column : LEFT;
    }

    /**
     * For a block named "hours" this gives "hourslayout", the setting name used to look up the
     * custom layout document.
     */
    public String getLayoutSettingName(){
        return name + "layout";
    }

    /**
     * Looks up the document by this block's external code under its layout setting name. A missing
     * match or a null code gives whatever DmsDocument.getDocumentByExternalCode returns in that
     * case.
     */
    public DmsDocument getCustomLayoutExternalCodeDoc() {
        return DmsDocument.getDocumentByExternalCode(customlayoutexternalcode, getLayoutSettingName());
    }

    /**
     * Without a condition the result is true for any task; otherwise the LayoutCondition decides.
     */
    public boolean meetsCustomLayoutCondition(Task task){
        return (customlayoutcondition != null ? customlayoutcondition.meetsCondition(task) : true);
    }

    /**
     * Delegates to the given document and passes this block's customlayoutexternalcode, so
     * docInApp must not be null. The setting name comes from the caller, not from
     * getLayoutSettingName.
     */
    public void deleteExternalCodeDoc(Context context, DmsDocument docInApp, String pSettingName, boolean pForceDelete) {
        docInApp.deleteSettingDocument(context,customlayoutexternalcode,pSettingName,pForceDelete);
    }
}
