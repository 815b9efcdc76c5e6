/*
 * ProHeat tile with a translated title. A click asks MainActivity to launch another app by a fixed
 * package name, and the task is not used.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;

public class ProHeatTileView extends TileView implements View.OnClickListener {
    public ProHeatTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.proheat));
        inflater.inflate(R.layout.tile_proheat, mContentView, true);
    }

    /**
     * Delegates launching entirely to MainActivity.startNewActivity with the package name string.
     */
    public void onClick(View v) {
        ((MainActivity)getContext()).startNewActivity("com.madfactory.ProHeat");
    }
}
