/*
 * Task-less order tile that builds OrderTaskTileView with a null task.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;

import businessobjects.MDS.Settings.Tile;

public class OrderTileView extends OrderTaskTileView {
    public OrderTileView(Context context, Tile tile) {
        super(context, null, tile);
    }
}
