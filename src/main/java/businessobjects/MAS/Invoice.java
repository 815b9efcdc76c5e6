/*
 * Wraps an invoice address; getAddress never returns null, handing out a new empty Address without
 * storing it when none is set.
 */
package businessobjects.MAS;

import java.io.Serializable;

public class Invoice implements Serializable {

    private static final long serialVersionUID = -1477866727559379177L;

    public Address address;

    public Address getAddress() {

        if(address == null) {
            return new Address();
        }

        return address;

    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
