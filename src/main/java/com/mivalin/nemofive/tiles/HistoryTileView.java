/*
 * History tile for a task. It gets its translated title once a task is present and, on click,
 * opens the history fragment for the current task's id.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.HistoryFragment;

public class HistoryTileView extends TileView implements View.OnClickListener {

    public HistoryTileView(Context context, Task task, businessobjects.MDS.Settings.Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_history, mContentView, true);
        // Passes the inherited currentTask, so the title appears only when the base constructor
        // left a task there.
        updateTask(currentTask);
    }

    /**
     * Only a non-null task sets the title; a null task leaves the existing title unchanged.
     */
    private void updateTask(Task task){
        if(task!=null){
            setTitle(Translation.Translate(getContext(), R.string.history));
        }
    }

    /**
     * Null tasks are ignored here after the base class has handled them, so the title is not
     * touched.
     */
    public  void initTask( Task task ){
        super.initTask(task);
        if(task != null) {
            updateTask(task);
        }
    }

    /**
     * Opens history by task id with the flag false; does nothing without a task.
     */
    public void onClick(View v) {
        if(currentTask!= null)
            ((MainActivity)getContext()).showFragment(HistoryFragment.newInstance(currentTask.getId(), false));
    }
}
