package businessobjects.MDS;

import java.io.Serializable;

/**
 * The person who manages a warehouse.
 */
public class WarehouseManager implements Serializable {
    private static final long serialVersionUID = 4187346530920751726L;
    public String firstname;
    public String lastname;
}
