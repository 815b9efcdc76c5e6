package com.mivalin.nemofive;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivalin.nemofive.fragments.TaskDetailsPager;
import com.mivalin.nemofive.fragments.TaskListTabPager;
import com.mivalin.nemofive.fragments.TilePager;
import com.mivalin.nemofive.tiles.FinishTileView;
import com.mivalin.nemofive.tiles.TaskTileView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import views.ViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** One screen of each new view family, opened from MainActivity: a tile, a pager and a dialog. */
public class ViewFamiliesTest extends AppTestBase {

    @Test
    public void opensATileAPagerAndADialog() throws Exception {
        MainActivity main = startSignedIn();
        View root = main.getWindow().getDecorView();
        TaskTileView taskTile = findAll(root, TaskTileView.class).get(0);
        assertEquals("3", ((TextView) taskTile.findViewById(R.id.badge)).getText().toString());

        taskTile.performClick();
        waitFor(() -> main.getActiveFragment() instanceof TaskListTabPager && !findAll(root, StickyListHeadersListView.class).isEmpty()
                && findAll(root, StickyListHeadersListView.class).get(0).getCount() > 0);
        assertTrue(findAll(root, ViewPager.class).get(0).getAdapter().getCount() > 1);

        ListView tasks = findAll(root, StickyListHeadersListView.class).get(0).getWrappedList();
        tasks.performItemClick(tasks.getAdapter().getView(0, null, tasks), 0, tasks.getItemIdAtPosition(0));
        waitFor(() -> main.getActiveFragment() instanceof TaskDetailsPager && root.findViewById(R.id.startButton).isShown());
        // Taken at once: the message that the background sync brings may show its own dialog.
        root.findViewById(R.id.startButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        waitFor(() -> main.getActiveFragment() instanceof TilePager && "RegistrationsMenu".equals(main.getActiveFragment().getTag()));

        findAll(root, FinishTileView.class).get(0).performClick();
        Dialog finish = ShadowDialog.getLatestDialog();
        assertTrue(finish.isShowing());
        assertTrue(finish.findViewById(R.id.spinner_state).isShown());
    }
}
