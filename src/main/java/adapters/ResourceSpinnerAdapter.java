/*
 * Shows resources in a spinner list with full name, login name and a team-member marker, and
 * groups them under sticky headers that separate third-party resources from own-service ones. The
 * visible items come from mResources, which getCount and getItem read instead of the base
 * adapter's storage; the filter replaces that list with its matches. On its first run the filter
 * copies the current list into mOriginalValues, and later filter passes start from that copy.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;

public class ResourceSpinnerAdapter extends ArrayAdapter<MDSResource> implements StickyListHeadersAdapter {

  private final LayoutInflater inflater;
  private ArrayFilter               mFilter;
  private ArrayList<MDSResource> mOriginalValues;
  /**
   * When true, the login name is neither displayed nor searched by the filter.
   */
  private boolean mNoUserName = false;
  /**
   * List currently shown; it starts as the constructor's list and publishResults swaps it for
   * filter results.
   */
  private List<MDSResource> mResources;



  public ResourceSpinnerAdapter(Context c, List<MDSResource> mResourceList) {
    super(c, R.layout.list_item_user_spinner, mResourceList);
    inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mResources = mResourceList;
  }

  public ResourceSpinnerAdapter(Context c, List<MDSResource> mResourceList, boolean noName) {
    super(c, R.layout.list_item_user_spinner, mResourceList);
    inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mResources = mResourceList;
    mNoUserName = noName;
  }

  @Override
  public int getCount() {
    if (mResources != null) {
      return mResources.size();
    } else {
      return 0;
    }
  }

  @Override
  public MDSResource getItem(int position) {
    // Positions past the end of the current, possibly filtered, list yield null instead of
    // throwing; getView and the header methods handle null.
    if (mResources != null && mResources.size() > position) {
      return mResources.get(position);
    } else {
      return null;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    MDSResource mdsResource = getItem(position);

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_user_spinner, parent, false);
      // Hiding happens only when a row is inflated; every row of this adapter shares the same
      // flag, so recycled rows already have the login name hidden.
      if(mNoUserName) {
        convertView.findViewById(R.id.username).setVisibility(View.GONE);
      }
    }

    if(mdsResource != null) {
      TextView tvFullName = convertView.findViewById(R.id.fullname);
      tvFullName.setText(mdsResource.getName());
      TextView tvUserName = convertView.findViewById(R.id.username);
      tvUserName.setText(mdsResource.loginname);
      // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift
      // between team members and others.
      convertView.findViewById(R.id.teammember).setVisibility(!mdsResource.teammeber ? View.INVISIBLE : View.VISIBLE);
    }

    return convertView;
  }

  @Override
  public Filter getFilter() {
    if (mFilter == null) {
      mFilter = new ResourceSpinnerAdapter.ArrayFilter();
    }
    return mFilter;
  }


  private class ArrayFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence prefix) {

      FilterResults results = new FilterResults();

      // Snapshot taken once; later passes, including an empty prefix, filter this copy and not the
      // current mResources.
      if (mOriginalValues == null) {
        mOriginalValues = new ArrayList<>(mResources);
      }

      if (prefix == null || prefix.length() == 0) {
        ArrayList<MDSResource> list = new ArrayList<>(mOriginalValues);
        results.values = list;
        results.count = list.size();
      } else {
        // Matching is case-insensitive: each space-separated word must match, and a word may match
        // any searched field. Example: "an smi" keeps a resource with first name Anna and last
        // name Smith, since "an" is in "anna" and "smi" in "smith". Consecutive spaces give empty
        // words, which match any resource with at least one non-null searched field.
        String[] words = prefix.toString().split(" ");

        ArrayList<MDSResource> list = new ArrayList<>(mOriginalValues);
        final int count = list.size();

        ArrayList<MDSResource> newValues = new ArrayList<>();

        for (int i = 0; i < count; i++) {
          MDSResource item = list.get(i);

          boolean filterOk = true;
          for(String word: words) {
            boolean fit = fitsTaskFilter(item, word.toLowerCase());
            if (!fit) {
              filterOk = false;
              break;
            }
          }
          if (filterOk) {
            newValues.add(item);
          }
        }

        results.values = newValues;
        results.count = newValues.size();
      }

      return results;
    }

    /**
     * Returns true at the first field containing the lowercased word; the login name is checked
     * only when it is displayed.
     */
    private boolean fitsTaskFilter(MDSResource resource, String word) {
      if (!mNoUserName && resource.loginname != null) {
        String loginName = resource.loginname;
        if (loginName.toLowerCase().contains(word)) {
          return true;
        }
      }

      if (resource.firstname != null) {
        if (resource.firstname.toLowerCase().contains(word)) {
          return true;
        }
      }

      if (resource.middlename != null) {
        if (resource.middlename.toLowerCase().contains(word)) {
          return true;
        }
      }

      if (resource.lastname != null) {
        if (resource.lastname.toLowerCase().contains(word)) {
          return true;
        }
      }

      return false;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Swapping mResources changes what getCount and getItem return; an empty result invalidates
      // the data set instead of just signalling a change.
      mResources = (List<MDSResource>)results.values;
      if (results.count > 0) {
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }
    }
  }

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    MDSResource mdsResource = getItem(position);
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_group_header, parent, false);
    }

    if(mdsResource != null && mdsResource.isThirdParty()) {
      TextView headerTextView = convertView.findViewById(R.id.textview_group);
      headerTextView.setText(Translation.Translate(getContext(), R.string.thirdparty));
    } else {
      TextView headerTextView = convertView.findViewById(R.id.textview_group);
      headerTextView.setText(Translation.Translate(getContext(), R.string.ownservice));
    }

    return convertView;
  }

  @Override
  public long getHeaderId(int position) {
    MDSResource mdsResource = getItem(position);
    // Header id 1 groups third-party resources and 0 everything else, including positions with no
    // item, matching the text chosen in getHeaderView.
    if(mdsResource != null && mdsResource.isThirdParty()) {
      return 1;
    }
    return 0;
  }

}
