package adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter that records each page fragment's tag so a page can be looked up later.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter {
  private final FragmentManager mFragmentManager;
  private final SparseArray<String> mFragmentTags;


  public TabPagerAdapter(FragmentManager fm) {
    // Only the visible page is resumed; the other pages stop at STARTED.
    super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    mFragmentManager = fm;
    mFragmentTags = new SparseArray<>();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // super may return a fragment restored by the FragmentManager instead of a new one, so the tag
    // is taken from whatever comes back.
    Object fragment = super.instantiateItem(container, position);
    if (fragment instanceof Fragment) {
      String tag = ((Fragment) fragment).getTag();
      mFragmentTags.put(position, tag);
    }
    return fragment;
  }
  abstract public CharSequence getPageTitle(int position);

  /**
   * Get a page fragment that has been added by this adapter. Null if no fragment is available for that position.
   * @param position the page index
   * @return the fragment or null
   */
  public Fragment getFragment(int position) {
    // Pages never instantiated give null. A recorded tag can also give null once its fragment has
    // been removed.
    String tag = mFragmentTags.get(position);
    if (tag == null) {
      return null;
    }
    return mFragmentManager.findFragmentByTag(tag);
  }
}
