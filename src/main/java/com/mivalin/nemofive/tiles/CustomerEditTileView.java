/*
 * Customer edit tile constructed with a null task that shares all its click behavior with
 * CustomerEditTaskTileView.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;

import businessobjects.MDS.Settings.Tile;

public class CustomerEditTileView extends CustomerEditTaskTileView {
    public CustomerEditTileView(Context context, Tile tile) {
        super(context, null, tile);
    }
}
