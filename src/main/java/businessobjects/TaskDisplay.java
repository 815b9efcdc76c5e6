/*
 * Fills one task list row on the UI thread: status text and colour, indicator icons for the
 * registrations present, the background highlight, and values bound through the layout.
 * TaskQueueManager builds it after loading the full task on its worker thread and posts it with
 * runOnUiThread, since it changes views. run looks up the row's header and content views and
 * passes them to setTaskView.
 */
package businessobjects;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Layout;
import businessobjects.Registration.StateRegistration;

import com.mivalin.nemofive.R;

import java.util.Date;

import views.IconTextView;

class TaskDisplay implements Runnable {
    private final boolean mSelected;
    private final Task mTask;
    private final View mRow;
    private final Layout mLayout;
    private final String mWorkorderHistory;
    private final Date mLastViewed;

    TaskDisplay(Layout layout, View row, Task task, String workorderHistory, Date lastViewed, boolean selected) {
        mTask = task;
        mRow = row;
        mLayout = layout;
        mWorkorderHistory = workorderHistory;
        mLastViewed = lastViewed;
        mSelected = selected;
    }

    @Override
    public void run() {
        // When either view is missing from the row, setTaskView leaves the row unchanged.
        View rowHeader = mRow.findViewById(R.id.row_header_task);
        View rowContent = mRow.findViewById(R.id.row_content_task);

        setTaskView(mLayout, rowHeader, rowContent, mTask);
    }

    private void setTaskView(Layout layout, View rowHeader, View rowData, Task task) {
        if (task != null && rowHeader != null && rowData != null) {
            // Stores the workorder history on the task so layout binding can read it.
            task.workorderhistory = mWorkorderHistory;

            // Current Status
            StateRegistration currentState = task.currentState();

            LinearLayout llIcons = rowHeader.findViewById(R.id.icons);

            TextView statusView = rowHeader.findViewById(R.id.textview_task_status);
            // Shows the current state's description, coloured according to its state code.
            statusView.setText((task.currentState() != null) ? task.currentState().code.description : "");
            statusView.setTextColor(ContextCompat.getColor(rowData.getContext(), task.currentState().code.getColor(rowData.getContext())));

            // Each icon shows only when a registration of its kind exists that filterDeleted
            // keeps; the team icon shows when a planned team is set, and the signature icon when
            // deferredSignature() is true.
            setIcon(llIcons, "iconTeam", R.string.teamicon, (task.plannedteam != null));
            setIcon(llIcons, "iconSignature", R.string.pencilsquareoicon, task.deferredSignature());
            setIcon(llIcons, "iconMaterials", R.string.barcodeicon, !Registration.filterDeleted(task.getArticleRegistrations()).isEmpty());
            setIcon(llIcons, "iconHours", R.string.clockoicon, !Registration.filterDeleted(task.getHours()).isEmpty());
            setIcon(llIcons, "iconActions", R.string.cogicon, !Registration.filterDeleted(task.getActionAnswers()).isEmpty());
            setIcon(llIcons, "iconForms", R.string.filetexticon, !Registration.filterDeleted(task.getFormRegistrations()).isEmpty());
            setIcon(llIcons, "iconPhotos", R.string.cameraretroicon, !Registration.filterDeleted(task.getImages()).isEmpty());
            setIcon(llIcons, "iconSolutions", R.string.lightbulbicon, !Registration.filterDeleted(task.getSolutions()).isEmpty());
            setIcon(llIcons, "iconComment", R.string.commentsicon, !Registration.filterDeleted(task.getComments()).isEmpty());
            setIcon(llIcons, "iconLedoResolution", R.string.brokenhomeicon, !Registration.filterDeleted(task.getLedoSolutions()).isEmpty());

            // Highlights rows with a notification whose state is "Available" and changed after the
            // last view.
            boolean newNotification = mLastViewed != null && task._notification && currentState.code.internalcode.equals("Available") && mLastViewed.before(currentState.timestamp);
            // A new notification and a selected row get the same highlight colour; all other rows
            // are transparent.
            if (newNotification) {
                rowData.setBackgroundColor(ContextCompat.getColor(rowData.getContext(), R.color.list_selector));
            } else if (mSelected) {
                rowData.setBackgroundColor(ContextCompat.getColor(rowData.getContext(), R.color.list_selector));
            } else {
                rowData.setBackgroundColor(ContextCompat.getColor(rowData.getContext(), R.color.transparent));
            }

            // Layout values are bound last, after status, icons and background.
            if (layout != null) {
                layout.bindValues(task, rowData);
            }
        }
    }

    /**
     * Icons are found by tag, so a recycled row reuses its existing icon views instead of adding
     * duplicates. A new icon is 22dp wide with a 4dp right margin, and GONE frees its space when
     * hidden.
     */
    private void setIcon(LinearLayout llIcons, String name, int resource, boolean complete) {
        IconTextView iconView = llIcons.findViewWithTag(name);

        if (iconView == null) {
            int iconWidth = (int) Utils.Views.getDpPixels(llIcons.getContext(), 22f);
            int margin = (int) Utils.Views.getDpPixels(llIcons.getContext(), 4f);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, margin, 0);

            iconView = new IconTextView(llIcons.getContext());
            iconView.setTag(name);
            iconView.setLayoutParams(layoutParams);
            iconView.setText(resource);

            llIcons.addView(iconView);
        }

        iconView.setVisibility(complete ? View.VISIBLE : View.GONE);
    }


}
