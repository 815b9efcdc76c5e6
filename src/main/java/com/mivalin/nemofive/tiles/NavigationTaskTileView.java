/*
 * Navigation tile that hands a geo: URI to an external map app. Its enabled state comes from
 * probing whether any installed activity resolves a geo: view intent. A click targets the task
 * customer's coordinates or street address, or the current location when there is no task.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import businessobjects.MAS.Address;
import businessobjects.MAS.Location;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.List;

public class NavigationTaskTileView extends TileView implements View.OnClickListener {
    public NavigationTaskTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.navigation));
        inflater.inflate(R.layout.tile_navigation, mContentView, true);
        updateNavi();
    }

    // Enabled only when an installed app can handle geo: intents
    private void updateNavi(){
        // The URI is only a sample to query the package manager with; its coordinates are never
        // used for navigation.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=1.0000000,1.0000000");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> activities =  packageManager.queryIntentActivities(mapIntent, 0);
        this.setEnabled(!activities.isEmpty());
    }

    /**
     * With a task whose customer has no address, uri stays null and nothing is launched.
     */
    public void onClick(View v) {
        Uri uri = null;
        if(currentTask != null) {
            Address address = currentTask.getCustomerDetails().address;
            if(address != null){
                Location location = address.getLocation();
                // Coordinates are used only if both latitude and longitude are nonzero and the
                // navigateToAddress setting is off. A location with latitude 0 falls back to the
                // address text.
                if (location != null && location.latitude != 0 && location.longitude != 0 && !NemoApplication.getSettings().navigateToAddress()) {
                    //We have coordinates
                    uri = Uri.parse("geo:0,0?q=" + location.latitude + "," + location.longitude);
                }else{
                    //Navi address
                    uri = Uri.parse("geo:0,0?q=" + Uri.encode(Utils.join(", ", Utils.join(" ", address.getStreet(), address.getNr()), address.getCity())));
                }
            }
        }else{
            //Navi current location
            uri = Uri.parse("geo:0,0");
        }
        // resolveActivity is checked again at click time because startActivity throws
        // ActivityNotFoundException when no app handles the intent.
        if(uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                getContext().startActivity(intent);
            }
        }
    }
}
