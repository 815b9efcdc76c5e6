/*
 * Collects the active task-detail blocks into a sorted list, giving each block the id string used
 * in getBlockList as its name. Only the task block is a BlockTask; the rest are plain Block. When
 * no block is active, eight new default blocks are used instead. The list is then sorted by
 * Block's natural ordering.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskDetailBlocks implements Serializable {

	private static final long serialVersionUID = 4364709813619046257L;

	public Block company;
	public Block customer;
	public BlockTask task;

	public Block callinfo;
	public Block allocation;

	public Block ledos;
	public Block call;

	public Block project;
	public Block plannedmaterials;

	public Block complex;
	public Block description;

	public Block address;
	public Block region;

	public Block contact;
	public Block contactperson;

	public Block cause;
	public Block comment;
	public Block reference;

	public Block costschargedto;
	public Block sla;
	public Block invoice;
	public Block extra;

	public ArrayList<Block> getBlockList() {
		ArrayList<Block> blockList = new ArrayList<Block>();
		addBlock(blockList, task, "task");
		addBlock(blockList, project, "project");
		addBlock(blockList, call, "call");
		addBlock(blockList, description, "description");
		addBlock(blockList, address, "address");
		addBlock(blockList, contact, "contact");
		addBlock(blockList, allocation, "allocation");
		addBlock(blockList, comment, "comment");
		addBlock(blockList, contactperson, "contactperson");
		addBlock(blockList, region, "region");
		addBlock(blockList, ledos, "ledos");
		addBlock(blockList, cause, "cause");
		addBlock(blockList, costschargedto, "costschargedto");
		addBlock(blockList, extra, "extra");
		addBlock(blockList, sla, "sla");
		addBlock(blockList, invoice, "invoice");
		addBlock(blockList, reference, "reference");
		addBlock(blockList, complex, "complex");
		addBlock(blockList, plannedmaterials, "plannedmaterials");
		addBlock(blockList, customer, "customer");
		addBlock(blockList, callinfo, "callinfo");
		addBlock(blockList, company, "company");

		// The fallback creates new objects rather than using the fields. With every field null or
		// inactive, the list holds task, project, call, description, address, contact, allocation
		// and comment.
		if (blockList.isEmpty()) {
            blockList.add(new BlockTask("task"));
            blockList.add(new Block("project"));
            blockList.add(new Block("call"));
            blockList.add(new Block("description"));
            blockList.add(new Block("address"));
            blockList.add(new Block("contact"));
            blockList.add(new Block("allocation"));
            blockList.add(new Block("comment"));
		}
		
        // The sort is stable, so the call order above only separates blocks that compare equal.
        Collections.sort(blockList);
		return blockList;
	}

    /**
     * Skips null and inactive blocks. The block added is the field object itself, and setName
     * overwrites its name with id on every call.
     */
    protected void addBlock(List<Block> list, Block block, String id) {
        if (block != null && block.isActive()) {
            block.setName(id);
            list.add(block);
        }
    }
}
