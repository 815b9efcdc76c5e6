/*
 * A tile that opens the transactions of the user's own warehouse, or the warehouse picker when
 * that warehouse can't be resolved or the settings require choosing one. A warehouse reference
 * stored in preferences under "warehouse" takes precedence over the own warehouse read from the
 * database, and in both cases its external warehouse id is then looked up as a warehouse record.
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
import com.mivalin.nemofive.fragments.TransactionsFragment;
import com.mivalin.nemofive.fragments.WarehouseFragment;

public class TransactionTileView extends TileView {

	public TransactionTileView(Context context, Tile tile) {
		super(context, tile);
		inflater.inflate(R.layout.tile_transaction, mContentView, true);
	}

	@Override
	public void onClick(View v) {
		OwnWarehouse ownWarehouse;
		// The database is only asked when no reference is saved in preferences.
		String warehouseReference = Preferences.getString("warehouse", null);
		if (warehouseReference != null) {
			ownWarehouse = new OwnWarehouse(warehouseReference);
		} else {
			ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
		}

		Warehouse warehouse = null;

		if (ownWarehouse != null) {
			warehouse = NemoApplication.dbHelper.getWarehouseByExternalCode(ownWarehouse.getExternalwarehouseid());
		}
		// The picker opens with a null argument when no warehouse matched or
		// logisticsChooseWarehouse is on, even if a warehouse was found.
		if (warehouse != null && !NemoApplication.getSettings().logisticsChooseWarehouse()) {
			((MainActivity) getContext()).showFragment(TransactionsFragment.newInstance(warehouse.getId()));
		} else {
			((MainActivity) getContext()).showFragment(WarehouseFragment.newInstance(null));
		}
	}
}
