/*
 * Shows one total per row in the week-activity layout: the description of the indirect hour code,
 * or of the hour code when that is absent, and the formatted duration. The icon and the date field
 * are hidden, and rows are inflated once and then reused.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.DAS.ActivityTotal;
import businessobjects.MAS.Duration;

import com.mivalin.nemofive.R;

import java.util.List;

public class ActivityTotalAdapter extends ArrayAdapter<ActivityTotal> {

    private final LayoutInflater inflater;

    public ActivityTotalAdapter(Context context, List<ActivityTotal> totals) {
        super(context, R.layout.list_item_weekactivity, totals);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        ActivityTotal item = getItem(position);
        View rowView;

        if (contentView == null) {
            rowView = inflater.inflate(R.layout.list_item_weekactivity, parent, false);
        } else {
            rowView = contentView;
        }

        rowView.findViewById(R.id.icon).setVisibility(View.GONE);

        if (item != null) {
            // The indirect hour code wins only when it has a description; otherwise item.code is
            // read, so a total needs one of the two codes.
            if (item.indirecthourcode != null && item.indirecthourcode.description != null) {
                ((TextView) rowView.findViewById(R.id.weeknumber)).setText(item.indirecthourcode.description);
            } else {
                ((TextView) rowView.findViewById(R.id.weeknumber)).setText(item.code.description);
            }
            // Totals have no date range, so that field is hidden.
            rowView.findViewById(R.id.weekdate).setVisibility(View.GONE);

            TextView durationTextView = rowView.findViewById(R.id.duration);
            durationTextView.setText(Duration.getDurationText(item.duration));
        }

        return rowView;
    }
}
