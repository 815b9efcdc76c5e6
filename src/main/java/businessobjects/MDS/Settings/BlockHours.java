/*
 * Hours block with switches for showing totals and prices, and an optional set of activities to
 * leave out.
 */
package businessobjects.MDS.Settings;

import businessobjects.MDS.ExcludeActivities;

import com.mivalin.nemofive.NemoApplication;

public class BlockHours extends Block {
    private static final long serialVersionUID = -5536869599847196001L;

    Boolean total;
    Boolean price;
    private ExcludeActivities excludeactivities;

    public BlockHours(String pName, String pColumn) {
        super(pName,pColumn);
    }
    public BlockHours(String pName) {
        super(pName);
    }

    /**
     * An unset total falls back to the global overview hour-total setting; an explicit value
     * always wins.
     */
    public boolean getHourTotalEnabled() {
        return (total == null ? NemoApplication.getSettings().overviewHourTotalEnabled() : total);
    }

    /**
     * An unset price counts as disabled, unlike the total, which defers to the global settings.
     */
    public boolean getPriceEnabled() {
        return (price != null ? price : false);
    }

    public boolean isActivityIncluded(String pName){
        if (pName == null)
            return false;

        // no exclusions configured: every activity is included
        if (excludeactivities == null)
            return true;

        // Names must match exactly in lower case. Any other name, including a capitalised
        // "Labour", is treated as included.
        switch (pName){
            case "administration":
                return !excludeactivities.administration;
            case "labour":
                return !excludeactivities.labour;
            case "travel":
                return !excludeactivities.travel;
            case "fetchmaterial":
                return !excludeactivities.fetchmaterial;
        }
        return true;
    }
}
