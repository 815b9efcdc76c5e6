/*
 * Holds a customer string with a timestamp; the element type of CustomerHistory's last-cleaning
 * list.
 */
package businessobjects.DAS;

import java.io.Serializable;
import java.util.Date;

public class CustomerLastCleaningDate implements Serializable {
    private static final long serialVersionUID = 5489151327748012818L;

    public Date timestamp;
    public String customer;
}
