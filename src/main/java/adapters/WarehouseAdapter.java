/*
 * Lists warehouses with their code and name, highlights active ones and supports filtering by
 * typed text. The constructor keeps a copy of the starting list in mOrig. performFiltering always
 * searches that copy on the filter's worker thread, and publishResults replaces the adapter's
 * contents with the matches on the UI thread.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import businessobjects.MDS.Warehouse;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import views.LabeledTextView;

public class WarehouseAdapter extends ArrayAdapter<Warehouse> {
    /**
     * Unfiltered snapshot that the filter reads, so each new text is matched against all
     * warehouses and not against the previous result.
     */
    private final ArrayList<Warehouse> mOrig;
    private final LayoutInflater inflater;

    public WarehouseAdapter(Context context, List<Warehouse> items) {
        super(context, R.layout.list_item_warehouse, items);
        // A copy is needed because clear and addAll in publishResults change the list the adapter
        // was built with.
        this.mOrig = new ArrayList<>(items);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Warehouse item = this.getItem(position);

        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_warehouse, parent, false);
        }

        if(item != null) {
            LabeledTextView externalcode = convertView.findViewById(R.id.field_externalcode);
            externalcode.setContentText(item.getExternalcode());
            LabeledTextView name = convertView.findViewById(R.id.field_name);
            name.setContentText(item.getName());

            // The background is set on both branches, so a recycled row never keeps another item's
            // highlight.
            if(item.active) {
                convertView.setBackgroundResource(R.drawable.item_selected_pca);
            }else{
                convertView.setBackgroundResource(R.color.transparent);
            }
        }

        return convertView;
    }


    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the contents as a whole: cleared first, then filled with the matches.
                WarehouseAdapter.this.clear();
                if(results != null && results.values != null) {
                    WarehouseAdapter.this.addAll((List<Warehouse>)results.values);
                }
                // With matches the list refreshes; with none the data is marked invalid.
                if (results != null && results.count > 0) {
                    WarehouseAdapter.this.notifyDataSetChanged();
                } else {
                    WarehouseAdapter.this.notifyDataSetInvalidated();
                }

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // Works on a fresh copy of the snapshot.
                ArrayList<Warehouse> allWarehouses = new ArrayList<>(mOrig);
                ArrayList<Warehouse> newValues = new ArrayList<>();
                // Lowercased with Locale.US, and the match itself is left to Warehouse.filter. A
                // null or empty text returns every warehouse, so clearing the search text brings
                // back the full list.
                final String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.US);

                if (prefix.isEmpty()) {
                    LogInstrumentation.i("prefix is null or 0", "prefix is null or 0");
                    results.values = allWarehouses;
                    results.count = allWarehouses.size();
                } else {
                    for (Warehouse value : allWarehouses) {
                        if (value.filter(prefix)) {
                            newValues.add(value);
                        }
                    }
                    results.count = newValues.size();
                    results.values = newValues;
                }

                return results;
            }
        };
    }

}
