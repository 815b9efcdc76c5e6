/*
 * Shows a task's action types as list rows, each with its description and a status mark whose
 * visibility and colour come from the action state the task has recorded for it. Optional sticky
 * headers group rows by the action's external object id. getHeaderId decides which rows share a
 * header, and getHeaderView fills in that header's text. getFilter narrows the rows to the entries
 * of the construction-time copy that match a lowercase constraint. It then puts them back into the
 * adapter's own list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MAS.Installation;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Actionstatuscode;
import businessobjects.Registration.ActionStateRegistration;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import views.IconTextView;

public class ActionAdapter extends ArrayAdapter<MasActionType> implements StickyListHeadersAdapter {

    private final LayoutInflater inflater;
    private final boolean mShowHeaders;
    private final Task mTask;
    /**
     * Copy of the starting list that every filtering run works from. It is kept apart because
     * publishResults calls clear() on the adapter's working list, and without this copy the
     * unfiltered items would be lost.
     */
    private final ArrayList<MasActionType> mOrig;

    public ActionAdapter(Context context, Task task, List<MasActionType> objects, boolean showHeaders) {
        super(context, R.layout.list_item_action, objects);
        mTask = task;
        inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mOrig = new ArrayList<>(objects);
        mShowHeaders = showHeaders;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MasActionType item = getItem(position);

        if(convertView==null){
            convertView = inflater.inflate(R.layout.list_item_action, parent,false);
        }

        if (item!=null){

            TextView textViewItem = convertView.findViewById(R.id.textview_action_description);

            textViewItem.setText(item.actiondescription);
            // Process action status
            String code = getActionStatus(item).internalcode;
            switch (code) {
                default:
                    convertView.findViewById(R.id.form_answered).setVisibility(View.INVISIBLE);
                    break;
                case "Finished":
                    convertView.findViewById(R.id.form_answered).setVisibility(View.VISIBLE);
                    // A finished action that still needs follow-up (needfollowup == 1) gets a red
                    // mark. Any other finished action gets a green one.
                    if (mTask.getActionState(item).needfollowup == 1) {
                        ((IconTextView) convertView.findViewById(R.id.form_answered)).setTextColor(ContextCompat.getColor(getContext(), R.color.red_pca));
                    } else {
                        ((IconTextView) convertView.findViewById(R.id.form_answered)).setTextColor(ContextCompat.getColor(getContext(), R.color.green_pca));
                    }
                    break;
                // Unfinished actions always get a red mark. Any other code, including "New", falls
                // to the default branch and hides the mark.
                case "Unfinished":
                    convertView.findViewById(R.id.form_answered).setVisibility(View.VISIBLE);
                    ((IconTextView) convertView.findViewById(R.id.form_answered)).setTextColor(ContextCompat.getColor(getContext(), R.color.red_pca));
            }

        }
        return convertView;
    }

    /**
     * Resolves the status shown for an action from the task's registration for it. A missing or
     * soft-deleted registration counts as "New", which is looked up through the shared dbHelper.
     */
    private Actionstatuscode getActionStatus(MasActionType action) {
        // Process action status
        ActionStateRegistration actionState = mTask.getActionState(action);
        if (actionState == null || actionState._deleted)
            return NemoApplication.dbHelper.getActionStatusCode("New");
        return actionState.code;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The working list is emptied before the filtered items are added, so rows from an
                // earlier filter never stay in the list.
                ActionAdapter.this.clear();
                if (results!= null && results.values!=null) {
                    addAll((List<MasActionType>) results.values);
                }

                // An empty result calls notifyDataSetInvalidated instead of notifyDataSetChanged,
                // so the list is redrawn as having no data.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<MasActionType> FilteredArrList;
                // Each run takes its own copy of the snapshot, and the result list handed back is
                // that copy or a new list. The list later passed to addAll is therefore never
                // mOrig itself.
                ArrayList<MasActionType> orig = new ArrayList<>(mOrig);

                FilteredArrList = new ArrayList<>();

                // Lowercasing with a fixed locale makes matching independent of the device
                // language. An empty constraint returns every original item.
                String prefix = constraint.toString().toLowerCase(Locale.US);

                if (prefix.length() == 0) {
                    LogInstrumentation.i("prefix is null or 0", "prefix is null or 0");
                    results.count = orig.size();
                    results.values = orig;
                } else {
                    for (MasActionType act : orig) {
                        // Whether an action matches is decided by its own filter method. Matching
                        // items keep their original order.
                        if (act.filter(prefix)) {
                            FilteredArrList.add(act);
                        }
                    }

                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        MasActionType item = getItem(position);
        // With headers turned off, no header view is built for any position.
        if (!mShowHeaders) return null;
        if(convertView==null){
            convertView = inflater.inflate(R.layout.list_item_group_header, parent,false);
        }

        if (item!=null){
            // The header text prefers the installation's description, then its external code, then
            // the action's raw externalobjectid when no installation is found.
            Installation install = mTask.getCustomerDetails().getInstallationByExternalCode(item.externalobjectid);
            if (install!=null && install.description!=null) {
                TextView textViewItem = convertView.findViewById(R.id.textview_group);
                textViewItem.setText(install.description);
            } else
                if (install!=null) {
                    TextView textViewItem = convertView.findViewById(R.id.textview_group);
                    textViewItem.setText(install.externalcode);
                } else {
                    TextView textViewItem = convertView.findViewById(R.id.textview_group);
                    textViewItem.setText(item.externalobjectid);
                }
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        //the characters of the external object id, in order, are combined into the header id
        MasActionType action = getItem(position);
        // Two different ids whose hashCode values are equal get the same header id.
        long result = 0;

        // Example: externalobjectid "AB" gives 65 * 31 + 66 = 2081. A missing id, or headers turned off,
        // gives 0.
        if (action!=null && action.externalobjectid!=null && mShowHeaders)
            result = action.externalobjectid.hashCode();

        return result;
    }
}
