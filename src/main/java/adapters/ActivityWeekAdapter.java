/*
 * Fills the week-activity layout with one WeekActivity per row: a translated week label with the
 * week number, the day-month range of the week and the total duration. Rows are inflated once and
 * reused, and the icon is always hidden.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.DAS.WeekActivity;
import businessobjects.MAS.Duration;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityWeekAdapter extends ArrayAdapter<WeekActivity> {

    private final LayoutInflater inflater;
    private final SimpleDateFormat sdf;

    public ActivityWeekAdapter(Context context, List<WeekActivity> activities) {
        super(context, R.layout.list_item_weekactivity, activities);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Two-digit day and month, so a week from 3 to 9 March shows as 03-03 - 09-03. The US
        // locale fixes the digit form and the device time zone is used.
        sdf = new SimpleDateFormat("dd-MM", Locale.US);
        sdf.setTimeZone(Calendar.getInstance().getTimeZone());
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        WeekActivity item = getItem(position);
        View rowView;

        if (contentView == null) {
            rowView = inflater.inflate(R.layout.list_item_weekactivity, parent, false);
        } else {
            rowView = contentView;
        }

        rowView.findViewById(R.id.icon).setVisibility(View.GONE);

        // For a null item the texts are not touched.
        if (item != null) {
            TextView weekNumberTextView = rowView.findViewById(R.id.weeknumber);
            // Joined with a space, e.g. the translated week word followed by 12.
            weekNumberTextView.setText(Utils.join(" ", Translation.Translate(getContext(), R.string.week), item.weekNo));

            TextView weekDateTextView = rowView.findViewById(R.id.weekdate);
            weekDateTextView.setText(Utils.join(" - ", sdf.format(item.starttimestamp), sdf.format(item.stoptimestamp)));

            TextView weekDurationTextView = rowView.findViewById(R.id.duration);
            weekDurationTextView.setText(Duration.getDurationText(item.duration));
        }

        return rowView;
    }
}
