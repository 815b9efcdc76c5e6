/*
 * Lists a task's SLA deadlines with their due date, latest status registration and who registered
 * it, plus pause/resume and finish buttons. For each row getView asks the task for the deadline's
 * timestamp and last status registration, and shows the buttons only on the task's next SLA
 * deadline while the task is started. Button taps only call the OnSLAStatusListener given to the
 * constructor; the adapter itself records no state change.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Constants;
import businessobjects.MAS.Deadline;
import businessobjects.MAS.Task;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Translation;
import businessobjects.Registration.SLARegistration;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import views.DiscloseImageView;

public class SLAAdapter extends ArrayAdapter<Deadline> {

  /**
   * Callbacks for the row buttons: the pause/play button fires onWaiting or onOpen depending on
   * the row's current state, and the stop button fires onFinish.
   */
  public interface OnSLAStatusListener {
    void onOpen(View v, Deadline deadline);
    void onWaiting(View v, Deadline deadline);
    void onFinish(View v, Deadline deadline);
  }

  private final LayoutInflater inflater;
  private final OnSLAStatusListener mSLAStateChange;
  private final List<MDSResource> mResourceList;
  private final Task mTask;
  /**
   * Short weekday name in the device locale, e.g. "Mon", placed before the formatted date.
   */
  private final SimpleDateFormat mDayFormat;

  public SLAAdapter(Context c, List<Deadline> deadlineList, Task task, List<MDSResource> resourceList, OnSLAStatusListener slaChange) {
    super(c, R.layout.list_item_sla, deadlineList);
    inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mDayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    mTask = task;
    mSLAStateChange = slaChange;
    mResourceList = resourceList;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    Deadline deadline = getItem(position);
    Deadline nextSlaDeadline = mTask.getNextSLADeadline();

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_sla, parent, false);
    }

    if (deadline != null) {
      // Without an external code no registration can be looked up, so the row is treated as having
      // no status.
      SLARegistration slaRegistration = deadline.externalcode != null ? mTask.getLastSLAStatusRegistration(deadline.externalcode) : null;

      Date deadlineDate = mTask.getDeadlineTimeStamp(deadline);

      // Defaults to "Open" when there is no registration or it has no state code; this value
      // decides both the icon and which callback the pause/play button fires.
      String state = slaRegistration != null && slaRegistration.statecode != null ? slaRegistration.statecode.internalcode : "Open";

      convertView.findViewById(R.id.buttons).setVisibility(View.VISIBLE);

      TextView slaText = convertView.findViewById(R.id.slatitle);
      slaText.setText(deadline.toString());

      if (deadlineDate != null) {
        TextView newDateTitle = convertView.findViewById(R.id.deadline);
        newDateTitle.setText(Utils.join(" ", mDayFormat.format(deadlineDate),
            Constants.DATETIME_FORMAT_DATE().format(deadlineDate)));
      } else {
        TextView newDateTitle = convertView.findViewById(R.id.deadline);
        newDateTitle.setText("");
      }
      if (slaRegistration != null && slaRegistration.statecode != null) {
        TextView text = convertView.findViewById(R.id.slastatus);
        text.setText(Translation.Translate(slaRegistration.statecode.internalcode));
        String statusTimeText = Utils.join(" ",
            mDayFormat.format(slaRegistration.timestamp),
            Constants.DATETIME_FORMAT_DATE().format(slaRegistration.timestamp));

        text = convertView.findViewById(R.id.slastatustime);
        text.setText(statusTimeText);

        text = convertView.findViewById(R.id.slauser);
        text.setText(getUserFullName(slaRegistration.registeredby));

        if (slaRegistration.reason != null) {
          text = convertView.findViewById(R.id.slaremark);
          text.setText(Utils.join(" ", slaRegistration.reason.toString(), slaRegistration.text));
        } else {
          text = convertView.findViewById(R.id.slaremark);
          text.setText("");
        }

        // Open shows a pause icon (tap to wait) and Waiting shows a play icon (tap to reopen).
        if (state.equals("Open")) {
          DiscloseImageView imageView = convertView.findViewById(R.id.waiting);
          imageView.setIconResource(getContext().getString(R.string.pauseicon));

        } else if (state.equals("Waiting")) {
          DiscloseImageView imageView = convertView.findViewById(R.id.waiting);
          imageView.setIconResource(getContext().getString(R.string.playicon));
        }
      } else {
        // With no registration every status field is cleared, so a recycled row shows no status
        // left over from another deadline.
        TextView text = convertView.findViewById(R.id.slastatus);
        text.setText(Translation.Translate("Open"));

        text = convertView.findViewById(R.id.slastatustime);
        text.setText("");

        text = convertView.findViewById(R.id.slauser);
        text.setText("");

        text = convertView.findViewById(R.id.slaremark);
        text.setText("");

        DiscloseImageView imageView = convertView.findViewById(R.id.waiting);
        imageView.setIconResource(getContext().getString(R.string.pauseicon));
      }
      // A case-insensitive match of external codes identifies the next SLA deadline; only that
      // row, and only while the task is started, keeps its buttons visible, overriding the earlier
      // VISIBLE.
      if (nextSlaDeadline != null && deadline.externalcode != null && deadline.externalcode.equalsIgnoreCase(nextSlaDeadline.externalcode) && mTask.isTaskStarted()) {
        convertView.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
      } else {
        convertView.findViewById(R.id.buttons).setVisibility(View.GONE);
      }

      // Listeners are reassigned on every bind so a recycled row's buttons refer to this row's
      // deadline and state. Any state other than "Open", such as "Waiting", fires onOpen.
      convertView.findViewById(R.id.waiting).setOnClickListener((v) -> {
        if (state.equals("Open")) {
          mSLAStateChange.onWaiting(v, deadline);
        } else {
          mSLAStateChange.onOpen(v, deadline);
        }
      });
      convertView.findViewById(R.id.stop).setOnClickListener( (v) -> mSLAStateChange.onFinish(v, deadline));
    } else {
      convertView.findViewById(R.id.buttons).setVisibility(View.GONE);
    }

    return convertView;
  }


  /**
   * Resolves a login name to a display name: a case-insensitive match in the resource list gives
   * that resource's toString(), and no match returns the login name unchanged.
   */
  private String getUserFullName(String loginname) {

    String username = loginname;
    if (loginname != null && mResourceList != null) {
      for (MDSResource resource : mResourceList) {
        if (resource.loginname != null && resource.loginname.equalsIgnoreCase(loginname)) {
          username = resource.toString();
          break;
        }
      }
    } else if (((Utils.firstname != null ? Utils.firstname : "") + " " + (Utils.lastname != null ? Utils.lastname : "")).length() > 1) {
      // Reached when the login name or the resource list is null. The joined first and last name,
      // with nulls as empty, is longer than one character only if at least one part is non-empty:
      // both null gives " " of length 1, which falls through to Utils.username.
      return (Utils.firstname != null ? Utils.firstname + " " : "") + (Utils.lastname != null ? Utils.lastname : "");
    } else {
      username = Utils.username;
    }
    return username;
  }
}
