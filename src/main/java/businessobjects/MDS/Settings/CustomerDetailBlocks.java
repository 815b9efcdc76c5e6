/*
 * Collects the configured customer detail blocks into a sorted list, and falls back to a fixed
 * default set when none is active.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerDetailBlocks implements Serializable {
    private static final long serialVersionUID = 7520386001721791032L;

    public Block name;
    public Block address;
    public Block invoice;
    public Block contact;
    public Block debtor;
    public Block contract;
    public Block contactperson;

    /**
     * Keeps only blocks that are non-null and active, each renamed to its constant. If none
     * qualifies, it builds all seven defaults, placing contactperson in the right column and the
     * others in the default left column. The list is then sorted by Block's natural ordering.
     */
    public ArrayList<Block> getBlockList() {
        ArrayList<Block> blocks = new ArrayList<>();
        addBlock(blocks, name, Block.BLOCK_NAME);
        addBlock(blocks, address, Block.BLOCK_ADDRESS);
        addBlock(blocks, invoice, Block.BLOCK_INVOICE);
        addBlock(blocks, contact, Block.BLOCK_CONTACT);
        addBlock(blocks, debtor, Block.BLOCK_DEBTOR);
        addBlock(blocks, contract, Block.BLOCK_CONTRACT);
        addBlock(blocks, contactperson, Block.BLOCK_CONTACTPERSON);

        if (blocks.isEmpty()){
            blocks.add(new Block(Block.BLOCK_NAME));
            blocks.add(new Block(Block.BLOCK_ADDRESS));
            blocks.add(new Block(Block.BLOCK_INVOICE));
            blocks.add(new Block(Block.BLOCK_CONTACT));
            blocks.add(new Block(Block.BLOCK_DEBTOR));
            blocks.add(new Block(Block.BLOCK_CONTRACT));
            blocks.add(new Block(Block.BLOCK_CONTACTPERSON,Block.RIGHT));
        }

        Collections.sort(blocks);

        return blocks;
    }

    /**
     * Renames the passed block object in place, so the field held by this class is changed, not a
     * copy.
     */
    protected void addBlock(List<Block> pBlocks, Block pBlock, String pSetName){
        if (pBlock != null && pBlock.isActive()){
            pBlock.setName(pSetName); //the name of the block is currently not set
            pBlocks.add(pBlock);
        }
    }
}
