/*
 * A horizontal bar that shows the current task and the current activity, with start/pause and
 * finish buttons drawn as icon glyphs. The constructor inflates the layout, routes every click
 * through one listener, registers with the host MainActivity's tileUpdater and loads the current
 * task and activity from NemoApplication.dbHelper. initTask sets the task title and enables or
 * greys the two buttons from the task state and the settings. initActivity sets the activity
 * label, icon and bar background. update() re-runs both whenever the observable notifies. Clicks
 * lead to navigation through MainActivity, with a discard confirmation first when a
 * BaseEditFragment is active.
 */
package views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import businessobjects.Constants;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Time;
import businessobjects.Utils;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;
import com.mivalin.nemofive.dialogs.FinishTaskDialog;
import com.mivalin.nemofive.fragments.ActivityFragment;
import com.mivalin.nemofive.fragments.BaseEditFragment;
import com.mivalin.nemofive.fragments.FinishFragmentBase;
import com.mivalin.nemofive.fragments.TilePager;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

public class TaskActivityBar extends LinearLayout implements Observer {
    /**
     * Values that settings taskbarClick() is compared with; only clickRegistrations is tested
     * here, and any other value makes showTaskDetails open the plain task details.
     */
    public static final String clickDetails="taskdetails";
    public static final String clickRegistrations="registrationsmenu";

    /**
     * Looked up once from the inflated layout; the button views hold glyph text, and a disabled
     * button is shown in light_grey_pca.
     */
    private final TextView mViewActivityImage;
    private final TextView mViewActivity;
    private final TextView mViewTask;
    private final TextView mViewStartPause;
    private final TextView mViewFinish;
    private final TextView mViewDuration;

    /**
     * Task shown by the bar, set only by initTask; null when there is none or when an interrupted
     * task is hidden, and every click handler checks it first.
     */
    private Task mTask;
    private MASActivity mActivity;

    public TaskActivityBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // attachToRoot is true, so the inflated children become this bar's own and the
        // findViewById calls below can find them.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.task_activity_bar, this, true);

        mViewActivityImage = findViewById(R.id.activityimage);
        mViewTask = findViewById(R.id.task);
        mViewActivity = findViewById(R.id.activity);
        mViewDuration = findViewById(R.id.duration);
        mViewStartPause = findViewById(R.id.start_pause);
        mViewFinish = findViewById(R.id.stop);

        // The background must be set before getBackground is cast to GradientDrawable on the next
        // lines, so the disclosure_small resource has to inflate as a GradientDrawable.
        mViewStartPause.setBackgroundResource(R.drawable.disclosure_small);
        mViewFinish.setBackgroundResource(R.drawable.disclosure_small);

        ((GradientDrawable) mViewStartPause.getBackground()).setColor(ContextCompat.getColor(context,R.color.white));
        ((GradientDrawable) mViewFinish.getBackground()).setColor(ContextCompat.getColor(context,R.color.white));

        // One listener serves all three clickable views; any id other than start_pause or stop,
        // which here is only the bar itself, leads to task details.
        View.OnClickListener clickListener = v -> {
            int id = v.getId();
            if( id == R.id.start_pause ) {
                // start or pause task
                startPauseTask();
            } else if( id == R.id.stop ) {
                // stop task
                finishTask();
            } else {
                // go to task details
                goToTaskDetails();
            }
        };

        mViewStartPause.setOnClickListener(clickListener);
        mViewFinish.setOnClickListener(clickListener);
        // Making the bar clickable sends taps outside the two buttons to goToTaskDetails.
        setOnClickListener(clickListener);
        setClickable(true);

        // Skipped in the layout editor preview, where the cast to MainActivity and the database
        // calls cannot run; the observer is added before the first load so later notifications
        // reach update().
        if( !isInEditMode()) {
            ((MainActivity)getContext()).tileUpdater.addObserver(this);
            initTask(NemoApplication.dbHelper.getCurrentTask(((MainActivity)getContext())));
            initActivity(NemoApplication.dbHelper.getCurrentActivity());
        }
    }

    /**
     * Sets the title and button states for the given task; for example null gives an empty title,
     * the bullseye icon with start enabled and finish greyed, so a click opens ActivityFragment
     * with no task.
     */
    private void initTask(Task task) {
        mTask = task;
        // An interrupted task is treated like no task unless taskActivityBarInterrupted is set, so
        // only the start button stays usable.
        if( mTask == null || (!NemoApplication.getSettings().taskActivityBarInterrupted() && mTask.isTaskInterrupted()) ) {
            mViewTask.setText("");
            mViewStartPause.setText(R.string.bullseyeicon);
            mViewStartPause.setClickable(true); // can start a new task
            mViewStartPause.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
            mViewFinish.setClickable(false); // nothing shown to finish
            mViewFinish.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
            return;
        } else {
            if( mViewTask != null ) {
                // The title is the field named by statusBarDescription1, falling back to
                // statusBarDescription2 when that is empty; the same rule is repeated in
                // startPauseTask and showTaskDetails.
                String taskTitle = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription1(), null);
                if( taskTitle.isEmpty() ) {
                    taskTitle = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription2(), null);
                }
                mViewTask.setText(taskTitle);
            }
        }

        // A running task shows the pause icon, but pausing is only clickable when the settings
        // allow interrupting a task.
        if( mTask.isTaskStarted(true) ) {
            mViewStartPause.setText(R.string.pauseicon);
            if( NemoApplication.getSettings().taskInterruptionAllowed() ) {
                mViewStartPause.setClickable(true);
                mViewStartPause.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
            } else {
                mViewStartPause.setClickable(false);
                mViewStartPause.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
            }

            // Finish is enabled for any task class other than Timesheet, and for Timesheet only
            // when timeSheetFinishAllowed is set.
            if( !mTask.getTaskClass().equals("Timesheet")
                    || ( mTask.getTaskClass().equals("Timesheet") && NemoApplication.getSettings().timeSheetFinishAllowed() ) ) {
                mViewFinish.setClickable(true);
                mViewFinish.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
            } else {
                mViewFinish.setClickable(false);
                mViewFinish.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
            }

        } else if( !mTask.isTaskFinished() ) {
            // The task is not running and not finished; when interruption is allowed the play
            // button is always enabled and finish follows isStartAllowed.
            if( NemoApplication.getSettings().taskInterruptionAllowed() ) {
                mViewStartPause.setText(R.string.playicon);
                mViewStartPause.setClickable(true);
                mViewStartPause.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
                if( mTask.isStartAllowed() ) {
                    mViewFinish.setClickable(true);
                    mViewFinish.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
                } else {
                    mViewFinish.setClickable(false);
                    mViewFinish.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
                }
            } else {
                mViewStartPause.setText(R.string.playicon);
                // Without interruption, both buttons are enabled only if no other task is active
                // and this one may start, or if the task is a travel task; otherwise both are
                // greyed.
                if ((!NemoApplication.dbHelper.isThereAnActiveTask(mTask._id) && mTask.isStartAllowed()) || mTask.isTaskTravel("Travel")) {
                    mViewStartPause.setClickable(true);
                    mViewStartPause.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
                    mViewFinish.setClickable(true);
                    mViewFinish.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
                } else {
                    mViewStartPause.setClickable(false);
                    mViewStartPause.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
                    mViewFinish.setClickable(false);
                    mViewFinish.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
                }
            }
        } else {
            // task already finished
            mViewStartPause.setClickable(false);
            mViewFinish.setClickable(false);
            mViewStartPause.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
            mViewFinish.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
        }
    }

    /**
     * Shows the activity's description, icon and colour, or a coffee icon on the inactive theme
     * colour when there is no current activity.
     */
    private void initActivity(MASActivity activity) {
        mActivity = activity;
        if( mActivity != null ) {
            switch(mActivity.code.internalcode) {
                case "Travel":
                    // A Travel activity without a task shows its description alone; one tied to a
                    // task is prefixed with the translated word for task and lower-cased, e.g.
                    // "Task" and "Travel" become "Task travel".
                    if( mActivity.task_id == null ) {
                        mViewActivity.setText(mActivity.code.getDescription());
                    } else {
                        mViewActivity.setText(Utils.join(" ", Translation.Translate(getContext(), R.string.task), mActivity.code.getDescription().toLowerCase(Locale.US)));
                    }
                    break;
                case "Indirect":
                    // Indirect activities prefer the description of their indirect hour code and
                    // fall back to the activity code's own.
                    if( mActivity.indirecthourcode != null ) {
                        mViewActivity.setText(mActivity.indirecthourcode.getDescription());
                    } else {
                        mViewActivity.setText(mActivity.code.getDescription());
                    }
                    break;
                default:
                    mViewActivity.setText(mActivity.code.getDescription());
                    break;
            }

            mViewActivityImage.setText(mActivity.code.getResource());
            // The colour depends on whether the activity belongs to a task.
            setBackgroundColor(mActivity.code.getColor(getContext(), mActivity.task_id != null ));

        } else {
            mViewActivity.setText("");
            mViewActivityImage.setText(R.string.coffeeicon);
            TypedValue typedValue = new TypedValue();
            // resolveRefs is false, so typedValue.data keeps the colour resource id that
            // ContextCompat.getColor then turns into a colour.
            getContext().getTheme().resolveAttribute(R.attr.activity_inactive_color, typedValue, false);
            setBackgroundColor(ContextCompat.getColor(getContext(), typedValue.data));
        }
    }

    /**
     * Writes "start time / elapsed" from the current activity's start timestamp to now; it is not
     * called within this class, so callers must invoke it for the text to advance, and with no
     * activity the old text stays.
     */
    public void updateDuration() {
        if (mActivity != null && mViewDuration != null) {
            Duration duration = new Duration(mActivity.starttimestamp, Time.now());
            mViewDuration.setText(Utils.join(" / ", Constants.DATE_FORMAT_DURATION_SHORT().format(mActivity.starttimestamp), Duration.getDurationSecondsText(duration)));
        }
    }

    /**
     * With no task it opens a blank ActivityFragment; with an unstarted task it starts it; with a
     * running task it opens that task's ActivityFragment.
     */
    private void startPauseTask() {
        if( mTask != null ) {
            if( !mTask.isTaskStarted(true)) {
                // Handed to startTask as its callback; when run it refreshes the registrations
                // menu already on the back stack, or pushes a new one tagged RegistrationsMenu.
                Callable<Void> taskStarted = () -> {
                    String taskTitle = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription1(), null);
                    if( taskTitle.isEmpty() ) {
                        taskTitle = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription2(), null);
                    }
                    String menuTitle = Utils.join(": ", Translation.Translate(getContext(), R.string.registrations), taskTitle);
                    // backToFragment gives back the TilePager tagged RegistrationsMenu if one
                    // exists, otherwise null, in which case a new menu is shown.
                    TilePager tilePager = (TilePager) ((MainActivity) getContext()).backToFragment("RegistrationsMenu");
                    if (tilePager == null) {
                        ((MainActivity) getContext()).showFragment(TilePager.newInstance(NemoApplication.getSettings().getRegistrationMenu(), menuTitle, mTask.getId(), "RegistrationsMenu"), "RegistrationsMenu");
                    } else {
                        tilePager.taskUpdate(mTask.getId());
                        tilePager.setTitle(menuTitle);
                    }
                    return null;
                };
                mTask.startTask(((MainActivity)getContext()), "Started", taskStarted, null, true, null);
            } else {
                Fragment fragment = ((MainActivity)getContext()).getActiveFragment();
                // Already on an ActivityFragment, so nothing is pushed and no duplicate screen
                // stacks up.
                if( fragment instanceof ActivityFragment) {
                    return;
                }
                // Leaving an edit screen would drop unsaved input, so the user confirms first and
                // only the OK button continues.
                if(fragment instanceof BaseEditFragment) {
                    Dialogs.Confirm(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.cancel_warning),
                            Translation.Translate(getContext(), R.string.cancel),
                            Translation.Translate(getContext(), R.string.ok), v -> {
                                if (v.getId() == R.id.okButton) {
                                    ((MainActivity)getContext()).showFragment(ActivityFragment.newInstance(mTask.getId()));
                                }
                            });
                } else {
                    ((MainActivity)getContext()).showFragment(ActivityFragment.newInstance(mTask.getId()));
                }
            }
        } else {
            Fragment fragment = ((MainActivity)getContext()).getActiveFragment();
            if( fragment instanceof ActivityFragment) {
                return;
            }
            ((MainActivity)getContext()).showFragment(ActivityFragment.newInstance(null));
        }
    }

    /**
     * Starts the finish flow for the current task; it does nothing with no task or while a finish
     * fragment is already on the stack, so repeated taps open no second flow.
     */
    private void finishTask() {
        if( mTask != null ) {
            if( !((MainActivity)getContext()).hasFinishFragmentOnStack() ) {
                Fragment fragment = ((MainActivity) getContext()).getActiveFragment();
                if (fragment instanceof BaseEditFragment) {
                    Dialogs.Confirm(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.cancel_warning),
                            Translation.Translate(getContext(), R.string.cancel),
                            Translation.Translate(getContext(), R.string.ok), v -> {
                                if (v.getId() == R.id.okButton) {
                                    FinishTaskDialog.startFinishingTask((MainActivity) getContext(), mTask.getId());
                                }
                            });
                } else {
                    FinishTaskDialog.startFinishingTask((MainActivity) getContext(), mTask.getId());
                }
            }
        }
    }

    /**
     * Opens task details or registrations for the current task, first asking for confirmation when
     * an edit screen is active; with no task a tap does nothing.
     */
    private void goToTaskDetails() {
        if( mTask != null ) {
            Fragment fragment = ((MainActivity)getContext()).getActiveFragment();
            if(fragment instanceof BaseEditFragment) {
                Dialogs.Confirm(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.cancel_warning),
                        Translation.Translate(getContext(), R.string.cancel),
                        Translation.Translate(getContext(), R.string.ok), v -> {
                            if (v.getId() == R.id.okButton) {
                                showTaskDetails();
                            }
                        });
            } else {
                showTaskDetails();
            }
        }
    }

    private void showTaskDetails(){
        Fragment fragment = ((MainActivity)getContext()).getActiveFragment();

        // In registrations mode a task that is not running, with interruption not allowed, still
        // goes to plain task details.
        if(NemoApplication.getSettings().taskbarClick().equals(clickRegistrations)) {

            if (!NemoApplication.getSettings().taskInterruptionAllowed() && !mTask.isTaskStarted()) {
                ((MainActivity) getContext()).showTaskDetails(mTask.getId());
                return;
            }

            String taskTitle = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription1(), null);
            if (taskTitle.isEmpty()) {
                taskTitle = mTask.getFieldValue(NemoApplication.getSettings().statusBarDescription2(), null);
            }
            String menuTitle = Utils.join(": ", Translation.Translate(getContext(), R.string.registrations), taskTitle);

            // If the registrations menu is already on screen it is refreshed in place for this
            // task rather than pushed again.
            if (fragment instanceof TilePager && fragment.getTag() != null && fragment.getTag().equals("RegistrationsMenu")) {
                ((TilePager) fragment).taskUpdate(mTask.getId());
                ((TilePager) fragment).setTitle(menuTitle);
                return;
            }

            TilePager tilePager = (TilePager) ((MainActivity) getContext()).backToFragment("RegistrationsMenu");
            if (tilePager == null) {
                // When a new menu must be created, an open finish screen is stopped with false
                // before the menu is shown.
                if (fragment instanceof FinishFragmentBase) {
                    ((FinishFragmentBase) fragment).stopTaskFinish(false);
                }
                ((MainActivity) getContext()).showFragment(TilePager.newInstance(NemoApplication.getSettings().getRegistrationMenu(), menuTitle, mTask.getId(), "RegistrationsMenu"), "RegistrationsMenu");
            } else {
                tilePager.taskUpdate(mTask.getId());
                tilePager.setTitle(menuTitle);

            }
        } else {
            ((MainActivity) getContext()).showTaskDetails(mTask.getId());
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if( arg == null ) {
            initTask(null);
        } else if( arg instanceof Task) {
            initTask((Task) arg);
        }
        initActivity(NemoApplication.dbHelper.getCurrentActivity());
    }
}
