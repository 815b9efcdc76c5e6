/*
 * Builds the sorted tile list for the main menu by passing eighteen inherited tile fields, each
 * with its tile name, to addTile.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class MainMenu extends Tiles implements Serializable{

    private static final long serialVersionUID = -4145086914902591719L;

    public ArrayList<Tile> getTileList(){
        ArrayList<Tile> tiles = new ArrayList<>();

        addTile(tiles, task, "task");
        addTile(tiles, activity, "activity");
        addTile(tiles, logistics, "logistics");
        addTile(tiles, navigation, "navigation");
        addTile(tiles, orders, "orders");
        // The field freetask is paired with the name free_task, unlike the other entries, whose
        // names match their fields.
        addTile(tiles, freetask, "free_task");
        addTile(tiles, activityoverview, "activityoverview");
        addTile(tiles, signature, "signature");
        addTile(tiles, forms, "forms");
        addTile(tiles, timesheet, "timesheet");
        addTile(tiles, approval, "approval");
        addTile(tiles, houroverview, "houroverview");
        addTile(tiles, hourregistrationoverview, "hourregistrationoverview");
        addTile(tiles, customeredit, "customeredit");
        addTile(tiles, planned, "planned");
        addTile(tiles, url, "url");
        addTile(tiles, report, "report");
        addTile(tiles, maintenanceschedule, "maintenanceschedule");

        // If no tile was added, only task, activity and navigation appear by default.
        if (tiles.isEmpty()){
            tiles.add(new Tile("task"));
            tiles.add(new Tile("activity"));
            tiles.add(new Tile("navigation"));
        }

        // Sorting by Tile's own ordering applies to both the configured list and the default list.
        Collections.sort(tiles);

        return tiles;
    }
}
