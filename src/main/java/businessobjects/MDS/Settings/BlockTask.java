/*
 * Task block with an optional, nullable switch for showing the task id.
 */
package businessobjects.MDS.Settings;

public class BlockTask extends Block {
    private static final long serialVersionUID = -4138933675295516741L;

    public Boolean showtaskid;

    public BlockTask(String pName) {
        super(pName);
    }
}
