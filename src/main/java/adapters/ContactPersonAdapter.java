/*
 * Shows contact persons in a list and narrows them by a typed prefix. The constructor keeps its
 * own copy of the starting list in mOrig, so each filter run starts from the full set and not from
 * whatever the adapter shows after an earlier filter. performFiltering, which the Filter framework
 * runs off the UI thread, picks matches through Contactperson.filter, and publishResults then
 * swaps the adapter's contents for the matches.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import businessobjects.MAS.Contactperson;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactPersonAdapter extends ArrayAdapter<Contactperson> {

    /**
     * Snapshot of the items as they were at construction; items later added to or removed from the
     * adapter are not seen by the filter.
     */
    private final ArrayList<Contactperson> mOrig;
    private final LayoutInflater mInflater;

    public ContactPersonAdapter(Context context, int resource, List<Contactperson> data) {
        super(context, resource, data);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The copy matters because ArrayAdapter keeps the given list as its backing list, so
        // clear() in publishResults would otherwise also empty mOrig.
        mOrig = new ArrayList<>(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contactperson contactPerson = getItem(position);
        // A recycled row is reused as is and only a new row is inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_contactperson, parent, false);
        }
        // The row text is the item's toString().
        if (contactPerson != null) {
            ((TextView) convertView.findViewById(R.id.name_text)).setText(contactPerson.toString());
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The adapter is cleared before adding, so results replace the current rows
                // instead of being appended; null results leave the list empty.
                clear();
                if (results != null && results.values != null) {
                    addAll((List<Contactperson>) results.values);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();
                ArrayList<Contactperson> allContactPersons = new ArrayList<>(mOrig);
                ArrayList<Contactperson> values = new ArrayList<>();
                // The prefix is lowercased with a fixed locale, so Contactperson.filter always
                // gets lowercase text no matter what the device locale is.
                String prefixString = prefix.toString().toLowerCase(Locale.US);
                // An empty prefix, such as a cleared search box, brings back every original item.
                if (prefixString.isEmpty()) {
                    LogInstrumentation.i("prefix is null or 0", "prefix is null or 0");
                    // no prefix, add all original values to results
                    results.values = allContactPersons;
                    results.count = allContactPersons.size();
                } else {
                    for (Contactperson value : allContactPersons) {
                        if (value.filter(prefixString)) {
                            values.add(value);
                        }
                    }
                    results.count = values.size();
                    results.values = values;
                }

                return results;
            }
        };
    }

}
