/*
 * Flags that control where a warehouse choice is offered and whether it must be made.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class ChooseWarehouse implements Serializable {
    private static final long serialVersionUID = -4985185416293530759L;

    public Boolean starttask;
    public Boolean menu;
    public Boolean material;
    public Boolean mandatory;

    /**
     * Only material takes the argument; the other flags start false.
     */
    public ChooseWarehouse(boolean pMaterial) {
        starttask = false;
        menu = false;
        material = pMaterial;
        mandatory = false;
    }

    /**
     * Null flags count as false.
     */
    public boolean enabled(){
        return (starttask != null && starttask) ||
               (menu != null && menu) ||
               (material != null && material);
    }

    /**
     * The mandatory flag only counts when at least one place enables the choice; otherwise the
     * result is false whatever mandatory holds.
     */
    public boolean mandatory(){
        if (enabled()){
            return mandatory != null && mandatory;
        }

        return false;
    }
}
