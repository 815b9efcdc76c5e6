/*
 * Builds and shows a plain Dialog that asks to approve a task's open registrations, to set its
 * progress percentage with a seek bar, or both. startApproval decides which parts apply. The seek
 * bar starts at the task's stored progress, and ProgressLabelListener rewrites the percentage
 * label on each move. OK reloads the task by id, saves a new progress record, approves the task or
 * both, refreshes its tile and starts a manual sync. Both buttons close the dialog.
 */
package com.mivalin.nemofive.dialogs;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Progress;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.MarlinProgress;

import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.math.BigDecimal;

import views.DiscloseImageView;

import workers.SyncWorker;

/**
 * Asks to approve a task's open registrations and, when task progress is on, for the progress
 * of the task as a percentage. Shown from the approval tile and when a task is interrupted.
 */
public class TaskApprovalProgressDialog {
    private final MainActivity mContext;
    private final Task mTask;

    private TaskApprovalProgressDialog(MainActivity context, Task task) {
        mContext = context;
        mTask = task;
    }

    /**
     * Shows nothing when the task has no unapproved registrations (only Project and Timesheet
     * tasks have them) and task progress is off.
     */
    public static void startApproval(MainActivity context, Task task) {
        boolean approve = task.getUnApprovedRegistrationCount() > 0;
        boolean progress = NemoApplication.getSettings().taskProgress();
        if (approve || progress) {
            new TaskApprovalProgressDialog(context, task).show(approve, progress);
        }
    }

    private void show(final boolean approve, final boolean progress) {
        final Dialog dialog = new Dialog(mContext);
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        dialog.setContentView(inflater.inflate(R.layout.messagedialog_approval_progress, null));

        ((TextView) dialog.findViewById(R.id.title)).setText(Translation.Translate(mContext, approve ? R.string.approve : R.string.progress_title));
        TextView content = dialog.findViewById(R.id.content);
        // When only progress is asked, the title is the progress title and the confirmation text
        // is removed from the layout.
        if (approve) {
            content.setText(Translation.Translate(mContext, R.string.confirm_approved));
        } else {
            content.setVisibility(View.GONE);
        }

        final SeekBar seekBar = dialog.findViewById(R.id.seekbar_progress);
        TextView progressText = dialog.findViewById(R.id.progressText);
        if (progress) {
            ProgressLabelListener listener = new ProgressLabelListener(this, progressText, inflater);
            seekBar.setOnSeekBarChangeListener(listener);
            // Starts at the progress stored for the task, and shows its label at once.
            MarlinProgress current = mTask.getProgress();
            // Without stored progress the bar starts at 0; a stored amount is cut to a whole
            // number, so 37.6 starts the bar at 37.
            int start = current != null ? current.amount.intValue() : 0;
            seekBar.setProgress(start);
            // Called directly because setting a seek bar to the value it already holds, such as 0
            // on a new bar, fires no change, and the label would stay empty.
            listener.onProgressChanged(seekBar, start, false);
        } else {
            seekBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }

        final View.OnClickListener onClick = v -> {
            if (v.getId() == R.id.okButton) {
                // The task is read again from the database by id, so progress and approval go to
                // the stored task and not to the copy the dialog was opened with.
                Task task = NemoApplication.dbHelper.getMASObject(mTask._id, Task.class);
                if (progress) {
                    // The seek bar value becomes a new progress record in the unit from the
                    // settings, linked to the task by its workorderid rather than by _id.
                    MarlinProgress marlinProgress = new MarlinProgress(new BigDecimal(seekBar.getProgress()), percentageUnit(), "");
                    marlinProgress.taskid = task.workorderid;
                    NemoApplication.dbHelper.replaceObject(marlinProgress);
                }
                // setApproved warns about unfinished forms itself.
                if (approve) {
                    task.setApproved(mContext);
                }
                // Runs after either change, so the tile and the server see the new progress or
                // approval without waiting for the next sync.
                mContext.tileUpdater.forceTaskUpdate(task);
                SyncWorker.startWorkerManual(mContext.getApplicationContext());
            }
            // Cancel only reaches this line, so it closes the dialog without saving anything.
            dialog.dismiss();
        };

        DiscloseImageView okButton = dialog.findViewById(R.id.okButton);
        DiscloseImageView cancelButton = dialog.findViewById(R.id.cancelButton);
        okButton.setLabelText(Translation.Translate(mContext, approve ? R.string.approve : R.string.ok));
        cancelButton.setLabelText(Translation.Translate(mContext, R.string.cancel));
        okButton.setOnClickListener(onClick);
        cancelButton.setOnClickListener(onClick);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The unit of the percentage progress from the settings, "%" by default.
     */
    private static String percentageUnit() {
        Progress progress = NemoApplication.getSettings().getProgress();
        return progress.percentage != null ? progress.percentage.description : "%";
    }

    static class ProgressLabelListener implements SeekBar.OnSeekBarChangeListener {
        final TaskApprovalProgressDialog dialog;
        final TextView progressText;
        final LayoutInflater inflater;

        ProgressLabelListener(final TaskApprovalProgressDialog dialog, final TextView progressText, final LayoutInflater inflater) {
            this.dialog = dialog;
            this.progressText = progressText;
            this.inflater = inflater;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // The translated text is used as a format pattern with the bar value as its
                // argument. If formatting throws, the stack trace is printed and the label keeps
                // its previous text.
                progressText.setText(String.format(Translation.Translate(inflater.getContext(), R.string.progress), progress));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
