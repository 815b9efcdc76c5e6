/*
 * Builds the ordered list of overview blocks to show and prepares their layout documents.
 * getBlockList collects the active, non-null block fields, names each after its field, supplies a
 * default set when none qualify and sorts them by the blocks' natural ordering.
 * addDmsDocumentsToSync walks that list, clears any stored document for a block's custom layout
 * and then asks the block for its layout document. safeToDeleteFile rebuilds the same list to tell
 * whether an external code is still in use. Each call rebuilds the list, so changes to the fields
 * show up at once.
 */
package businessobjects.MDS.Settings;

import android.content.Context;

import businessobjects.DMS.DmsDocument;

import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FinishOverviewBlocks implements Serializable {
    private static final long serialVersionUID = 7520386001721791032L;

    public Block task;
    public Block taskcopy;
    public Block reallocate;
    public Block address;
    public Block invoice;
    public Block description;
    public Block status;
    public Block solutions;
    public Block comments;
    public Block actions;
    public Block ledos;
    public Block cause;
    public Block costschargedto;
    public Block historycomments;
    public Block totalprice;
    public Block images;
    /**
     * hours, materials and forms use subclasses, and addDmsDocumentsToSync relies on the block
     * named forms being a BlockForms.
     */
    public BlockHours hours;
    public BlockMaterials materials;
    public BlockForms forms;
    public Block installations;

    public FinishOverviewBlocks()
    {
    }

    public ArrayList<Block> getBlockList()
    {
        ArrayList<Block> blockList = new ArrayList<>();
        addBlock(blockList, this.task, "task");
        addBlock(blockList, this.taskcopy, "taskcopy");
        addBlock(blockList, this.reallocate, "reallocate");
        addBlock(blockList, this.address, "address");
        addBlock(blockList, this.invoice, "invoice");
        addBlock(blockList, this.description, "description");
        addBlock(blockList, this.status, "status");
        addBlock(blockList, this.installations, "installations");


        addBlock(blockList, this.materials, "materials");
        addBlock(blockList, this.hours, "hours");
        addBlock(blockList, this.solutions, "solutions");
        addBlock(blockList, this.comments, "comments");
        addBlock(blockList, this.images, "images");
        addBlock(blockList, this.actions, "actions");
        addBlock(blockList, this.forms, "forms");
        addBlock(blockList, this.ledos, "ledos");
        addBlock(blockList, this.cause, "cause");
        addBlock(blockList, this.costschargedto, "costschargedto");
        addBlock(blockList, this.totalprice, "totalprice");
        addBlock(blockList, this.historycomments, "historycomments");

        // This branch runs when every field is null or inactive. The defaults use the matching
        // subclasses for materials, hours and forms, so the cast on forms still holds.
        if(blockList.isEmpty()) {
            blockList.add(new Block("task"));
            blockList.add(new Block("taskcopy"));
            blockList.add(new Block("reallocate"));
            blockList.add(new Block("address"));
            blockList.add(new Block("invoice"));
            blockList.add(new Block("description"));
            blockList.add(new Block("status"));
            blockList.add(new Block("installations"));
            blockList.add(new BlockMaterials("materials"));
            blockList.add(new BlockHours("hours"));
            blockList.add(new Block("solutions"));
            blockList.add(new Block("comments"));
            blockList.add(new Block("images"));
            blockList.add(new Block("actions"));
            blockList.add(new BlockForms("forms"));
            blockList.add(new Block("ledos"));
            blockList.add(new Block("cause"));
            blockList.add(new Block("costschargedto"));
            blockList.add(new Block("historycomments"));
        }

        Collections.sort(blockList);
        return blockList;
    }

    /**
     * A missing or inactive block is left out. Names come from itemName rather than from the
     * block, so lookups by name such as forms match the field.
     */
    protected void addBlock(List<Block> blockList, Block block, String itemName)
    {
        if(block != null && block.isActive()){
            block.setName(itemName);
            blockList.add(block);
        }
    }

    public void addDmsDocumentsToSync(Context context) {

        ArrayList<Block> blockList = getBlockList();
        if(blockList != null) {
            for (Block block : blockList) {
                // The stored document found by the layout setting name is removed before the block
                // fetches its current layout. safeToDeleteFile's answer is passed as the last
                // argument.
                if(block.customlayoutexternalcode != null && !block.customlayoutexternalcode.isEmpty()){
                    DmsDocument dmsDocument = NemoApplication.dbHelper.getDocumentBySettingName(block.getLayoutSettingName());
                    if(dmsDocument != null) {
                        block.deleteExternalCodeDoc(context, dmsDocument, block.getLayoutSettingName(), safeToDeleteFile(dmsDocument.externalcode));
                    }
                    block.getCustomLayoutExternalCodeDoc();
                }
                // The cast is sound because getBlockList only names this.forms or a new BlockForms
                // as forms. The total overview follows the same delete-then-fetch order under the
                // fixed setting name formtotaloverview.
                if(block.getName().equals("forms")){
                    BlockForms blockForms = (BlockForms)block;
                    if(blockForms.totalexternalcode != null && !blockForms.totalexternalcode.isEmpty()){
                        DmsDocument dmsDocument = NemoApplication.dbHelper.getDocumentBySettingName("formtotaloverview");
                        if(dmsDocument != null) {
                            block.deleteExternalCodeDoc(context, dmsDocument, "formtotaloverview", safeToDeleteFile(dmsDocument.externalcode));
                        }
                        blockForms.getTotalExternalcodeDoc();
                    }
                }
            }
        }
    }
    /**
     * Returns false when any active block's customlayoutexternalcode equals externalcode, for
     * example a stored code A still used by the images block. externalcode must not be null,
     * because equals is called on it.
     */
    public boolean safeToDeleteFile(String externalcode){
        ArrayList<Block> blockList = getBlockList();
        if(blockList != null) {
            for (Block block : blockList) {
                if(externalcode.equals(block.customlayoutexternalcode)){
                    return false;
                }
            }
        }
        return true;
    }
}
