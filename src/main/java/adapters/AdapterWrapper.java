/*
 * Passes each call for the list rows (count, item, id, view) and each call for the sticky headers
 * (header view, header id) unchanged to the adapter given at construction.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Sticky-header adapter that forwards to the wrapped adapter.
 */
public class AdapterWrapper extends BaseAdapter implements StickyListHeadersAdapter {

    protected final StickyListHeadersAdapter mDelegate;

    public AdapterWrapper(Context context, StickyListHeadersAdapter adapter) {
        // The adapter is required: it is not null-checked, and every method dereferences it.
        mDelegate = adapter;
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDelegate.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mDelegate.getView(position, convertView, parent);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return mDelegate.getHeaderView(position, convertView, parent);
    }

    @Override
    public long getHeaderId(int position) {
        return mDelegate.getHeaderId(position);
    }
}
