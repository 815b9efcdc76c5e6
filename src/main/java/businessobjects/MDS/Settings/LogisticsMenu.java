/*
 * Builds the sorted tile list for the logistics screen by passing five inherited tile fields, each
 * with its name, to addTile.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class LogisticsMenu extends Tiles implements Serializable{

    private static final long serialVersionUID = -6937983241416254648L;

    public ArrayList<Tile> getTileList(){
        ArrayList<Tile> tiles = new ArrayList<>();

        addTile(tiles, dispatch, "dispatch");
        addTile(tiles, reception, "reception");
        addTile(tiles, transfer, "transfer");
        addTile(tiles, correction, "correction");
        addTile(tiles, transactions, "transactions");

        // If no tile was added, all five logistics tiles are shown by default.
        if (tiles.isEmpty()){
            tiles.add(new Tile("dispatch"));
            tiles.add(new Tile("reception"));
            tiles.add(new Tile("transfer"));
            tiles.add(new Tile("correction"));
            tiles.add(new Tile("transactions"));
        }

        // Sorting uses Tile's own ordering and runs after the fallback, so the default tiles are
        // ordered as well.
        Collections.sort(tiles);

        return tiles;
    }


}
