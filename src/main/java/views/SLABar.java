/*
 * Shows the current task's SLA, its next deadline and the time left until (or past) that deadline
 * in a clickable bar. The constructor inflates the layout, loads the current task from the
 * database helper and registers as an observer of the activity's tile updater. Each notification
 * goes through updateSLA, which stores the task, sets visibility and calls updateDuration to fill
 * the deadline texts. A tap opens or refreshes the SLA fragment for the stored task. The hosting
 * context has to be a MainActivity, because it is cast to one for the initial task, the observer
 * registration and fragment navigation.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import businessobjects.Constants;
import businessobjects.MAS.Deadline;
import businessobjects.MAS.Duration;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Time;
import businessobjects.Utils;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.FinishFragmentBase;
import com.mivalin.nemofive.fragments.SLAFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class SLABar extends LinearLayout implements Observer {

    /**
     * Last task passed to updateSLA; null hides the bar, and both updateDuration and the click
     * handler read it.
     */
    private Task mTask;
    private final TextView mViewSLADescription;
    private final TextView mViewDeadlineDescription;
    private final TextView mViewDuration;

    public SLABar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot true makes the layout's views children of this bar, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.slabar, this, true);
        this.mViewSLADescription = this.findViewById(R.id.sla_description);
        this.mViewDeadlineDescription = this.findViewById(R.id.deadline_description);
        this.mViewDuration = this.findViewById(R.id.deadline);

        // Fills the bar from the database's current task so it shows correct data before any
        // observer notification arrives.
        this.updateSLA(NemoApplication.dbHelper.getCurrentTask((MainActivity) getContext()));
        // The whole bar is the click target; the observer registration after this lets later task
        // changes reach update().
        this.setOnClickListener(view -> this.showSLAFragment());
        this.setClickable(true);
        ((MainActivity) this.getContext()).tileUpdater.addObserver(this);
    }

    private void updateSLA(Task task) {
        this.mTask = task;
        // The bar is visible only when there is a task with a current SLA; otherwise it is GONE
        // and its SLA text is cleared.
        if (this.mTask != null && this.mTask.getCurrentSLA() != null) {
            this.setVisibility(VISIBLE);
            if (this.mViewSLADescription != null)
                this.mViewSLADescription.setText(this.mTask.getCurrentSLA().toString());
        } else {
            this.setVisibility(GONE);
            if (this.mViewSLADescription != null)
                this.mViewSLADescription.setText("");
        }
        // Runs in both branches, so a hidden bar also has its deadline texts cleared.
        this.updateDuration();
    }

    /**
     * Public so the countdown can be refreshed without a new task; it reads only mTask, so
     * updateSLA must have run first.
     */
    public void updateDuration() {
        if (this.mTask != null && this.mTask.getCurrentSLA() != null && this.mViewDuration != null && this.getContext() != null) {
            Deadline nextDeadline = this.mTask.getNextSLADeadline();

            if (nextDeadline != null) {
                Date nextDeadlineStamp = this.mTask.getDeadlineTimeStamp(nextDeadline);
                this.mViewDeadlineDescription.setText(nextDeadline.toString());
                // A deadline without a timestamp still shows its description, with an empty
                // duration.
                if (nextDeadlineStamp != null) {
                    Date now = Time.now();
                    Duration duration = new Duration(now, nextDeadlineStamp);
                    Calendar nowCalendar = Calendar.getInstance();
                    Calendar deadlineCalendar = Calendar.getInstance();
                    nowCalendar.setTime(now);
                    deadlineCalendar.setTime(nextDeadlineStamp);
                    String text;
                    // Overdue only when now is strictly after the deadline; an exact match counts
                    // as not overdue and uses the normal text color.
                    if (now.getTime() > nextDeadlineStamp.getTime()) {
                        this.mViewDuration.setTextColor(ContextCompat.getColor(this.getContext(), R.color.red_pca));
                        // Same-day test needs both day-of-year and year to match, so day 40 of
                        // 2023 and day 40 of 2024 fall to the date-format branch.
                        if (nowCalendar.get(Calendar.DAY_OF_YEAR) == deadlineCalendar.get(Calendar.DAY_OF_YEAR) && nowCalendar.get(Calendar.YEAR) == deadlineCalendar.get(Calendar.YEAR))
                            text = Utils.join(" / -", Constants.DATE_FORMAT_DURATION_SHORT().format(deadlineCalendar.getTime()), Duration.getDurationSecondsText(duration));
                        else
                            text = Utils.join(" / -", Constants.DATETIME_FORMAT_DATE().format(deadlineCalendar.getTime()), Duration.getDurationText(duration));
                    } else {
                        this.mViewDuration.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_color));
                        if (nowCalendar.get(Calendar.DAY_OF_YEAR) == deadlineCalendar.get(Calendar.DAY_OF_YEAR) && nowCalendar.get(Calendar.YEAR) == deadlineCalendar.get(Calendar.YEAR))
                            text = Utils.join(" / ", Constants.DATE_FORMAT_DURATION_SHORT().format(deadlineCalendar.getTime()), Duration.getDurationSecondsText(duration));
                        else
                            text = Utils.join(" / ", Constants.DATETIME_FORMAT_DATE().format(deadlineCalendar.getTime()), Duration.getDurationText(duration));
                    }

                    this.mViewDuration.setText(text);
                } else {
                    this.mViewDuration.setText("");
                }
            } else {
                // No next deadline means every deadline has passed, so a translated message
                // replaces the description and the duration is cleared.
                this.mViewDeadlineDescription.setText(Translation.Translate(this.getContext(), R.string.all_deadlines_finished));
                this.mViewDuration.setText("");
            }
        } else {
            if (this.mViewDuration != null) {
                this.mViewDeadlineDescription.setText("");
                this.mViewDuration.setText("");
            }
        }
    }

    /**
     * Does nothing without a task and current SLA, which are exactly the cases where the bar is
     * hidden.
     */
    private void showSLAFragment() {
        if (this.mTask != null && this.mTask.getCurrentSLA() != null) {
            Fragment frag = ((MainActivity) this.getContext()).getActiveFragment();

            if (frag instanceof SLAFragment)
                ((SLAFragment) frag).updateTask(this.mTask);
            else {
                // Tries to return to an existing SLA fragment on the back stack; a non-null result
                // is cast to SLAFragment.
                Fragment slaFrag = ((MainActivity) this.getContext()).backToFragment("SLAFragment");

                // Only when no SLA fragment exists is an active finish flow stopped (with false)
                // before a new SLAFragment for the task id is shown.
                if (slaFrag == null) {
                    if (frag instanceof FinishFragmentBase)
                        ((FinishFragmentBase) frag).stopTaskFinish(false);

                    ((MainActivity) this.getContext()).showFragment(SLAFragment.newInstance(this.mTask.getId()));
                } else
                    ((SLAFragment) slaFrag).updateTask(this.mTask);
            }
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // A null argument clears the bar, a Task replaces it, and any other argument type is
        // ignored.
        if (arg == null)
            this.updateSLA(null);
        else if (arg instanceof Task) {
            this.updateSLA((Task) arg);
        }
    }
}
