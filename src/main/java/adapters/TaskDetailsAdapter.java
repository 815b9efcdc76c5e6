/*
 * Pages through task details, creating one TaskDetailsFragment per task from the _id of the task
 * at that position. setTaskList shares the list by reference. After the list changes,
 * getItemPosition lets the pager drop fragments whose task is gone. saveState returns null, so no
 * fragment state is saved.
 */
package adapters;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import businessobjects.MAS.MinimalTask;

import com.mivalin.nemofive.fragments.TaskDetailsFragment;

import java.util.List;
import java.util.UUID;

public class TaskDetailsAdapter extends FragmentStatePagerAdapter {
    private List<MinimalTask> mTaskList;

    public TaskDetailsAdapter(FragmentManager fm, List<MinimalTask> tasklist) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        setTaskList(tasklist);
    }

    @Override
    public int getCount() {
        return mTaskList != null ? mTaskList.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return TaskDetailsFragment.newInstance(getTask(position)._id);
    }

    public void setTaskList(List<MinimalTask> taskList) {
        mTaskList = taskList;
    }


    @Override
    public int getItemPosition(Object object) {
        if (object instanceof TaskDetailsFragment) {
            // A fragment whose task id is no longer in the list is reported as POSITION_NONE so
            // the pager removes it; others fall back to the base behaviour.
            int index = getTaskIndex(((TaskDetailsFragment) object).getTaskId());
            if (index < 0) {
                return POSITION_NONE;
            }
        }

        return super.getItemPosition(object);
    }

    public int getTaskIndex(UUID taskId) {
        for (MinimalTask task : mTaskList) {
            if (task != null && task._id.equals(taskId)) {
                return mTaskList.indexOf(task);
            }
        }
        return -1;
    }

    public MinimalTask getTask(int index) {
        // Returns null for an index at or past the end of the list.
        return mTaskList.size() > index ? mTaskList.get(index) : null;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
