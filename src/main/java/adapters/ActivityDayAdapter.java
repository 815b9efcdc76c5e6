/*
 * Fills rows of the week-activity layout with one DayActivity each: the weekday name, a day-month
 * date and the formatted duration. Rows are inflated once and then reused, the icon is always
 * hidden, and a null item leaves all three texts empty.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.DAS.DayActivity;
import businessobjects.MAS.Duration;

import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityDayAdapter extends ArrayAdapter<DayActivity> {

    private final LayoutInflater inflater;
    private final SimpleDateFormat sdf;
    private final SimpleDateFormat dayFormat;

    public ActivityDayAdapter(Context context, List<DayActivity> activities) {
        super(context, R.layout.list_item_weekactivity, activities);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Day and month as two digits joined by a dash, so a start on 5 March shows as 05-03. The
        // fixed US locale keeps the digits plain, while the time zone is the device default.
        sdf = new SimpleDateFormat("dd-MM", Locale.US);
        sdf.setTimeZone(Calendar.getInstance().getTimeZone());

        // Full weekday name in the device language, unlike the date format above.
        dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayFormat.setTimeZone(Calendar.getInstance().getTimeZone());
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        DayActivity item = getItem(position);
        View rowView;

        if (contentView == null) {
            rowView = inflater.inflate(R.layout.list_item_weekactivity, parent, false);
        } else {
            rowView = contentView;
        }

        // Hidden on every bind, including recycled rows, since day rows never show it.
        rowView.findViewById(R.id.icon).setVisibility(View.GONE);

        TextView dayNameTextView = rowView.findViewById(R.id.weeknumber);
        dayNameTextView.setText(item != null ? dayFormat.format(item.starttimestamp) : "");

        TextView dateTextView = rowView.findViewById(R.id.weekdate);
        dateTextView.setText(item != null ? sdf.format(item.starttimestamp) : "");

        TextView durationTextView = rowView.findViewById(R.id.duration);
        durationTextView.setText(item != null ? Duration.getDurationText(item.duration) : "");

        return rowView;
    }
}
