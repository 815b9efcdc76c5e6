package views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The stickylistheaders library's list under the project's own name, as the layouts inflate it;
 * it takes the project's adapters because their interface extends the library's.
 */
public class StickyListHeadersListView extends se.emilsjolander.stickylistheaders.StickyListHeadersListView {

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
