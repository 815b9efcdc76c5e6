/*
 * An ArrayAdapter whose filter matches items by a case-insensitive substring of their toString
 * text. The adapter reads its count and items from its own list reference, which the filter swaps
 * for each result list. The first filter run snapshots the full list, so later runs, including an
 * empty constraint, filter from the unfiltered items.
 */
package adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class ArrayAdapterFilter<T> extends ArrayAdapter<T> {

    /**
     * Currently shown items; starts as the list passed in and is replaced by each filter result.
     */
    private List<T> mObjects;
    /**
     * Copy of the full items, taken on the first filter run and reused on every later run.
     */
    private ArrayList<T> mOriginalValues;
    private ArrayFilter mFilter;

    public ArrayAdapterFilter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        mObjects = objects;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public Filter getFilter() {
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
                mOriginalValues = new ArrayList<T>(mObjects);
            }

            // An empty or null constraint restores a copy of every original item.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list = new ArrayList<T>(mOriginalValues);
                results.values = list;
                results.count = list.size();
            } else {

                // Both sides are lower-cased in the default locale, so "AB" matches "xab".
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<T> values = new ArrayList<T>(mOriginalValues);
                final int count = values.size();

                ArrayList<T> newValues = new ArrayList<T>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    final String valueText = value.toString().toLowerCase();

                    // Matching is by containment anywhere, not only at the start: with prefix
                    // "an", "Banana" matches.
                    if (valueText.contains(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].contains(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mObjects = (List<T>) results.values;
            // An empty result invalidates the data set instead of only reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
