package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.TaskListTabPager;

import java.util.Locale;

/**
 * Opens the task list. The badge counts the open tasks the list shows.
 */
public class TaskTileView extends TileView implements View.OnClickListener {
    private final TextView badge;

    public TaskTileView(Context context, Tile tile) {
        super(context, tile);
        ViewGroup taskLayout = (ViewGroup) inflater.inflate(R.layout.tile_task, mContentView, true);
        badge = taskLayout.findViewById(R.id.badge);
        updateTaskCount();
    }

    private void updateTaskCount() {
        int taskCount = NemoApplication.dbHelper.countTasksByStatus(null, "New", "Available", "Interrupted", "Started", "Travel");
        badge.setText(String.format(Locale.US, "%d", taskCount));
    }

    /**
     * This tile has no task of its own, so every task change arrives here.
     */
    @Override
    public void refreshTask() {
        updateTaskCount();
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) getContext()).showFragment(TaskListTabPager.newInstance(null));
    }
}
