package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import adapters.StickyListHeadersAdapter;

/**
 * The stickylistheaders library's list, typed for the project's adapters. setAdapter is the
 * library's, which accepts the project's adapters because their interface extends the library's.
 */
public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the adapter that was set, not the library's wrapper around it, or null.
     */
    @Override
    public StickyListHeadersAdapter getAdapter() {
        return (StickyListHeadersAdapter) super.getAdapter();
    }

    public void setOnHeaderClickListener(final OnHeaderClickListener listener) {
        super.setOnHeaderClickListener((l, header, itemPosition, headerId, currentlySticky) ->
                listener.onHeaderClick(this, header, itemPosition, headerId, currentlySticky));
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky);
    }
}
