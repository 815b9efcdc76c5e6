/*
 * Shows one page of a paged tile grid. The arguments bundle carries the grid size, this page's
 * position, the full tile list and a task; onCreateView copies them into fields and builds a frame
 * holding a GridLayout filled with this page's slice of the list. dataChanged swaps in a new size
 * and task and rebuilds through removeTiles and then initGrid. Every TileView created is kept in
 * mTileViews so that it can be removed as an observer of the activity's tileUpdater before its
 * views are dropped.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.tiles.TileView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TileSlidePageFragment extends BaseFragment
{
	private static final String ROWS = "rows";
	private static final String COLUMNS = "columns";
	private static final String POSITION = "position";
	private static final String TILE_LIST = "tile_list";
	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	private static final String TASK = "task";

	private int mCols = 0;
	private int mRows = 0;
	private List<Tile> mTileList;
	private int position;
	private FrameLayout mFrameLayout;
	private int mHeight;
	private int mWidth;
	/**
	 * TileViews now on the grid; removeTiles walks this list to delete each one as an observer of
	 * the activity's tileUpdater.
	 */
	private List<TileView> mTileViews;
	private Task mTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        LogInstrumentation.i("TileSlidePageFragment", "Create view start");
        
		// Argument values overwrite the fields, so a position set through setPosition is replaced
		// here whenever arguments exist; onPause writes the size fields back so that values from
		// dataChanged survive a recreated view.
		if (getArguments() != null)
        {
			position = getArguments().getInt(POSITION);
			mCols = getArguments().getInt(COLUMNS);
			mRows = getArguments().getInt(ROWS);
			mTileList = (List<Tile>) getArguments().getSerializable(TILE_LIST);
			mHeight = getArguments().getInt(HEIGHT);
			mWidth = getArguments().getInt(WIDTH);
			mTask = (Task) getArguments().getSerializable(TASK);
		}
		// Kept across view recreation rather than replaced; removeTiles clears it when the old
		// view goes.
		if(mTileViews == null)
		{
			mTileViews = new ArrayList<>();
		}
		mFrameLayout = new FrameLayout(inflater.getContext());

		initGrid();
		return mFrameLayout;
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// Tiles leave the tileUpdater and the frame before the frame reference is dropped;
		// deregistration is skipped when there is no activity.
		removeTiles();
		if(mFrameLayout != null)
		{
			mFrameLayout.removeAllViews();
		}
		mFrameLayout = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only the four size values are written back; a task passed to dataChanged is not, so a
		// recreated view reads the task stored at creation again.
		if (getArguments() != null)
        {
			getArguments().putInt(COLUMNS, mCols);
			getArguments().putInt(ROWS, mRows);
			getArguments().putInt(WIDTH, mWidth);
			getArguments().putInt(HEIGHT, mHeight);

		}
	}
	
	private void removeTiles()
	{
		if(mTileViews != null)
		{
			if(getActivity() != null)
			{
				for (TileView tile : mTileViews)
				{
					((MainActivity)getActivity()).tileUpdater.deleteObserver(tile);
				}
			}
			mTileViews.clear();
		}
		if(mFrameLayout != null)
		{
			mFrameLayout.removeAllViews();
		}
	}


	public void dataChanged(int columns, int rows, int width, int height, Task task) 
	{

		mCols = columns;
		mRows = rows;
		mHeight = height;
		mWidth = width;
		mTask = task;
		// removeTiles empties the frame, which lets initGrid pass its no-children check and
		// redraw; the tile list and position stay as they were.
		removeTiles();
		initGrid();
	}

	private void drawGrid() 
	{
		LayoutInflater li = (LayoutInflater) mFrameLayout.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Index of this page's first tile is cells per page times page position. With 3 columns, 2
		// rows and position 2 it is 12, so cells 0 to 5 take tiles 12 to 17; a 14-tile list fills
		// cells 0 and 1 and leaves four placeholders.
		int itemsPerPage = mCols * mRows;
		itemsPerPage *= position;
		int padding = (int) this.getResources().getDimension(R.dimen.tile_padding);

		// Attaching to the frame makes it non-empty, which is what stops initGrid from drawing a
		// second grid.
		li.inflate(R.layout.main_grid_page, mFrameLayout, true);
		GridLayout mainGrid = mFrameLayout
				.findViewById(R.id.GridLayout_Main);
		mainGrid.setColumnCount(mCols);
		mainGrid.setRowCount(mRows);
		mainGrid.setOrientation(GridLayout.HORIZONTAL);
		
		// The loop adds exactly one view per cell, either a tile or a placeholder.
		for (int i = 0; i < mCols * mRows; i++) 
		{

			if (mTileList != null && i + itemsPerPage < mTileList.size()) 
			{
				TileView tile = TileView.getTileInstance(getActivity(), mTask, mTileList.get(i + itemsPerPage));
				tile.setTag(mTileList.get(i + itemsPerPage).getName());

				// Spec's
				GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, (float) 1);
				GridLayout.Spec colspan = GridLayout.spec(GridLayout.UNDEFINED, (float) 1);

				// Layout
				GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams(rowSpec, colspan);
				// Zero size with weight 1 on both axes makes GridLayout share the free space among
				// the cells, so tiles size from the grid rather than from their content.
				gridParam.width = 0;
				gridParam.height = 0;

				tile.setLayoutParams(gridParam);
				tile.setPadding(padding, padding, padding, padding);
				mTileViews.add(tile);
				mainGrid.addView(tile);
			}
			else
			{
				// Spec's
				GridLayout.Spec rowSpec = GridLayout.spec(GridLayout.UNDEFINED, (float) 1);
				GridLayout.Spec colspan = GridLayout.spec(GridLayout.UNDEFINED, (float) 1);

				// Layout
				GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams(rowSpec, colspan);

				// Empty placeholder cell
				LinearLayout tile = new LinearLayout(getActivity());
				tile.setLayoutParams(gridParam);
				tile.setPadding(padding, padding, padding, padding);
				
				mainGrid.addView(tile);				
			}
		}
	}

	private void initGrid() 
	{
		// A null frame (no view) or one that already has children leaves the grid untouched.
		if(mFrameLayout != null && mFrameLayout.getChildCount() == 0)
		{
			drawGrid();
		}
	}

	public static TileSlidePageFragment newInstance(int position, int cols, int rows, List<Tile> tilelist, int width,
			int height, Task task) 
	{
		TileSlidePageFragment tilePage = new TileSlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(COLUMNS, cols);
		args.putInt(ROWS, rows);
		args.putInt(POSITION, position);
		args.putInt(WIDTH, width);
		args.putInt(HEIGHT, height);
		// The list must itself be Serializable, such as an ArrayList, or this cast throws
		// ClassCastException.
		args.putSerializable(TILE_LIST, (Serializable) tilelist);
		// Without a task the key is absent and onCreateView reads null for it.
		if(task != null)
		{
			args.putSerializable(TASK, task);
		}
		
		tilePage.setArguments(args);
		return tilePage;
	}

	public int getPosition() 
	{
		return position;
	}

	public void setPosition(int position) 
	{
		// Only the field changes; the arguments keep the old position, which onCreateView reads
		// back.
		this.position = position;
	}
}
