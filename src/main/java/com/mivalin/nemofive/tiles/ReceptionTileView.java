/*
 * Goods reception tile. A click picks a warehouse from the "warehouse" preference or from the
 * stored own warehouse. It opens pending orders for that warehouse directly, or a warehouse
 * chooser for "Reception" when no warehouse is found or the settings require choosing one.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.OwnWarehouse;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Warehouse;
import businessobjects.Preferences;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.PendingOrderFragment;
import com.mivalin.nemofive.fragments.WarehouseFragment;

public class ReceptionTileView extends TileView {
    public ReceptionTileView(Context context, Tile tile) {
        super(context, tile);
        inflater.inflate(R.layout.tile_reception, mContentView, true);
    }

    /**
     * onClick is annotated as overriding TileView, since this class does not declare
     * View.OnClickListener itself.
     */
    @Override
    public void onClick(View v) {
        OwnWarehouse ownWarehouse;
        // A stored warehouse id in the preferences wins; a null default means that no preference
        // is set.
        String warehouseid = Preferences.getString("warehouse", null);
        if( warehouseid!= null ){ //check the preferences
            ownWarehouse = new OwnWarehouse(warehouseid);
        }
        else     // if no id in preferences fall back to the own warehouse
            ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();

        // The warehouse is resolved through its external code. If the own warehouse or the lookup
        // is null, the chooser path below is taken.
        Warehouse warehouse = ownWarehouse != null ? NemoApplication.dbHelper.getWarehouseByExternalCode(ownWarehouse.getExternalwarehouseid()) : null;
        // Pending orders open directly only when a warehouse was found and
        // logisticsChooseWarehouse is false; every other case shows WarehouseFragment with
        // "Reception".
        if(warehouse!=null && !NemoApplication.getSettings().logisticsChooseWarehouse())
            ((MainActivity)getContext()).showFragment(PendingOrderFragment.newInstance(warehouse.getId()));
        else
            ((MainActivity)getContext()).showFragment(WarehouseFragment.newInstance("Reception"));
    }
}
