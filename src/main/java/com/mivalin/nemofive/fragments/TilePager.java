/*
 * Shows a list of tiles, taken from the arguments, in a pager whose adapter is sized to the
 * display height minus the activity bar and action bar heights. The adapter is created once, if a
 * tile list exists. After that, configuration changes and task updates only pass the new size and
 * task to the adapter and notify it. onDestroyView detaches the adapter before dropping the pager.
 */
package com.mivalin.nemofive.fragments;

import adapters.TilePageAdapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import views.ViewPager;

public class TilePager extends BaseFragment {
    private static final String TITLE = "title";
    private static final String TILES = "tiles";
    private static final String MENUTYPE = "menutype";
    private ViewPager mViewPager;
    private List<Tile> mTileList;
    private Task mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The menu type passed to newInstance is used as the monitoring interaction name.
            NewRelic.setInteractionName(getArguments().getString(MENUTYPE));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogInstrumentation.i("TilePager", "Create view start");
        if (getArguments() != null) {
            mTitle = getArguments().getString(TITLE);
            // Read back as the serialized list that newInstance stored; the cast is unchecked.
            mTileList = (List<Tile>) getArguments().getSerializable(TILES);
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        FrameLayout layout = new FrameLayout(inflater.getContext());
        mViewPager = (ViewPager) inflater.inflate(R.layout.pager, layout, false);
        // Needs mViewPager set and the fragment attached, since setAdapter reads the context.
        setAdapter();
        layout.addView(mViewPager);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached before the reference is dropped so the adapter no longer refers to this pager.
        mViewPager.setAdapter(null);
        mViewPager = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The display size can change on rotation, so the size passed to the adapter is
        // recomputed.
        setAdapter();
    }

    /**
     * Available height is the display height minus the activitybar_height dimension and the
     * theme's actionBarSize, which counts as 0 if the theme lacks it. Example: 1920 px display,
     * 168 px activity bar and 168 px action bar give 1584 px.
     */
    private void setAdapter() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();

        float ActivityBarHeight = getContext().getResources().getDimension(R.dimen.activitybar_height);
        if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        int width = size.x;
        int height = size.y - (int) (ActivityBarHeight) - actionBarHeight;

        // An existing adapter is updated in place; with no adapter and no tile list the pager
        // stays empty.
        if (mViewPager.getAdapter() != null) {
            ((TilePageAdapter) mViewPager.getAdapter()).setWidthHeight(width, height);
            ((TilePageAdapter) mViewPager.getAdapter()).setTask(mTask);
            mViewPager.getAdapter().notifyDataSetChanged();
        } else if (mTileList != null) {
            TilePageAdapter adapter = new TilePageAdapter(getActivity(), getChildFragmentManager(), mTileList, width, height, mTask);
            mViewPager.setAdapter(adapter);
        }
    }

    /**
     * A null id keeps the previously loaded task; the adapter is refreshed only while the view
     * exists.
     */
    public void taskUpdate(UUID taskId) {
        mTaskID = taskId;
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }
        if (mViewPager != null) {
            setAdapter();
        }
    }

    public static TilePager newInstance(ArrayList<Tile> tileList, String header, UUID taskId, String menuType) {
        TilePager fragment = new TilePager();
        Bundle args = new Bundle();
        args.putString(TITLE, header);
        args.putSerializable(TILES, tileList);
        // The TASKID entry is left out when no task id is given.
        if (taskId != null) {
            args.putSerializable("TASKID", taskId);
        }
        args.putString(MENUTYPE, menuType);
        fragment.setArguments(args);
        return fragment;
    }
}
