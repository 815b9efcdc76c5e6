/*
 * Supplies a view pager with one LedoDetailsFragment per Ledo in the list, each built from the
 * fixed task id and the Ledo at its page position. The list can be swapped with setLedoList, and
 * the next notifyDataSetChanged call then rebuilds every ledo page. setPrimaryItem remembers the
 * fragment the pager shows so callers can read it through getCurrentItem. saveState hands the
 * pager no saved adapter state.
 */
package adapters;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import businessobjects.MAS.Ledo;

import com.mivalin.nemofive.fragments.LedoDetailsFragment;

import java.util.List;
import java.util.UUID;

public class LedoDetailsAdapter extends FragmentStatePagerAdapter {
    private final UUID mTaskID;
    private Fragment mCurrentFragment;
    private List<Ledo> mLedoList;

    public LedoDetailsAdapter(FragmentManager fm, List<Ledo> ledoList, UUID taskID) {
        // With this behaviour only the fragment on screen is moved to the resumed state; the other
        // live pages stay started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mTaskID = taskID;
        setLedoList(ledoList);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        if (mLedoList != null)
            return mLedoList.size();

        return 0;
    }

    @Override
    public Fragment getItem(int i) {
        return LedoDetailsFragment.newInstance(mTaskID, getLedo(i));
    }

    public void setLedoList(List<Ledo> mLedoList) {
        this.mLedoList = mLedoList;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every ledo page reports POSITION_NONE, so the pager rebuilds it after
        // notifyDataSetChanged(): this adapter keeps its fragments by position, so a ledo that
        // moved would otherwise stay at its old page. All other objects use the default answer.
        if (object instanceof LedoDetailsFragment)
            return POSITION_NONE;
        return super.getItemPosition(object);
    }

    /**
     * Matches by ledoCompare, not by equals, and returns the list index of the first match; a null
     * list or no match gives -1.
     */
    public int getLedoIndex(Ledo ledo1) {
        if( null != mLedoList ) {
            for (Ledo ledo2 : mLedoList) {
                if (ledo2.ledoCompare(ledo1)) {
                    return mLedoList.indexOf(ledo2);
                }
            }
        }
        return -1;
    }

    public Ledo getLedo(int position) {
        // A position at or past the end of the list gives null, which getItem passes on to the new
        // fragment.
        if (mLedoList.size() > position)
            return mLedoList.get(position);
        else
            return null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only a change of page replaces the stored fragment; the cast relies on the pager handing
        // back the fragments made by getItem.
        if (getCurrentItem() != object)
            mCurrentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentItem() {
        return mCurrentFragment;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
