/*
 * Tile that shows how many of the current task's actions still need work and opens the action
 * group list when tapped. The count is recomputed on construction and whenever initTask swaps the
 * task. A tap on a task that is not yet started, and is not a Timesheet, first starts the task
 * with the state "Started" and opens the list from the completion callback; otherwise the list
 * opens at once.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;
import businessobjects.Registration.ActionStateRegistration;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.ActionGroupListFragment;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ActionsTileView extends TileView {
    private final TextView badge;

    public ActionsTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        ViewGroup badgeLayout = (ViewGroup) inflater.inflate(R.layout.tile_actions, mContentView, true);
        badge = badgeLayout.findViewById(R.id.badge);
        updateActionsCount();
    }

    private void updateActionsCount() {
        // With no task, the badge shows 0 at the normal font size and the tile is disabled.
        if (currentTask != null) {
            List<MasActionType> action = currentTask.getActions();
            int notStarted = 0;
            int open = 0;

            // An action counts when it has no state registration yet or when its state code is
            // "Started"; any other code is left out. Example: three actions whose states are null,
            // "Started" and some other code give 1 + 1 = 2.
            for (MasActionType mat : action) {
                ActionStateRegistration state = currentTask.getActionState(mat);
                if (state == null) {
                    notStarted++;
                } else {
                    String code = state.code.internalcode;
                    if (code.compareTo("Started") == 0) {
                        open++;
                    }
                }
            }

            int actionsCount = notStarted + open;
            // Counts above 99, which need three or more digits, get the smaller font; 99 and below
            // keep font_size.
            if (actionsCount > 99) {
                badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.font_size_small));
            } else {
                badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.font_size));
            }
            badge.setText(String.format(Locale.US, "%d", actionsCount));
            // The tile stays enabled while the task has any actions, even when all of them are
            // excluded and the badge shows 0.
            setEnabled(!currentTask.getActions().isEmpty());
        } else {
            badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.font_size));
            badge.setText("0");
            setEnabled(false);
        }
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        updateActionsCount();
    }

    @Override
    public void onClick(View v) {
        if (currentTask != null && !currentTask.getActions().isEmpty()) {
            if (!currentTask.isTaskStarted() && !currentTask.getTaskClass().equals("Timesheet")) {
                Callable<Void> callback = () -> {
                    this.showActions();
                    return null;
                };
                currentTask.startTask((MainActivity) getContext(), "Started", callback);
            } else {
                showActions();
            }
        }
    }

    private void showActions() {
        if (currentTask != null) {
            ((MainActivity) getContext()).showFragment(ActionGroupListFragment.newInstance(currentTask.getId(), null));
        }
    }
}
