/*
 * Ledo tile for a task that shows a badge with the number of Ledos. A click opens the Ledo details
 * directly when there are five or fewer, starting the task first if needed, and opens the Ledo
 * list when there are more.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.LedoDetailsPager;
import com.mivalin.nemofive.fragments.LedoListFragment;

import java.util.Locale;
import java.util.concurrent.Callable;

public class LedoTileView extends TileView implements View.OnClickListener {

    /**
     * Count badge looked up in the inflated layout; updateLedo writes to it, and it is refreshed
     * only from the constructor.
     */
    private final TextView badge;

    public LedoTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.ledo));
        // inflate with attachToRoot true returns the root, so vg is mContentView and the badge
        // lookup searches the whole content area.
        ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.tile_ledo, mContentView, true);
        badge = vg.findViewById(R.id.badge);
        updateLedo();
    }

    /**
     * Writes the Ledo count as a plain integer using Locale.US, so the digits do not depend on the
     * device locale. Without a task the badge shows "0" and the tile is disabled.
     */
    private void updateLedo() {
        if(currentTask != null) {
            badge.setText(String.format(Locale.US, "%d", currentTask.getLedos().size()));
        }
        else{
            badge.setText("0");
            this.setEnabled(false);
        }
    }

    public void onClick(View v) {
        if (currentTask == null)
            return;
        // Five or fewer Ledos go straight to the details pager, for example 3. Six or more, for
        // example 6, go to the list fragment keyed by task id.
        if (currentTask.getLedos().size() <= 5) {
            if (currentTask != null) {
                // Details open immediately for a task that has already started or for a
                // "Timesheet" task. Any other task is first started with status "Started", and
                // onDone opens the details once startTask invokes it.
                if (currentTask.isTaskStarted() || currentTask.getTaskClass().equals("Timesheet")) {
                    openLedoDetails();
                } else {
                    Callable<Void> onDone = () -> {
                        openLedoDetails();
                        return null;
                    };
                    currentTask.startTask((MainActivity)getContext(), "Started", onDone);
                }
            }
        } else{
            ((MainActivity)getContext()).showFragment(LedoListFragment.newInstance(currentTask.getId()));
        }
    }

    /**
     * Opens the details pager for the current task with a null second argument and the flag false.
     */
    private void openLedoDetails(){
        ((MainActivity)getContext()).showFragment(LedoDetailsPager.newInstance(currentTask.getId(), null, false));
    }
}
