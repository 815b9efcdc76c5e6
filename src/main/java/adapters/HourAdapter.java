/*
 * Shows hour registrations as list rows, one recycled view per item. getView writes the activity,
 * the user's display name, the start and end times and the duration, and colours the duration red
 * when it exceeds the maximum activity duration from the settings. getUserFullName turns a login
 * name into a resource's display text, using the resource list passed in.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.Duration;
import businessobjects.MDS.MDSResource;
import businessobjects.Registration.HourRegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.List;

import views.LabeledTextView;

public class HourAdapter extends ArrayAdapter<HourRegistration> {

    private final LayoutInflater inflater;

    /**
     * The maximum-duration setting scaled by 60000 (a minute in milliseconds); zero or less
     * switches the red highlight off.
     */
    private final int mMaxDuration;

    private final List<MDSResource> mResourceList;

    public HourAdapter(Context context, List<HourRegistration> hourRegistrations, List<MDSResource> resourceList) {
        super(context, R.layout.list_item_hour, hourRegistrations);

        mResourceList = resourceList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMaxDuration = NemoApplication.getSettings().maxDurationActivity()*60000;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HourRegistration registration = getItem(position);

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_hour, parent, false);
        }

        if(registration != null) {
            // The approval icon is visible only for approved registrations and takes no space
            // otherwise.
            convertView.findViewById(androidx.media.R.id.icon).setVisibility(registration.getIsApproved() ? View.VISIBLE : View.GONE);

            // A labour code takes precedence over the activity code for the activity text.
            if (registration.labourcode != null) {
                ((TextView) convertView.findViewById(R.id.textview_activity)).setText(registration.labourcode.getDescription());
            } else {
                ((TextView) convertView.findViewById(R.id.textview_activity)).setText(registration.activitycode.getDescription());
            }

            ((TextView) convertView.findViewById(R.id.textview_user)).setText(getUserFullName(registration.getRegisteredforuser()));
            ((LabeledTextView) convertView.findViewById(R.id.LabeledTextView_from)).setContentText(Constants.DATETIME_FORMAT_DATE().format(registration.adjustedstarttimestamp != null ? registration.adjustedstarttimestamp : registration.timestamp));
            // The end time is written only when an adjusted stop exists. Otherwise the field is
            // cleared.
            if(registration.adjustedstoptimestamp != null){
                ((LabeledTextView) convertView.findViewById(R.id.LabeledTextView_to)).setContentText(Constants.DATETIME_FORMAT_DATE().format(registration.adjustedstoptimestamp));
            } else {
                ((LabeledTextView) convertView.findViewById(R.id.LabeledTextView_to)).setContentText("");
            }

            // Both parts stay empty when there is no adjusted duration, so the hours field is
            // cleared.
            String days = "";
            String duration = "";
            if(registration.adjustedduration != null) {
                // A day count of one or more is prefixed through the plural resource, then the
                // duration text is appended directly.
                if (registration.adjustedduration.days > 0){
                    days = getContext().getResources().getQuantityString(R.plurals.activityDuration, registration.adjustedduration.days, registration.adjustedduration.days);
                }

                duration = Duration.getDurationText(registration.adjustedduration);

                // Compared only when a maximum is configured; a duration exactly equal to the
                // maximum stays in the normal colour.
                if(mMaxDuration > 0 && registration.adjustedduration.getTime() > mMaxDuration){
                    ((LabeledTextView) convertView.findViewById(R.id.LabeledTextView_hours)).setContentColor(R.color.red_pca);
                }
                else{
                    ((LabeledTextView) convertView.findViewById(R.id.LabeledTextView_hours)).setContentColor(R.color.text_color);
                }
            }
            ((LabeledTextView) convertView.findViewById(R.id.LabeledTextView_hours)).setContentText(days + duration);
        }

        return convertView;
    }

    /**
     * A known login name is replaced by the text of the first resource whose login name matches
     * ignoring case; an unmatched name is returned unchanged.
     */
    private String getUserFullName(String loginname){
        if(loginname != null){
            for ( MDSResource resource : mResourceList){
                if(resource.loginname != null && resource.loginname.equalsIgnoreCase(loginname)){
                    loginname = resource.toString();
                    break;
                }
            }
        }
        else {
            // A null login name means the current user: first and last name when either is set,
            // e.g. firstname "A" and no lastname gives "A ", otherwise Utils.username.
            String fulluserName = (Utils.firstname != null ? Utils.firstname + " " : "") + (Utils.lastname != null ? Utils.lastname : "");
            if (fulluserName.trim().length() > 0) {
                loginname = fulluserName;
            } else {
                loginname = Utils.username;
            }
        }

        return loginname;
    }
}
