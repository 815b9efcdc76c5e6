/*
 * Logistics tile with a translated title. A click opens a tile pager that is built from the
 * logistics menu in the settings.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.TilePager;

public class LogisticsTileView extends TileView implements View.OnClickListener {
    public LogisticsTileView(Context context, Tile tile) {
        super(context, tile);
        setTitle(Translation.Translate(getContext(), R.string.logistics));
        inflater.inflate(R.layout.tile_logistics, mContentView, true);
    }

    /**
     * The pager gets the settings' logistics menu, the translated title, a null argument and
     * "LogisticsMenu", and showFragment receives the same "LogisticsMenu" string as its second
     * argument.
     */
    public void onClick(View v) {
        ((MainActivity)getContext()).showFragment(TilePager.newInstance(NemoApplication.getSettings().getLogisticsMenu(), Translation.Translate(getContext(), R.string.logistics), null, "LogisticsMenu"), "LogisticsMenu");
    }
}
