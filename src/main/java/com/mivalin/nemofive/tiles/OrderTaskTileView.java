/*
 * Builds the orders tile, whose badge counts orders through the database helper for the current
 * task id, or for a null id when there is no task. The count is refreshed on construction, on
 * initTask and on refreshOrder. Unlike the documents tile it never disables itself, and a click
 * passes the same id, possibly null, to OrderFragment.
 */
package com.mivalin.nemofive.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.OrderFragment;

import java.util.Locale;

/**
 * Opens the orders of the task, or only the taskless orders when there is no task. The badge
 * counts the orders that list shows.
 */
public class OrderTaskTileView extends TileView implements View.OnClickListener {
    private final TextView badge;

    public OrderTaskTileView(Context context, Task task, Tile tile) {
        super(context, task, tile);
        ViewGroup ordersLayout = (ViewGroup) inflater.inflate(R.layout.tile_orders, mContentView, true);
        badge = ordersLayout.findViewById(R.id.badge);
        updateOrders();
    }

    private void updateOrders() {
        int orderCount = NemoApplication.dbHelper.countOrders(currentTask != null ? currentTask.getId() : null);
        // Locale.US keeps the count in ASCII digits.
        badge.setText(String.format(Locale.US, "%d", orderCount));
    }

    @Override
    public void initTask(Task task) {
        super.initTask(task);
        updateOrders();
    }

    /**
     * Order changes arrive here; the tile recounts but keeps its task.
     */
    @Override
    public void refreshOrder() {
        updateOrders();
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) getContext()).showFragment(OrderFragment.newInstance(currentTask != null ? currentTask.getId() : null));
    }
}
