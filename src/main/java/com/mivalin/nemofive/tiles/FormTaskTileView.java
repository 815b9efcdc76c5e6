/*
 * Task-bound forms tile that enables itself only when forms exist for the current task and, on
 * click, opens the form list for that task. updateForm sets the enabled state after construction
 * and again in initTask, so a newly attached task refreshes it.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.FormRoot;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.FormListFragment;

public class FormTaskTileView extends TileView implements View.OnClickListener {
    public FormTaskTileView(Context context, Task task, businessobjects.MDS.Settings.Tile tile) {
        super(context, task, tile);
        setTitle(Translation.Translate(getContext(), R.string.forms));
        inflater.inflate(R.layout.tile_form, mContentView, true);
        updateForm();
    }

    /**
     * Maps the task class to a form type, counts the stored forms of that type and adds the forms
     * attached to the task. For example, 0 stored and 2 attached gives 2, so the tile is enabled.
     * Without a task the tile is disabled.
     */
    private void updateForm(){
        if(currentTask != null) {
            String type = FormRoot.taskTypeToFormType(currentTask.getTaskClass());
            int formCount = NemoApplication.dbHelper.countFormsByFormType(type);
            // A null forms list counts as zero attached forms.
            formCount += (currentTask.forms != null) ? currentTask.forms.size() : 0;
            this.setEnabled(formCount > 0);
        }else{
            this.setEnabled(false);
        }
    }

    /**
     * Re-evaluates the enabled state once the base class has taken the new task.
     */
    public  void initTask( Task task ){
        super.initTask(task);
        updateForm();
    }
    /**
     * Does nothing when no task is attached.
     */
    public void onClick(View v) {
        if(currentTask != null)
            ((MainActivity)getContext()).showFragment(FormListFragment.newInstance(currentTask));
    }
}
