/*
 * Splits a sorted list of tiles into pages of a grid and shows each page as a
 * TileSlidePageFragment in a ViewPager. calculateSizes fits a fixed tile dimension into the given
 * width and height to get the column and row counts, and getCount divides the tile count by cols
 * times rows. Fragments are cached by page index in mFragments. instantiateItem and destroyItem
 * queue adds and removes on one shared transaction, and finishUpdate commits it, following the
 * pager's instantiate/destroy then finishUpdate cycle. After changing size, task or tiles, callers
 * call notifyDataSetChanged so existing pages get the new grid and surplus pages are dropped.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Tile;

import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.TileSlidePageFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TilePageAdapter extends PagerAdapter{
    /**
     * Maps page index to fragment; a null slot marks a page that was never created or has been
     * destroyed.
     */
    private final List<Fragment> mFragments = new ArrayList<>();
    private List<Tile> mTileList;
    private final Context mContext;
    private final FragmentManager mFragmentManager;
    /**
     * One transaction is shared by all instantiateItem and destroyItem calls of a pager update,
     * and the field is null between updates.
     */
    private FragmentTransaction mCurTransaction = null;
    private int mWidth;
    private int mHeight;
    private int mCols;
    private int mRows;
    private Task mTask;

    public TilePageAdapter(Context context, FragmentManager fragmentManager, List<Tile> tileList, int width, int height, Task task){
        mFragmentManager = fragmentManager;
        mContext = context;
        mWidth = width;
        mHeight = height;
        mTask = task;
        setTiles(tileList);
        calculateSizes();
    }

    /**
     * Returns the cached fragment for the page, or builds a new one that is not stored here; only
     * instantiateItem puts fragments into mFragments.
     */
    public Fragment getItem(int position) {
        if(mFragments.size() > position && mFragments.get(position) != null){
            return mFragments.get(position);
        }

        return TileSlidePageFragment.newInstance(position, mCols, mRows, mTileList, mWidth, mHeight, mTask);
    }

    @Override
    public void notifyDataSetChanged() {
        for(int index = 0; index < getCount(); index++){
            TileSlidePageFragment fragment = (TileSlidePageFragment)getItem(index);
            // Only indices inside the cache get dataChanged with the new grid, size and task; for
            // any other index the fragment getItem builds is not kept.
            if(index < mFragments.size()) {
                fragment.dataChanged(mCols, mRows, mWidth, mHeight, mTask);
            }
        }

        // Pages beyond the new count are marked for removal
        if(mFragments.size() > getCount()){
            // Example: 13 tiles in a 3 by 2 grid give 3 pages, so with 4 cached fragments index 3
            // gets POSITION_NONE, which getItemPosition reports so the pager removes that page.
            for(int index = getCount(); index < mFragments.size(); index++) {
                TileSlidePageFragment fragment = (TileSlidePageFragment) getItem(index);
                    fragment.setPosition(POSITION_NONE);
            }
        }

        // Runs after the positions are set, because the pager asks getItemPosition for each page
        // during this call.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Each page holds cols*rows tiles, rounded up: 10 tiles in a 3 by 2 grid give ceil(10/6) =
        // 2 pages, while a zero-sized grid or a null list gives 0.
        int pageSize = mCols * mRows;
        int count = 0;
        if(pageSize > 0 && mTileList != null){
            count = (int)Math.ceil((double)mTileList.size() / pageSize);
        }
        return count;
    }

    /**
     * Returns the position stored in the fragment, so POSITION_NONE makes the pager remove it and
     * any other value is taken as its new index.
     */
    @Override
    public int getItemPosition(Object object) {
        return ((TileSlidePageFragment)object).getPosition();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cached fragment is returned as is, without touching the transaction.
        if(mFragments.size() > position) {
            Fragment f = mFragments.get(position);
            if (f != null) {
                return f;
            }
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        // Pads with nulls so that set(position) is valid for an index past the current end of the
        // list.
        while(mFragments.size() <= position){
            mFragments.add(null);
        }
        // Keeps the page's option menu items hidden.
        fragment.setMenuVisibility(false);
        mFragments.set(position, fragment);

        // Only queued here; the add takes effect when finishUpdate commits.
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // Clears the cache slot so a later instantiateItem builds a fresh fragment instead of
        // returning the removed one.
        if(position >= 0 && position < mFragments.size()){
            mFragments.set(position, null);
        }

        mCurTransaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Applies the queued adds and removes synchronously, even after the host's state was
            // saved; resetting the field makes the next update start a new transaction.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    /**
     * Empties only the cache; fragments already added stay in the FragmentManager.
     */
    public void clear(){
        mFragments.clear();
    }

    /**
     * Rows are added while a tile would be narrower than tall. Example with a 100 px tile, a 20 px
     * title, width 100 and height 190: 1 column and 1 row give width 100 and height 170, so the
     * loop adds a row, the height becomes round(190/2) = 95, and the grid ends at 1 by 2.
     */
    private void calculateSizes(){
        double nTileSize = mContext.getResources().getDimension(R.dimen.tile_width_height);
        double nCols = Math.floor((double)mWidth / nTileSize);
        double nRows = Math.floor((double)mHeight / nTileSize);

        int nTileWidth = (int)Math.round((double)mWidth / nCols);
        int nTileHeight = (int)Math.round((double)mHeight / nRows) - (int)mContext.getResources().getDimension(R.dimen.tile_title_height);
        while(nTileWidth < nTileHeight){
            nRows++;
            nTileWidth = (int)Math.round((double)mWidth / nCols);
            nTileHeight = (int)Math.round((double)mHeight / nRows);
        }

        mCols = (int)nCols;
        mRows = (int)nRows;
    }

    /**
     * Recomputes the grid only; existing pages see the change after notifyDataSetChanged.
     */
    public void setWidthHeight(int width, int height){
        mWidth = width;
        mHeight = height;
        calculateSizes();
    }

    public void setTask(Task task) {
        mTask = task;
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too; a null list leaves
     * getCount at 0.
     */
    public void setTiles(List<Tile> tiles){
        mTileList = tiles;
        if(mTileList != null) {
            Collections.sort(mTileList);
        }
    }

    public List<Tile> getTiles(){
        return mTileList;
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }
}
