/*
 * Tile that starts a stock correction in a warehouse, independent of any task. On a tap it
 * resolves the user's warehouse and then picks the screen: the warehouse chooser when no warehouse
 * is found or the settings require choosing one, otherwise the transaction list or the article
 * pager for "Correction", depending on the transactionList setting.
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

public class CorrectionTileView extends TileView {
    public CorrectionTileView(Context context, Tile tile) {
        super(context, tile);
        inflater.inflate(R.layout.tile_correction, mContentView, true);
    }

    @Override
    public void onClick(View v) {
        OwnWarehouse ownWarehouse;
        Warehouse warehouse = null;
        // A warehouse id saved in preferences takes precedence over the own warehouse stored in
        // the database.
        String id = Preferences.getString("warehouse", null);
        if (id != null) {
            ownWarehouse = new OwnWarehouse(id);
        } else {
            ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
        }
        if (ownWarehouse != null) {
            warehouse = NemoApplication.dbHelper.getWarehouseByExternalCode(ownWarehouse.getExternalwarehouseid());
        }


        // Example: when a stored warehouse is found and choosing is not required, transactionList
        // true opens TransactionsFragment and false opens ArticleTabPager.
        if (warehouse == null || NemoApplication.getSettings().logisticsChooseWarehouse()) {
            ((MainActivity) getContext()).showFragment(WarehouseFragment.newInstance("Correction"));
        } else {
            if (NemoApplication.getSettings().transactionList()) {
                ((MainActivity) getContext()).showFragment(TransactionsFragment.newInstance(warehouse.getId(), "Correction", true));
            } else {
                ((MainActivity) getContext()).showFragment(ArticleTabPager.newInstance("Correction", warehouse.getId()));
            }
        }
    }
}
