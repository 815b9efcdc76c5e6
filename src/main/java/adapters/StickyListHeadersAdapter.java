package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * List adapter that also supplies a header view and a header id for each item.
 */
public abstract interface StickyListHeadersAdapter extends se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
  /**
   * convertView may be a previously used header view to reuse, or null.
   */
  public abstract View getHeaderView(int position, View convertView,
                                     ViewGroup parent);

  /**
   * Returns the header id for the item at the given position.
   *
   * @param position the index of the item
   * @return the header id for that particular position
   */
  public abstract long getHeaderId(int position);
}
