/*
 * Supplies the pager tabs for task history, each backed by a HistoryTaskListFragment. In task mode
 * getTabPosition lays out the workorder, project, customer, installation and address tabs in that
 * order, skipping any the task has no value for; when the one-tab setting is on, only the
 * configured key can take position 0. getCount, getItem and getPageTitle all derive their answers
 * from getTabPosition or the same rules, so they stay in step. In customer mode (second
 * constructor) there is a single tab, shown only when a customer external code is given.
 */
package adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import businessobjects.MAS.Address;
import businessobjects.MDS.Translation;
import businessobjects.TaskBase;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.HistoryTaskListFragment;

public class HistoryTaskTabAdapter extends TabPagerAdapter {

    public static final String PROJECT = "project";
    public static final String CUSTOMER = "customer";
    public static final String ADDRESS = "address";
    public static final String WORKORDER = "workorder";
    public static final String INSTALLATION = "installation";

    private final Context mContext;
    private String mCustomerExternalcode;
    private Address mCustomerAddress;
    private TaskBase mTask;
    private final boolean mActiveTasks;

    public HistoryTaskTabAdapter(Context context, FragmentManager fm, TaskBase task, boolean activeTasks) {
        super(fm);

        mContext = context;
        mTask = task;
        mActiveTasks = activeTasks;
    }

    public HistoryTaskTabAdapter(Context context, FragmentManager fm, String customerExternalNumber, Address customerAddress, boolean activeTasks){
        super(fm);

        mContext = context;
        mCustomerExternalcode = customerExternalNumber;
        mCustomerAddress = customerAddress;
        mActiveTasks = activeTasks;
    }

    @Override
    public Fragment getItem(int position) {
        // Task mode: the position is turned back into a key by asking getTabPosition for each key;
        // a position no other key claims falls through to CUSTOMER.
        if(mTask != null) {
            String tab = ADDRESS;

            if(getTabPosition(PROJECT) == position) {
                tab = PROJECT;
            }
            else if (getTabPosition(ADDRESS) == position){
                tab = ADDRESS;
            }
            else if (getTabPosition(WORKORDER) == position){
                tab = WORKORDER;
            }
            else if (getTabPosition(INSTALLATION) == position){
                tab = INSTALLATION;
            }
            else{
                tab = CUSTOMER;
            }

            return HistoryTaskListFragment.newInstance(mTask, tab, mActiveTasks);
        }
        else{
            // Customer mode: the fragment is given ADDRESS when customerHistoryKey equals
            // "address" ignoring case, and CUSTOMER otherwise.
            String tab = !NemoApplication.getSettings().customerHistoryKey().equalsIgnoreCase(ADDRESS) ? CUSTOMER : ADDRESS;

            return HistoryTaskListFragment.newInstance(mCustomerExternalcode, mCustomerAddress, tab, mActiveTasks);
        }
    }

    @Override
    public int getCount() {
        String historyKey = NemoApplication.getSettings().taskHistoryKey();
        boolean oneTab = NemoApplication.getSettings().taskHistoryOneTab();

        // A key counts as a tab when the task has its value and either one-tab mode is off or the
        // key is the configured one. For example, with one-tab off and only a workorder id and a
        // history address set, the count is 2; with one-tab on and the key "project" but no
        // project number, it is 0.
        if(mTask != null) {
            int pages = 0;
            if (mTask.workorderid != null && (historyKey.equalsIgnoreCase(WORKORDER) || !oneTab)) {
                pages++;
            }

            if (mTask.getProjectNumber() != null && (historyKey.equalsIgnoreCase(PROJECT) || !oneTab)) {
                pages++;
            }

            if (mTask.getCustomerExternalCode() != null && (historyKey.equalsIgnoreCase(CUSTOMER) || !oneTab)) {
                pages++;
            }

            if (mTask.getInstallationExternalCode() != null && (historyKey.equalsIgnoreCase(INSTALLATION) || !oneTab)) {
                pages++;
            }

            if (mTask.getAddressForHistory() != null && (historyKey.equalsIgnoreCase(ADDRESS) || !oneTab)) {
                pages++;
            }

            return pages;
        }
        else{
            return mCustomerExternalcode != null ? 1 : 0;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // In customer mode getTabPosition answers only for CUSTOMER, so the title falls through to
        // the customer title even when the fragment was given ADDRESS.
        if(getTabPosition(PROJECT) == position) {
            return Translation.Translate(mContext, R.string.history_project);
        }
        else if (getTabPosition(ADDRESS) == position){
            return Translation.Translate(mContext, R.string.history_address);
        }
        else if (getTabPosition(WORKORDER) == position){
            return Translation.Translate(mContext, R.string.history_workorder);
        }
        else if (getTabPosition(INSTALLATION) == position){
            return Translation.Translate(mContext, R.string.history_installation);
        }
        else{
            return Translation.Translate(mContext, R.string.history_customer);
        }
    }

    /**
     * Returns the page index for a key, or -1 when the key has no tab; since -1 never equals a
     * valid position, callers can compare with it directly.
     */
    public int getTabPosition(String key){
        String historyKey = NemoApplication.getSettings().taskHistoryKey();
        boolean oneTab = NemoApplication.getSettings().taskHistoryOneTab();

        if(mTask!= null) {
            int page = 0;

            // Without one-tab mode, page counts only the keys present ahead of the requested one;
            // with a workorder id and a history address, WORKORDER is 0 and ADDRESS is 1.
            if (!oneTab) {
                if (mTask.workorderid != null) {
                    if (key.equals(WORKORDER)) {
                        return page;
                    }

                    page++;
                }

                if (mTask.getProjectNumber() != null) {
                    if (key.equals(PROJECT)) {
                        return page;
                    }
                    page++;
                }

                if (mTask.getCustomerExternalCode() != null) {
                    if (key.equals(CUSTOMER)) {
                        return page;
                    }
                    page++;
                }

                if (mTask.getInstallationExternalCode() != null) {
                    if (key.equals(INSTALLATION)) {
                        return page;
                    }
                    page++;
                }

                if (mTask.getAddressForHistory() != null) {
                    if (key.equals(ADDRESS)) {
                        return page;
                    }
                    page++;
                }
            } else {
                // In one-tab mode the only tab is at 0, and only when the key is the configured
                // history key (compared ignoring case) and the task has that value.
                if ((historyKey.equalsIgnoreCase(key) && key.equals(PROJECT) && mTask.getProjectNumber() != null) ||
                        (historyKey.equalsIgnoreCase(key) && key.equals(CUSTOMER) && mTask.getCustomerExternalCode() != null) ||
                        (historyKey.equalsIgnoreCase(key) && key.equals(ADDRESS) && mTask.getAddressForHistory() != null) ||
                        (historyKey.equalsIgnoreCase(key) && key.equals(WORKORDER) && mTask.workorderid != null) ||
                        (historyKey.equalsIgnoreCase(key) && key.equals(INSTALLATION) && mTask.getInstallationExternalCode() != null)) {
                    return page;
                }
            }
        }
        else{
            if(mCustomerExternalcode != null && key.equals(CUSTOMER)){
                return 0;
            }
        }

        return -1;
    }
}
