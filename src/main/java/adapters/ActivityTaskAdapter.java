/*
 * Builds one row per ActivityTask, either through a configurable Layout from the settings or, when
 * none is set, from the fixed day-activity layout filled here field by field. Each new row is a
 * vertical LinearLayout that wraps the content view, and reused rows find that content again
 * through the row_content_activity id. The hour-overview settings choose which task fields supply
 * the project and description shown beside the hour code. The start and stop times appear as
 * hour:minute in the device time zone.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.DAS.ActivityTask;
import businessobjects.MAS.Duration;
import businessobjects.MDS.Settings.HourOverview;
import businessobjects.MDS.Settings.Layout;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ActivityTaskAdapter extends ArrayAdapter<ActivityTask> {

    private final LayoutInflater inflater;
    private final SimpleDateFormat sdf;

    public ActivityTaskAdapter(Context context, List<ActivityTask> activities) {
        super(context, R.layout.list_item_weekactivity, activities);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Gives e.g. 08:30 for half past eight; used for both ends of the time span.
        sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(Calendar.getInstance().getTimeZone());
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        final ActivityTask item = getItem(position);

        // Read on each call, so row content follows the current settings.
        final HourOverview hourOverview = NemoApplication.getSettings().hourOverview();
        final Layout layout = NemoApplication.getSettings().activitylistlayout();

        View container;
        View rowView;

        if (contentView == null) {
            // The wrapper stretches to the list width and wraps its content height, as list rows
            // need AbsListView layout params.
            rowView = new LinearLayout(getContext());
            ((LinearLayout) rowView).setOrientation(LinearLayout.VERTICAL);
            rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            if (layout != null) {
                // The configured layout builds the content inside the wrapper, and the id is set
                // so a recycled row can find this container again.
                container = layout.inflate(getContext(), (ViewGroup) rowView);
                container.setId(R.id.row_content_activity);
            } else {
                // Default content; in this branch the fields are found later from rowView, so the
                // container itself is not looked up on reuse.
                container = inflater.inflate(R.layout.list_item_dayactivity, parent, false);
            }
            ((LinearLayout) rowView).addView(container);
        } else {
            rowView = contentView;
            container = contentView.findViewById(R.id.row_content_activity);
        }

        if (item != null) {

            if (layout != null) {
                layout.bindValues(item, container);
            } else {
                // The icon marks approved activities.
                rowView.findViewById(R.id.icon).setVisibility(item.approved ? View.VISIBLE : View.GONE);

                String projectName = "";
                String descriptionText = "";
                // A current task takes precedence over a history task; with neither, project and
                // description stay empty.
                if (item.task != null) {
                    projectName = item.task.getFieldValue(hourOverview.project, null);
                    descriptionText = item.task.getFieldValue(hourOverview.description, null);
                } else if (item.historyTask != null) {
                    projectName = item.historyTask.getFieldValue(hourOverview.project, null);
                    descriptionText = item.historyTask.getFieldValue(hourOverview.description, null);
                }

                // Without a description the description text is cleared, so a recycled row does
                // not keep an earlier one. The activity line joins the indirect hour code, or else
                // the hour code, with the project, separated by a comma.
                if (descriptionText.isEmpty()) {
                    ((TextView) rowView.findViewById(R.id.description)).setText("");
                    if (item.indirecthourcode != null) {
                        ((TextView) rowView.findViewById(R.id.activity)).setText(Utils.join(", ", item.indirecthourcode.description, projectName));
                    } else if (item.code != null) {
                        ((TextView) rowView.findViewById(R.id.activity)).setText(Utils.join(", ", item.code.description, projectName));
                    }
                } else {
                    if (item.indirecthourcode != null) {
                        ((TextView) rowView.findViewById(R.id.activity)).setText(Utils.join(", ", item.indirecthourcode.description, projectName));
                        ((TextView) rowView.findViewById(R.id.description)).setText(descriptionText);
                    } else if (item.code != null) {
                        ((TextView) rowView.findViewById(R.id.activity)).setText(Utils.join(", ", item.code.description, projectName));
                        ((TextView) rowView.findViewById(R.id.description)).setText(descriptionText);
                    }
                }

                TextView timeTextView = rowView.findViewById(R.id.date);
                // Shows the span as start-stop, e.g. 08:30-12:00.
                timeTextView.setText(Utils.join("-", sdf.format(item.activityStarttimestamp), sdf.format(item.activityStoptimestamp)));

                TextView durationTextView = rowView.findViewById(R.id.duration);
                durationTextView.setText(Duration.getDurationText(item.duration));
            }
        }

        return rowView;
    }
}
