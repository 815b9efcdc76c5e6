/*
 * Task-less navigation tile: it passes a null task, so a click opens the map at the current
 * location ("geo:0,0").
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MDS.Settings.Tile;

public class NavigationTileView extends NavigationTaskTileView implements View.OnClickListener {
    public NavigationTileView(Context context, Tile tile) {
        super(context, null, tile);
    }
}
