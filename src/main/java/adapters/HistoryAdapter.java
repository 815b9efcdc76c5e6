/*
 * Renders DASTask rows in a list with sticky day headers and a word filter. getView builds each
 * row as a vertical LinearLayout holding a header (feature icons and a state label) and a content
 * view from the configured task-list Layout, and finds both parts again by id when a row is
 * recycled. getHeaderId and getHeaderView group rows by the date of the finished state, else the
 * current state, else the present time. ArrayFilter replaces mTasks with the matching tasks, and
 * getCount, getItem and both header methods read mTasks, so every visible position refers to the
 * filtered list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.Constants;
import businessobjects.DAS.DASTask;
import businessobjects.MDS.Settings.Layout;
import businessobjects.MDS.Translation;
import businessobjects.Time;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import views.IconTextView;

public class HistoryAdapter extends ArrayAdapter<DASTask> implements StickyListHeadersAdapter {

    private final Context mContext;

    private final LayoutInflater inflater;

    /**
     * Starts as the list passed to the constructor and is replaced by each filter result, so it
     * always holds what is currently shown.
     */
    private List<DASTask> mTasks;

    /**
     * Full snapshot taken at the first filtering, so later filters start from every task instead
     * of from the list an earlier filter narrowed.
     */
    private ArrayList<DASTask> mOriginalValues;

    private ArrayFilter mFilter;

    public HistoryAdapter(Context context, List<DASTask> tasks) {
        super(context, R.layout.list_item_task_history, tasks);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContext = context;
        mTasks = tasks;
    }

    /**
     * Overridden to read mTasks, so the count follows the filtered list rather than the list held
     * by ArrayAdapter.
     */
    @Override
    public int getCount() {
        return mTasks.size();
    }

    @Override
    public DASTask getItem(int position) {
        return mTasks.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DASTask task = getItem(position);

        View rowHeader;
        View rowContent;
        View rowLayout;

        // The boolean resource picks the detailed or the simple task-list layout from the
        // settings; either may be null, which selects the fixed fallback layout below.
        Layout layout = null;
        if (getContext().getResources().getBoolean(R.bool.detailedTaskList))
            layout = NemoApplication.getSettings().tasklistlayout();
        else
            layout = NemoApplication.getSettings().tasklistlayoutsimple();

        // New rows are built only when nothing can be recycled; a recycled row already holds its
        // header and content, found by id in the else branch.
        if(convertView == null) {
            rowLayout = new LinearLayout(getContext());

            ((LinearLayout) rowLayout).setOrientation(LinearLayout.VERTICAL);
            rowLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            rowHeader = inflater.inflate(R.layout.list_item_task_header, parent, false);

            ((LinearLayout)rowLayout).addView(rowHeader);

            if (layout != null){
                // The content view gets row_content_task so that a recycled row can find it again
                // with findViewById.
                rowContent = layout.inflate(getContext(), (LinearLayout) rowLayout);
                rowContent.setId(R.id.row_content_task);
            }
            else{
                // Without a configured Layout the row is rebuilt from the fixed history item
                // layout, and no values are bound to it further down.
                rowLayout = new LinearLayout(mContext);

                ((LinearLayout) rowLayout).setOrientation(LinearLayout.VERTICAL);
                rowLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                rowHeader = inflater.inflate(R.layout.list_item_task_header, parent, false);
                ((LinearLayout)rowLayout).addView(rowHeader);
                rowContent = inflater.inflate(R.layout.list_item_task_history, parent, false);
            }

            ((LinearLayout)rowLayout).addView(rowContent);
        }
        else {
            // The header and content are found by id, so they must carry row_header_task and
            // row_content_task when first built.
            rowLayout = convertView;
            rowHeader = rowLayout.findViewById(R.id.row_header_task);
            rowContent = rowLayout.findViewById(R.id.row_content_task);
        }

        if(task != null) {

            LinearLayout iconLayout = rowHeader.findViewById(R.id.icons);

            TextView taskStatus = rowHeader.findViewById(R.id.textview_task_status);

            // Each icon is shown only while its collection on the task is non-empty; setIcon
            // creates the icon on first use and afterwards only toggles its visibility.
            setIcon(iconLayout, "iconMaterials", R.string.barcodeicon, !task.getMaterials().isEmpty());
            setIcon(iconLayout, "iconHours", R.string.clockoicon, !task.getHours().isEmpty());
            setIcon(iconLayout, "iconActions", R.string.cogicon, !task.getActionAnswerRegistrations().isEmpty());
            setIcon(iconLayout, "iconForms", R.string.filetexticon, !task.getFormRegistrations().isEmpty());
            setIcon(iconLayout, "iconPhotos", R.string.cameraretroicon, !task.getImages().isEmpty());
            setIcon(iconLayout, "iconSolutions", R.string.lightbulbicon, !task.getSolutions().isEmpty());
            setIcon(iconLayout, "iconComment", R.string.commentsicon, !task.getComments().isEmpty());

            // A finished state takes precedence over the current state. When neither exists, the
            // status label is cleared.
            if (task.finishedState() != null){
                taskStatus.setText(task.finishedState().code.description);
                taskStatus.setTextColor(ContextCompat.getColor(mContext, task.finishedState().code.getColor(mContext)));
            }
            else if (task.currentState() != null){
                taskStatus.setText(task.currentState().code.description);
                taskStatus.setTextColor(ContextCompat.getColor(mContext, task.currentState().code.getColor(mContext)));
            }
            else {
                taskStatus.setText("");
            }

            if (layout != null){
                // Only a configured Layout knows how to fill its content view from the task.
                layout.bindValues(task, rowContent);
            }
        }

        return rowLayout;
    }

    /**
     * Filter
     */
    @Override
    public Filter getFilter() {
        // Created once and reused, so the snapshot in mOriginalValues is shared by every
        // filtering.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }

        return mFilter;
    }

    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<>(mTasks);
            }

            // An empty or null constraint restores a copy of the full snapshot.
            if (prefix == null || prefix.length() == 0 ) {
                ArrayList<DASTask> list = new ArrayList<>(mOriginalValues);
                results.values = list;
                results.count = list.size();
            }
            else {
                // Splits on single spaces, so two spaces in a row give an empty word, which is
                // contained in any non-null text field checked with contains.
                String[] filters = prefix.toString().split(" ");

                // Filtering works on a copy of the snapshot, not on mOriginalValues itself.
                ArrayList<DASTask> originalList = new ArrayList<>(mOriginalValues);
                int count = originalList.size();

                final ArrayList<DASTask> newValues = new ArrayList<>();

                for(int i = 0; i < count; i++) {
                    DASTask task = originalList.get(i);

                    // A task is kept only when it matches every filter word
                    boolean fitsAll = true;
                    for (String filter : filters) {
                        // Each word is lower-cased here, and fitsTaskFilter lower-cases the
                        // fields, so matching ignores case.
                        if (!fitsTaskFilter(task, filter.toLowerCase())){
                            fitsAll = false;
                            break;
                        }
                    }

                    if (fitsAll) {
                        newValues.add(task);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            mTasks = (List<DASTask>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * Returns true on the first field that contains the word, and false when details are
         * missing or no field matches.
         */
        private boolean fitsTaskFilter(DASTask task, String filter) {
            if(task.getDetails() != null) {
                if (task.getDetails().description1 != null && task.getDetails().description1.toLowerCase().contains(filter)){
                    return true;
                }

                if (task.getDetails().description2 != null && task.getDetails().description2.toLowerCase().contains(filter)){
                    return true;
                }

                if (task.getDetails().comments != null && task.getDetails().comments.toLowerCase().contains(filter)){
                    return true;
                }

                if (task.getDetails().externaltaskid != null && task.getDetails().externaltaskid.toLowerCase().contains(filter)){
                    return true;
                }

                if (task.getDetails().externalworkorderid != null && task.getDetails().externalworkorderid.toLowerCase().contains(filter)){
                    return true;
                }

                if (task.getDetails().customer != null && task.getDetails().customer.details != null) {
                    if (task.getDetails().customer.details.name != null && task.getDetails().customer.details.name.toLowerCase().contains(filter)) {
                        return true;
                    }

                    if (task.getDetails().customer.details.address != null) {
                        if (task.getDetails().customer.details.address.street != null && task.getDetails().customer.details.address.street.toLowerCase().contains(filter)) {
                            return true;
                        }

                        // The house number must equal the whole word, not just contain it, so "1"
                        // matches number 1 but not 12.
                        if (task.getDetails().customer.details.address.nr != null && task.getDetails().customer.details.address.nr.toString().equals(filter)) {
                            return true;
                        }

                        if (task.getDetails().customer.details.address.city != null && task.getDetails().customer.details.address.city.toLowerCase().contains(filter)) {
                            return true;
                        }

                        if (task.getDetails().customer.details.address.zipcode != null && task.getDetails().customer.details.address.zipcode.toLowerCase().contains(filter)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Header
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        DASTask task = mTasks.get(position);

        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_item_group_header,parent, false);

        String title;
        // Timesheet tasks get a fixed translated title instead of a date.
        if (task.getTaskClass().equals("Timesheet")) {
            title = Translation.Translate("timesheettasks");
        }
        else {
            // Uses the same date choice as getHeaderId: finished state first, then current state,
            // then the present time.
            Date date = task.finishedState() != null ? task.finishedState().timestamp : task.currentState() != null ? task.currentState().timestamp : Time.now();
            // The title is the short weekday name in the device locale, joined by a space to the
            // formatted date.
            String day = new SimpleDateFormat("EEE", Locale.getDefault()).format(date);
            String dayDate = Constants.DATE_FORMAT_DATE().format(date);
            title = Utils.join(" ", day, dayDate);
        }
        ((TextView) convertView.findViewById(R.id.textview_group)).setText(title);

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        DASTask task = mTasks.get(i);

        // Tasks without a finished state are grouped by their current state, or under the current
        // day when they have neither.
        Date date = task != null && task.finishedState() != null ? task.finishedState().timestamp : task != null && task.currentState() != null ? task.currentState().timestamp : Time.now();
        // Dashes are stripped and the rest is parsed as a long, so tasks on the same formatted day
        // share one id and one header; parseLong throws if any other non-digit remains.
        String headerId = Constants.DATE_FORMAT_DATE().format(date).replace("-","");

        return Long.parseLong(headerId);
    }

    /**
     * Icons are looked up by tag, so each name is added to a header only once and recycled headers
     * reuse it.
     */
    private void setIcon(LinearLayout parent, String name, int iconId, boolean isVisible){
        IconTextView icon = parent.findViewWithTag(name);

        if(icon == null) {
            icon = new IconTextView(getContext());
            icon.setTag(name);
            icon.setText(iconId);

            // Each new icon is 22 dp wide with a 4 dp right margin; GONE rather than INVISIBLE
            // lets hidden icons take up no space.
            int iconW = (int) Utils.Views.getDpPixels(parent.getContext(), 22);
            int iconM = (int) Utils.Views.getDpPixels(parent.getContext(), 4);

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(iconW, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setMargins(0, 0, iconM, 0);
            icon.setLayoutParams(layout);

            parent.addView(icon);
        }

        icon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the currently shown list, which is the filtered list after filtering.
     */
    public List<DASTask> getItems(){
        return mTasks;
    }
}
