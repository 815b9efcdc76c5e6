/*
 * A link tile whose URL comes from the tile's extra value, enabled only when some installed
 * activity can handle a view intent for that URL. On click it builds the same view intent, pins it
 * to the package of the first matching activity and starts it. Exceptions from parsing, querying
 * or launching are caught and logged as warnings instead of being thrown.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.util.List;

public class UrlTileView extends TileView implements View.OnClickListener {

    public UrlTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.link));
        inflater.inflate(R.layout.tile_url, mContentView, true);
        updateTile();
    }

    /**
     * Only the constructor calls this, so the enabled state reflects the apps installed when the
     * tile was built; a null extra or a URL with no handler disables the tile.
     */
    private void updateTile() {
        Uri url = null;
        if (mTile.getExtra() != null) {
            url = Uri.parse(mTile.getExtra());
        }

        if (url != null) {
            List<ResolveInfo> packages = getPackageInfo(url);
            setEnabled((packages != null && !packages.isEmpty()));
        } else {
            setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Uri.parse throws on a null extra, and the catch below turns that into a log entry.
            Uri url = Uri.parse(mTile.getExtra());
            if (url != null) {
                Intent i = new Intent(Intent.ACTION_VIEW, url);
                List<ResolveInfo> packages = getPackageInfo(url);
                if (packages != null && !packages.isEmpty()) {
                    // Pinning the intent to the first resolved package skips the chooser when
                    // several apps match, so the query's order decides which app opens.
                    String appPackageName = packages.get(0).activityInfo.packageName;
                    i.setPackage(appPackageName);
                    getContext().startActivity(i);
                }
            }
        } catch (Exception e) {
            LogInstrumentation.w("UrlTileView", "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing when the query fails; both callers treat null the same as
     * an empty list, meaning no handler.
     */
    private List<ResolveInfo> getPackageInfo(Uri url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, url);
            return getContext().getPackageManager().queryIntentActivities(i, 0);
        } catch (Exception e) {
            LogInstrumentation.w("UrlTileView", "Not a valid url: " + mTile.getExtra() + "? Exception: " + e.getMessage());
            return null;
        }
    }
}
