/*
 * A dashboard tile that opens solution screens for the current task when tapped, and does nothing
 * while no task is set. With the one-solution setting on, it reloads the task from the database,
 * takes the id of the first non-deleted solution (or null if there is none) and opens the solution
 * editor for that id. A task that is not started and whose task class is not "Timesheet" is
 * started first, with opening the editor handed to startTask as a callback. With the setting off,
 * the solution list for the task opens instead.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;

import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.Registration.SolutionRegistration;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.SolutionEditFragment;
import com.mivalin.nemofive.fragments.SolutionFragment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class SolutionTileView extends TileView implements View.OnClickListener {

    public SolutionTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        inflater.inflate(R.layout.tile_solution, mContentView, true);
    }

    @Override
    public void onClick(View v) {
        openDialog();
    }

    private void openDialog() {
        if (currentTask != null) {
            if (NemoApplication.getSettings().oneSolution()) {
                // Reload the task so the solution list is current.
                currentTask = NemoApplication.dbHelper.getMASObject(this.currentTask._id, Task.class);
                // Deleted registrations are filtered out first, so index 0 is the first live
                // solution; an empty list leaves uuid null, and that null is passed on to the
                // editor as is.
                List<SolutionRegistration> solutionRegistrations = Registration.filterDeleted(currentTask.getSolutions());
                UUID uuid = null;
                if (!solutionRegistrations.isEmpty())
                    uuid = solutionRegistrations.get(0)._id;
                if (!currentTask.isTaskStarted() && !currentTask.getTaskClass().equals("Timesheet")) {
                    // Copied into a final local because the lambda can only capture effectively
                    // final variables, and uuid is reassigned above.
                    final UUID solutionId = uuid;
                    Callable<Void> callable = () -> {
                        openSolutionEdit(solutionId);
                        return null;
                    };
                    currentTask.startTask((MainActivity)getContext(), "Started", callable );
                } else {
                    openSolutionEdit(uuid);
                }
            } else {
                ((MainActivity)getContext()).showFragment(SolutionFragment.newInstance(currentTask.getId()));
            }
        }
    }

    private void openSolutionEdit(UUID uuid) {
        ((MainActivity) getContext()).showFragment(SolutionEditFragment.newInstance(currentTask.getId(), uuid));
    }
}
