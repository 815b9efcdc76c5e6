/*
 * Pages through team views for one task, one TeamFragment per calendar date, built from mTaskId
 * and the date at that position. When the pager asks whether an existing fragment still belongs,
 * its date is matched by day rather than exact time. saveState returns null, so fragment state is
 * not saved.
 */
package adapters;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import businessobjects.Utils;

import com.mivalin.nemofive.fragments.TeamFragment;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class TeamAdapter extends FragmentStatePagerAdapter {
    private List<Calendar> mDateList;
    private UUID mTaskId;

    public TeamAdapter(FragmentManager fm, UUID taskId, List<Calendar> datelist) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        setTaskId(taskId);
        setDateList(datelist);
    }

    @Override
    public int getCount() {
        return mDateList != null ? mDateList.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return TeamFragment.newInstance(mTaskId, getDate(position));
    }

    public void setDateList(List<Calendar> value) {
        mDateList = value;
    }

    public void setTaskId(UUID value) {
        mTaskId = value;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof TeamFragment) {
            // A fragment whose day is missing from the list is reported as POSITION_NONE so the
            // pager removes it.
            int index = getDateIndex(((TeamFragment) object).getDate());
            if (index < 0) {
                return POSITION_NONE;
            }
        }

        return super.getItemPosition(object);
    }

    /**
     * Returns the index of the first date on the same day as search, or -1 when none is.
     */
    public int getDateIndex(Calendar search) {
        for (Calendar date : mDateList) {
            if (Utils.DateUtils.isSameDay(date, search)) {
                return mDateList.indexOf(date);
            }
        }
        return -1;
    }

    public Calendar getDate(int index) {
        // Returns null for an index at or past the end of the list.
        return mDateList.size() > index ? mDateList.get(index) : null;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
