/*
 * Holds at most one Tile per tile kind in public fields, each left null when that tile is not
 * configured. addTile builds a display list from them: a tile is appended only if it exists and is
 * active, and its name is first overwritten with the key given. Because the list follows the order
 * of the addTile calls, the caller's call sequence sets the order of the tiles.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.List;

public class Tiles implements Serializable {

    private static final long serialVersionUID = -1735358738401659059L;
    /**
     * Each field may be null. addTile skips null fields, so callers can pass them without
     * checking.
     */
    public Tile actions;
    public Tile activity;
    public Tile activityoverview;
    public Tile aldi;
    public Tile approval;
    public Tile cause;
    public Tile comment;
    public Tile correction;
    public Tile costschargedto;
    public Tile customer;
    public Tile customeredit;
    public Tile deliveries;
    public Tile dispatch;
    public Tile documents;
    public Tile finish;
    public Tile forms;
    public Tile freetask;
    public Tile history;
    public Tile hours;
    public Tile houroverview;
    public Tile hourregistrationoverview;
    public Tile installations;
    public Tile ledo;
    public Tile logistics;
    public Tile maintenanceschedule;
    public Tile material;
    public Tile navigation;
    public Tile orders;
    public Tile photos;
    public Tile planned;
    public Tile proheat;
    public Tile projects;
    public Tile reallocate;
    public Tile reception;
    public Tile report;
    public Tile returns;
    public Tile signature;
    public Tile sla;
    public Tile solution;
    public Tile task;
    public Tile taskcopy;
    public Tile timesheet;
    public Tile transactions;
    public Tile transfer;
    public Tile url;

    /**
     * Setting the name before adding makes getTitle translate the given key rather than whatever
     * name the tile carried. There is no duplicate check: calling addTile twice with the same tile
     * adds it twice.
     */
    protected void addTile(List<Tile> list, Tile tile, String name)
    {
        if (tile != null && tile.isActive()) {
                tile.setName(name);
                list.add(tile);
        }
    }
}
