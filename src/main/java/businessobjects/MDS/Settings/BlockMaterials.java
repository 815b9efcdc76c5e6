/*
 * Materials block with optional total and price switches.
 */
package businessobjects.MDS.Settings;

import com.mivalin.nemofive.NemoApplication;

public class BlockMaterials extends Block {
    private static final long serialVersionUID = -5536869599847196001L;

    Boolean total;
    Boolean price;

    public BlockMaterials(String pName) {
        super(pName);
    }
    public BlockMaterials(String pName, String pColumn) {
        super(pName,pColumn);
    }

    /**
     * An unset total means disabled.
     */
    public boolean getMaterialTotalEnabled() {
        return total != null && total;
    }

    /**
     * An unset price defers to the global overview material-price setting.
     */
    public boolean overviewMaterialPriceEnabled() {
        return (price == null ? NemoApplication.getSettings().overviewMaterialPriceEnabled() : price);
    }
}
