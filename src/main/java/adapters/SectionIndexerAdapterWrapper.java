/*
 * Wraps a sticky-headers adapter and passes every SectionIndexer call straight to that same
 * adapter, adding no logic of its own.
 */
package adapters;

import android.content.Context;
import android.widget.SectionIndexer;

public class SectionIndexerAdapterWrapper extends AdapterWrapper  implements SectionIndexer {

  public SectionIndexer mSectionIndexerDelegate;

  public SectionIndexerAdapterWrapper(Context context, StickyListHeadersAdapter adapter) {
    super(context, adapter);
    // Throws ClassCastException at construction if the adapter does not also implement
    // SectionIndexer.
    mSectionIndexerDelegate = (SectionIndexer)adapter;
  }

  @Override
  public int getPositionForSection(int section) {
    return mSectionIndexerDelegate.getPositionForSection(section);
  }

  @Override
  public int getSectionForPosition(int position) {
    return mSectionIndexerDelegate.getSectionForPosition(position);
  }

  @Override
  public Object[] getSections() {
    return mSectionIndexerDelegate.getSections();
  }
}
