/*
 * Builds a Ledo location part by copying externalcode, name and description from a Room; a null
 * room throws NullPointerException.
 */
package businessobjects.MAS;

import businessobjects.MDS.Room;

import java.io.Serializable;

public class LedoLocation extends LedoBase implements Serializable {

    private static final long serialVersionUID = 1317124633596140556L;

    public LedoLocation(Room room) {
        this.externalcode = room.externalcode;
        this.name = room.name;
        this.description = room.description;
    }

}
