/*
 * Shows a filterable list of MarlinTask rows, each with a description, optional info, customer,
 * address and a date-plus-duration line. The adapter keeps its own current list in mTasks and
 * overrides getCount and getItem to read it, so once filtering has replaced mTasks, the rows
 * follow that list rather than the one given to the superclass. The first filter run copies the
 * full list into mOriginalValues. Every later run filters that copy, and publishResults swaps the
 * result into mTasks and redraws the list.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.Duration;
import businessobjects.Marlin.MarlinTask;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MarlinTaskAdapter extends ArrayAdapter<MarlinTask>{

    private final LayoutInflater inflater;
    /**
     * Created the first time getFilter is called and reused for every later filter request.
     */
    private ArrayFilter mFilter;
    /**
     * Full unfiltered list, copied from mTasks on the first filtering pass and never rebuilt
     * afterwards, so every later filter starts from that first copy.
     */
    private ArrayList<MarlinTask> mOriginalValues;
    /**
     * List currently shown; it starts as the constructor's list and is replaced by each published
     * filter result.
     */
    private List<MarlinTask> mTasks;

    public MarlinTaskAdapter(Context context, List<MarlinTask> objects) {
        super(context, R.layout.list_item_task, objects);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mTasks = objects;
    }

    @Override
    public int getCount() {
        if(mTasks != null)
            return mTasks.size();
        return 0;
    }

    @Override
    public MarlinTask getItem(int position) {
        // A position at or past the end gives null instead of throwing, and getView then returns
        // the row without filling it.
        if(mTasks != null && mTasks.size() > position)
            return mTasks.get(position);
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MarlinTask task = this.getItem(position);

        // Recycled rows are reused as they are, so each field below is always set, with empty text
        // or GONE where there is no value, to clear what an earlier task left behind.
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_marlintask, parent, false);
        }

        if(task != null) {

            TextView textview_description = convertView.findViewById(R.id.textview_task_description);
            textview_description.setText(task.description);

            if(task.info != null) {
                TextView textview_info = convertView.findViewById(R.id.textview_task_info);
                textview_info.setText(task.info);
                convertView.findViewById(R.id.textview_task_info).setVisibility(View.VISIBLE);
            }
            else
                convertView.findViewById(R.id.textview_task_info).setVisibility(View.GONE);

            if(task.customer != null) {
                TextView textview_customer = convertView.findViewById(R.id.textview_task_customer);
                textview_customer.setText(task.customer.name);
            }
            else {
                ((TextView) convertView.findViewById(R.id.textview_task_customer)).setText("");
            }

            if(task.address != null) {
                ((TextView) convertView.findViewById(R.id.textview_task_address)).setText(task.address.getStreetAddress());
                ((TextView) convertView.findViewById(R.id.textview_task_city)).setText(Utils.join(" ",
                        task.address.getZipcode(), task.address.getCity()));
            }
            else {
                ((TextView) convertView.findViewById(R.id.textview_task_address)).setText("");
                ((TextView) convertView.findViewById(R.id.textview_task_city)).setText("");
            }

            // duration is in minutes, Duration expects milliseconds
            if(task.appointment != null && task.appointment.earliestarrivaldatetime != null) {
                // The appointment's earliest arrival comes first; the start date is used only when
                // that is missing, then the duration alone, and otherwise the line is blanked.
                String str = Constants.DATETIME_FORMAT_DATE().format(task.appointment.earliestarrivaldatetime);
                if(task.duration != null) {
                    // A duration of 1.5 minutes becomes 90000 milliseconds here; intValue drops
                    // any fractional milliseconds.
                    Duration duration = new Duration(task.duration.multiply(new BigDecimal(60000)).intValue());
                    str = Utils.join(" ", str, Duration.getDurationText(duration));
                }
                ((TextView) convertView.findViewById(R.id.textview_task_datetime)).setText(str);
            }
            else if(task.startdate != null) {
                String str = Constants.DATETIME_FORMAT_DATE().format(task.startdate);
                if(task.duration != null) {
                    Duration duration = new Duration(task.duration.multiply(new BigDecimal(60000)).intValue());
                    str = Utils.join(" ", str, Duration.getDurationText(duration));
                }
                ((TextView) convertView.findViewById(R.id.textview_task_datetime)).setText(str);
            }
            else if(task.duration != null) {
                // With no date at all, the line shows only the duration text.
                Duration duration = new Duration(task.duration.multiply(new BigDecimal(60000)).intValue());
                ((TextView) convertView.findViewById(R.id.textview_task_datetime)).setText(Duration.getDurationText(duration));
            }
            else {
                ((TextView) convertView.findViewById(R.id.textview_task_datetime)).setText("");
            }
        }
        return convertView;
    }

    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {
        /**
         * Matching always runs on the full copy, so a null or empty prefix returns a copy of the
         * whole list and undoes any earlier filter.
         */
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<MarlinTask>();
                if(mTasks != null) {
                    mOriginalValues.addAll(mTasks);
                }
            }

            if (prefix != null && prefix.length() != 0) {
                final String prefixString = prefix.toString().toLowerCase();

                // Iterates over a fresh copy of the full list, so the loop reads a list that this
                // pass does not change.
                final ArrayList<MarlinTask> values = new ArrayList<MarlinTask>(mOriginalValues);

                final int count = values.size();
                final ArrayList<MarlinTask> newValues = new ArrayList<MarlinTask>();

                for (int i = 0; i < count; i++) {
                    final MarlinTask value = values.get(i);
                    final boolean fits = fitsTaskFilter(value, prefixString);

                    if (fits) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            else {
                final ArrayList<MarlinTask> values = new ArrayList<MarlinTask>(mOriginalValues);
                results.values = values;
                results.count = values.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Replaces the displayed list; getCount and getItem read mTasks, so the new rows
            // appear on the next redraw.
            mTasks = (List<MarlinTask>)results.values;

            // An empty result invalidates the data set instead of only signalling a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /**
         * Matches when the lowered text appears anywhere in the field (contains, not startsWith)
         * in the description, info, task id, customer name, street, city or zipcode. For example,
         * "dam" matches a city "Rotterdam". The prefix was already lowered by performFiltering.
         */
        private boolean fitsTaskFilter(MarlinTask task, String prefixString) {
            if(task.description != null && task.description.toLowerCase().contains(prefixString))
                return true;
            if(task.info != null && task.info.toLowerCase().contains(prefixString))
                return true;
            if(task.taskid != null && task.taskid.toLowerCase().contains(prefixString))
                return true;
            if(task.customer != null && task.customer.name.toLowerCase().contains(prefixString))
                return true;
            if(task.address != null) {
                if(task.address.street != null && task.address.street.toLowerCase().contains(prefixString))
                    return true;
                if(task.address.city != null && task.address.city.toLowerCase().contains(prefixString))
                    return true;
                if(task.address.zipcode != null && task.address.zipcode.toLowerCase().contains(prefixString))
                    return true;
            }
            return false;
        }
    }


}
