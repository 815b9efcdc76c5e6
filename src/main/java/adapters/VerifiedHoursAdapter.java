/*
 * Shows verified hour entries as list rows with the activity, start and finish time, duration, and
 * either a description or customer details. The task id list passed in decides, row by row, which
 * of the two appears: entries of timesheet tasks show their description, and all others show the
 * customer address and name.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.DAS.VerifiedHours;
import businessobjects.MAS.Duration;

import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VerifiedHoursAdapter extends ArrayAdapter<VerifiedHours> {

    private final LayoutInflater inflater;
    private final SimpleDateFormat sdf;
    private final SimpleDateFormat dayFormat;
    /**
     * Working fields reused by every getView call and reset before each row's description step.
     */
    String descriptionText = "";
    String nameText = "";
    /**
     * Ids of timesheet tasks. The constructor stores the caller's list itself, so later changes to
     * it show up on the next getView.
     */
    List<String> sTimesheetTaskIds = new ArrayList<>();


    public VerifiedHoursAdapter(Context context, List<VerifiedHours> items, List<String> vTimesheetTaskIds) {
        super(context, R.layout.list_item_verifiedhours, items);

        this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 24-hour hours and minutes in the device's current time zone, giving rows like 09:05 -
        // 17:30.
        this.sdf = new SimpleDateFormat("HH:mm", Locale.US);
        this.sdf.setTimeZone(Calendar.getInstance().getTimeZone());
        this.dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        this.dayFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        this.sTimesheetTaskIds = vTimesheetTaskIds;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VerifiedHours item = this.getItem(position);

        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_verifiedhours, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.icon);
        if(item != null && item.activity != null){
            textView.setText(item.activity.getResource());
            textView.setVisibility(View.VISIBLE);
        }else{
            // GONE rather than INVISIBLE, so a missing icon takes no space in the row.
            textView.setVisibility(View.GONE);
        }
        textView = convertView.findViewById(R.id.activity);
        // For a null item each text is cleared, so a recycled row shows no stale values.
        textView.setText(item != null ? item.getActivityDescription() : "");
        textView = convertView.findViewById(R.id.timestamp);
        textView.setText(item != null ? sdf.format(item.starttimestamp) + " - " + sdf.format(item.finishtimestamp) : "");
        textView = convertView.findViewById(R.id.duration);
        textView.setText(item != null ? Duration.getDurationText(item.duration): "");

        // Timesheet tasks show their description, other tasks the customer
        descriptionText = ""; nameText = "";
        // Both texts were just cleared, so a timesheet row ends with an empty name.
        if(item != null) {
            // Matched by task id: an entry whose taskid is in the list shows item.description and
            // no name.
            if (sTimesheetTaskIds.contains(item.taskid)) {
                descriptionText = item.description;
            } else {
                descriptionText = item.getCustomerAddress();
                nameText = item.getCustomerName();
            }
        }
        textView = convertView.findViewById(R.id.description1);
        textView.setText(descriptionText);
        textView = convertView.findViewById(R.id.name);
        textView.setText(nameText);

        return convertView;
    }
}
