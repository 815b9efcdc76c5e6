/*
 * Supplies the task list tabs configured in the settings. It creates a TaskListFragment for each
 * grouping tab and a HistoryTaskListFragment for the archive tab. When mSelectionFor is set the
 * archive tab is left out, and getTabPosition and getCount shift the remaining tabs to close the
 * gap. The task list, work order history and filter text are kept here and pushed into fragments
 * that already exist, and through instantiateItem into each fragment as the pager attaches it.
 */
package adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import businessobjects.DAS.WorkorderHistory;
import businessobjects.FragmentOptions;
import businessobjects.MAS.MinimalTask;
import businessobjects.MDS.Settings.Tab;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.BaseFragment;
import com.mivalin.nemofive.fragments.HistoryTaskListFragment;
import com.mivalin.nemofive.fragments.TaskListFragment;
import com.mivalin.nemofive.fragments.TaskListTabPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskTabAdapter extends TabPagerAdapter {
    private final Context mContext;
    private final TaskListTabPager.FinishTaskHandler mFinishTasks;
    private List<MinimalTask> mTaskList;
    private WorkorderHistory mWorkorderHistory;
    private final FragmentOptions mSelectionFor;
    private String mFiltertext = "";
    /**
     * Saved list scroll positions, keyed by pager position.
     */
    private final Map<Integer, Integer> listPositions = new HashMap<>();

    public TaskTabAdapter(Context context, FragmentManager fm, FragmentOptions selectionFor, TaskListTabPager.FinishTaskHandler finishTasks) {
        super(fm);
        mContext = context;
        mSelectionFor = selectionFor;
        mFinishTasks = finishTasks;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Current data is applied on every attach rather than only in getItem, so whatever
        // fragment the base call returns gets the latest task list, scroll position and finish
        // handler.
        Object fragmentObject = super.instantiateItem(container, position);

        if (fragmentObject instanceof TaskListFragment) {
            if (mTaskList != null) {
                ((TaskListFragment) fragmentObject).setTaskList(mTaskList);
            }

            Integer listPosition = listPositions.get(position);
            if (listPosition != null) {
                ((TaskListFragment) fragmentObject).setListViewPosition(listPosition);
            }

            if (mFinishTasks != null) {
                ((TaskListFragment) fragmentObject).setFinishTaskHandler(mFinishTasks);
            }
        }

        if (fragmentObject instanceof HistoryTaskListFragment) {
            ((BaseFragment) fragmentObject).fragmentResumeListener = () -> {
                ((HistoryTaskListFragment) fragmentObject).filterListView(mFiltertext);
                ((BaseFragment) fragmentObject).fragmentResumeListener = null;
            };
        }

        return fragmentObject;
    }

    @Override
    public Fragment getItem(int position) {
        if (getTabPosition("nearby") == position) {
            // The nearby tab builds its list with the "location" tag.
            return TaskListFragment.newInstance("location", mWorkorderHistory, mSelectionFor);
        } else if (getTabPosition("status") == position) {
            return TaskListFragment.newInstance("status", mWorkorderHistory, mSelectionFor);
        } else if (getTabPosition("archive") == position) {
            return HistoryTaskListFragment.newInstance("archive", false);
        } else if (getTabPosition("project") == position) {
            return TaskListFragment.newInstance("project", mWorkorderHistory, mSelectionFor);
        } else if (getTabPosition("priority") == position) {
            return TaskListFragment.newInstance("priority", mWorkorderHistory, mSelectionFor);
        } else {
            return TaskListFragment.newInstance("allocation", mWorkorderHistory, mSelectionFor);
        }
    }

    @Override
    public int getCount() {
        // One fewer tab in selection mode when an archive tab is configured, to match the hidden archive tab.
        int count = NemoApplication.getSettings().getTaskListTabs().size();
        if (mSelectionFor != null) {
            for (Tab tab : NemoApplication.getSettings().getTaskListTabs()) {
                if (tab.getName().equals("archive")) {
                    return count - 1;
                }
            }
        }
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (getTabPosition("nearby") == position) {
            return Translation.Translate(mContext, R.string.distance);
        } else if (getTabPosition("status") == position) {
            return Translation.Translate(mContext, R.string.status);
        } else if (getTabPosition("archive") == position) {
            return Translation.Translate(mContext, R.string.archived_tasks);
        } else if (getTabPosition("project") == position) {
            return Translation.Translate(mContext, R.string.project);
        } else if (getTabPosition("priority") == position) {
            return Translation.Translate(mContext, R.string.priority);
        } else {
            return Translation.Translate(mContext, R.string.allocation);
        }
    }

    /**
     * Positions are read only in instantiateItem, so a stored value takes effect when that page is
     * next attached.
     */
    public void setListPosition(int position, int listPosition) {
        listPositions.put(position, listPosition);
    }

    /**
     * Kept for fragments created later and pushed to each TaskListFragment that already exists.
     */
    public void setWorkorderHistory(WorkorderHistory workorderHistory) {
        this.mWorkorderHistory = workorderHistory;
        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = getFragment(i);
            if (fragment instanceof TaskListFragment) {
                ((TaskListFragment) fragment).updateWorkorderHistory(this.mWorkorderHistory);
            }
        }
    }

    public List<MinimalTask> getTaskList() {
        return mTaskList;
    }

    public void setTaskList(List<MinimalTask> taskList) {
        // Replaces the list handed to future pages and asks each existing TaskListFragment to show
        // it.
        this.mTaskList = taskList;

        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = getFragment(i);
            if (fragment instanceof TaskListFragment) {
                ((TaskListFragment) fragment).showTaskList(mTaskList);
            }
        }
    }

    public void setFilter(String text) {
        mFiltertext = text;
        // Loops over the full configured tab count and filters only HistoryTaskListFragment pages;
        // the text is also kept for pages attached later.
        int max = NemoApplication.getSettings().getTaskListTabs().size();
        for (int i = 0; i < max; i++) {
            Fragment fragment = getFragment(i);
            if (fragment instanceof HistoryTaskListFragment) {
                ((HistoryTaskListFragment) fragment).filterListView(mFiltertext);
            }
        }
    }

    /**
     * Returns the pager position of the named tab, or -1 when the tab is not configured or is the
     * hidden archive tab. In selection mode, tabs after the archive move down by one. With tabs
     * allocation, archive and status, "archive" gives -1 and "status" gives 1; outside selection
     * mode "status" gives 2.
     */
    private int getTabPosition(String name) {
        int historyTabPos = -1;
        ArrayList<Tab> tabs = NemoApplication.getSettings().getTaskListTabs();
        if (mSelectionFor != null) {
            for (Tab tab : tabs) {
                if (tab.getName().equals("archive")) {
                    historyTabPos = tabs.indexOf(tab);
                }
            }
        }
        for (Tab tab : tabs) {
            if (tab.getName().equals(name)) {
                if (historyTabPos > -1 && historyTabPos == tabs.indexOf(tab))
                    return -1;
                if (historyTabPos > -1 && tabs.indexOf(tab) > historyTabPos)
                    return tabs.indexOf(tab) - 1;
                return tabs.indexOf(tab);
            }
        }
        return -1;
    }
}
