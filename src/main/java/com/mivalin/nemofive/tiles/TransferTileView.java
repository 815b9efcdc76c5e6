/*
 * A tile that starts a stock transfer from the user's own warehouse, resolved the same way as in
 * the transactions tile: the "warehouse" preference first, otherwise the own warehouse from the
 * database, then a lookup by its external warehouse id. With a warehouse found and
 * logisticsChooseWarehouse off, the transactionList setting chooses between the transactions list
 * and the article pager, both opened in "Transfer" mode for that warehouse. In every other case
 * the warehouse picker opens in "Transfer" mode.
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
import com.mivalin.nemofive.fragments.ArticleTabPager;
import com.mivalin.nemofive.fragments.TransactionsFragment;
import com.mivalin.nemofive.fragments.WarehouseFragment;

public class TransferTileView extends TileView {

    public TransferTileView(Context context, Tile tile) {
        super(context, tile);
        inflater.inflate(R.layout.tile_transfer, mContentView, true);
    }

    @Override
    public void onClick(View v) {

        OwnWarehouse ownWarehouse;
        String warehouseReference = Preferences.getString("warehouse", null);
        if (warehouseReference != null) {
            ownWarehouse = new OwnWarehouse(warehouseReference);
        } else {
            ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
        }

        Warehouse warehouse = null;

        // When ownWarehouse is null, warehouse stays null and the click ends in the picker.
        if (ownWarehouse != null) {
            warehouse = NemoApplication.dbHelper.getWarehouseByExternalCode(ownWarehouse.getExternalwarehouseid());
        }
        if (warehouse != null && !NemoApplication.getSettings().logisticsChooseWarehouse()) {
            // With transactionList on, the transaction list opens for the warehouse; otherwise the
            // article pager opens directly.
            if (NemoApplication.getSettings().transactionList()) {
                ((MainActivity) getContext()).showFragment(TransactionsFragment.newInstance(warehouse.getId(), "Transfer", true));
            } else {
                ((MainActivity) getContext()).showFragment(ArticleTabPager.newInstance("Transfer", warehouse.getId()));
            }
        } else {
            ((MainActivity) getContext()).showFragment(WarehouseFragment.newInstance("Transfer"));
        }
    }
}
