/*
 * Lists installations in sticky-header groups: each row shows the installation's text, and the
 * header above a group shows its parent installation or, failing that, the parent string. Header
 * ids tell the list which rows share a header, and each id is derived from the parent string.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MAS.Installation;

import com.mivalin.nemofive.R;

import java.util.List;

public class ChildInstallationAdapter extends ArrayAdapter<Installation> implements StickyListHeadersAdapter {

    private final LayoutInflater inflater;

    public ChildInstallationAdapter(Context context, List<Installation> installations) {
        super(context, R.layout.spinner_item, installations);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        Installation item = getItem(position);
        View rowView;

        if (contentView == null) {
            // The spinner item layout is itself a TextView, so the row is cast directly.
            rowView = inflater.inflate(R.layout.spinner_item, parent, false);
        } else {
            rowView = contentView;
        }

        if (item != null) {
            ((TextView) rowView).setText(item.toString());
        } else {
            ((TextView) rowView).setText("");
        }

        return rowView;
    }

    @Override
    public View getHeaderView(int position, View contentView, ViewGroup parent) {
        Installation item = getItem(position);
        View rowView;

        if (contentView == null) {
            rowView = inflater.inflate(R.layout.list_item_group_header, parent, false);
        } else {
            rowView = contentView;
        }

        // A parent installation object takes precedence over the parent string; with neither, the
        // header is blank.
        if (item != null && item.parentinstallation != null) {
            ((TextView) rowView.findViewById(R.id.textview_group)).setText(item.parentinstallation.toString());
        } else if (item != null && item.parent != null) {
            ((TextView) rowView.findViewById(R.id.textview_group)).setText(item.parent);
        } else {
            ((TextView) rowView.findViewById(R.id.textview_group)).setText("");
        }

        return rowView;
    }

    @Override
    public long getHeaderId(int position) {
        Installation item = getItem(position);

        // Items without a parent all share header id 0.
        long headerId = 0;

        if (item != null && item.parent != null) {
            try {
                // A numeric parent is used as the id, e.g. "42" gives 42. The header text may come
                // from parentinstallation, but the id only ever comes from parent.
                headerId = Integer.parseInt(item.parent);
            } catch (Exception e) {
                // non-numeric parent: its characters, in order, give the id
                headerId = item.parent.hashCode();
            }
        }

        return headerId;
    }
}
