package businessobjects.MDS.Settings;

import java.io.Serializable;

/**
 * Common part of the configurable screen parts (Block, Tile, Tab, Disclosure): a name, a position
 * and an active flag. Lists of these sort by ascending position.
 */
public class BlockBase implements Serializable, Comparable<BlockBase> {
    private static final long serialVersionUID = -3324541867193263458L;

    protected String name;
    protected int position;
    private Boolean active;

    public BlockBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        // A missing flag reads as inactive, as in FinishFragment.
        return active != null ? active : false;
    }

    @Override
    public int compareTo(BlockBase other) {
        // Equal positions compare as 0, so a stable sort keeps their insertion order.
        return Integer.compare(position, other.position);
    }
}
