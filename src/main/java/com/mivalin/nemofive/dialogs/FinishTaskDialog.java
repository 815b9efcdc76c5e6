/*
 * Looks up the task and reads the finish settings, then either starts the finish wizard at once or
 * shows a plain Dialog with a state spinner and a reason spinner, each shown only when its setting
 * is on. The spinners are prefilled from the task's temp status. OK checks the required choices,
 * builds a StateRegistration and passes it to startWizard. startWizard shows the first wizard
 * step, or asks for confirmation and calls finishTask when the task has no steps.
 */
package com.mivalin.nemofive.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.MAS.MAS;
import businessobjects.MAS.Reason;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskTempStatus;
import businessobjects.MDS.ReasoncodeSuccess;
import businessobjects.MDS.Settings.Settings;
import businessobjects.MDS.Statuscode;
import businessobjects.MDS.Translation;
import businessobjects.Registration.StateRegistration;
import businessobjects.Time;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.fragments.BaseFragment;
import com.mivalin.nemofive.fragments.FinishFragmentBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.DiscloseImageView;
import views.MultiSpinner;

/**
 * Entry of the finish wizard. As the settings allow, the user first chooses Finished or
 * Unfinished and a finish reason; the wizard then starts at its first step with that state.
 */
public class FinishTaskDialog {
    private static final String TAG = "FinishTaskDialog";
    /**
     * Internal status codes. They are used to look up the status codes, and the chosen code's
     * internalcode goes into the registration.
     */
    private static final String FINISHED = "Finished";
    private static final String UNFINISHED = "Unfinished";

    public static void startFinishingTask(final MainActivity activity, final UUID taskId) {
        // A missing task is only logged, and no dialog is shown.
        final Task task = NemoApplication.dbHelper.getMASObject(taskId, Task.class);
        if (task == null) {
            LogInstrumentation.e(TAG, "Task to finish not found " + taskId);
            return;
        }

        final Settings settings = NemoApplication.getSettings();
        // Either setting on its own is enough to show the dialog.
        final boolean chooseState = settings.isUnfinishPossible();
        final boolean chooseReason = settings.taskFinishReason();

        // With nothing to choose the task is finished as Finished without a reason.
        if (!chooseState && !chooseReason) {
            startWizard(activity, task, new StateRegistration(FINISHED, Time.now()));
            return;
        }

        // A wizard left earlier without finishing keeps its state and reason in the temp status.
        TaskTempStatus tempStatus = NemoApplication.dbHelper.getTaskTempStatus(taskId);
        // tempState is null without a temp status or code, and then the prefill at 262 picks
        // Finished.
        final String tempState = tempStatus != null && tempStatus.code != null ? tempStatus.code.internalcode : null;
        final Reason tempReason = tempStatus != null ? tempStatus.reason : null;

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.messagedialog_finish_task);
        ((TextView) dialog.findViewById(R.id.title)).setText(Translation.Translate(activity, R.string.finish));

        final TextView stateLabel = dialog.findViewById(R.id.label_state);
        final MultiSpinner stateSpinner = dialog.findViewById(R.id.spinner_state);
        // The list is built even when the state is not chosen, because OK then uses its first
        // entry. Index 0 must stay Finished and index 1 Unfinished to match the selection at 262.
        final List<Statuscode> states = new ArrayList<>();
        states.add(NemoApplication.dbHelper.getStatusCode(FINISHED));
        states.add(NemoApplication.dbHelper.getStatusCode(UNFINISHED));
        if (chooseState) {
            stateLabel.setText(Translation.Translate(activity, R.string.status));
            stateSpinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, states));
            // Prefilling takes the state of the earlier attempt, else Finished. Without it the
            // user has to pick one.
            if (settings.prefillFinishState()) {
                // For example, a temp code of "Unfinished" selects 1, while "Finished" or null
                // selects 0.
                stateSpinner.setSelection(UNFINISHED.equals(tempState) ? 1 : 0);
            }
        } else {
            stateLabel.setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
        }

        final TextView reasonLabel = dialog.findViewById(R.id.label_reasoncode);
        final MultiSpinner reasonSpinner = dialog.findViewById(R.id.spinner_reasoncode);
        // The company and task-type filters are passed only when their masterdata settings are on,
        // and null otherwise. When no reason is chosen the list is empty, so the mandatory check
        // at 293 comes out false.
        final List<ReasoncodeSuccess> reasons = chooseReason ? MAS.getCodes(ReasoncodeSuccess.class, settings.masterdataTaskCompany() ? task.companyid : null,
                settings.masterdataTaskType() ? task.getTaskType() : null) : new ArrayList<>();
        if (chooseReason) {
            // Sorting happens before the adapter is set and before the search at 280, so list
            // indexes match spinner positions.
            Collections.sort(reasons);
            reasonLabel.setText(Translation.Translate(activity, R.string.choose_reason));
            reasonSpinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, reasons));
            // The reason of the earlier attempt comes back for a Finished state, and for an
            // Unfinished one only when the settings say so.
            if (tempReason != null && tempReason.externalcode != null && (FINISHED.equals(tempState) || settings.prefillUnfinishReason())) {
                for (int i = 0; i < reasons.size(); i++) {
                    if (tempReason.externalcode.equals(reasons.get(i).externalcode)) {
                        reasonSpinner.setSelection(i);
                        break;
                    }
                }
            }
        } else {
            reasonLabel.setVisibility(View.GONE);
            reasonSpinner.setVisibility(View.GONE);
        }

        // A mandatory reason can only be asked when there are reasons to pick.
        final boolean reasonMandatory = chooseReason && settings.taskFinishReasonMandatory() && !reasons.isEmpty();

        final View.OnClickListener onClick = v -> {
            if (v.getId() == R.id.okButton) {
                // Without a state choice this is states.get(0), the Finished code.
                Statuscode state = chooseState ? (Statuscode) stateSpinner.getSelectedItem() : states.get(0);
                ReasoncodeSuccess reasoncode = chooseReason ? (ReasoncodeSuccess) reasonSpinner.getSelectedItem() : null;
                // The state is null when the spinner has no selection, for example when prefill is
                // off. The error shows on the label and the dialog stays open.
                if (state == null) {
                    stateLabel.setError(Translation.Translate(activity, R.string.mandatory_field));
                    return;
                }
                // When a reason is not mandatory, a null reason is accepted and the registration
                // gets no reason.
                if (reasoncode == null && reasonMandatory) {
                    reasonLabel.setError(Translation.Translate(activity, R.string.mandatory_field));
                    return;
                }

                StateRegistration stateRegistration = new StateRegistration(state.internalcode, Time.now());
                if (reasoncode != null) {
                    stateRegistration.setReason(toReason(reasoncode));
                }
                // Dismissing first closes the dialog before the wizard fragment or the
                // confirmation appears.
                dialog.dismiss();
                startWizard(activity, task, stateRegistration);
            } else {
                dialog.dismiss();
            }
        };

        final DiscloseImageView okButton = dialog.findViewById(R.id.okButton);
        final DiscloseImageView cancelButton = dialog.findViewById(R.id.cancelButton);
        okButton.setLabelText(Translation.Translate(activity, R.string.ok));
        cancelButton.setLabelText(Translation.Translate(activity, R.string.cancel));
        okButton.setOnClickListener(onClick);
        cancelButton.setOnClickListener(onClick);
        // Back or an outside touch closes the dialog without starting the wizard.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The registration carries the reason as a MAS Reason, like SLARegistration does.
     */
    private static Reason toReason(ReasoncodeSuccess reasoncode) {
        // Only these six fields are copied; the Reason's other fields keep their defaults.
        Reason reason = new Reason();
        reason.internalcode = reasoncode.internalcode;
        reason.externalcode = reasoncode.externalcode;
        reason.description = reasoncode.description;
        reason.reallocate = reasoncode.reallocate;
        reason.reallocatebymas = reasoncode.reallocatebymas;
        reason.keepcurrentresource = reasoncode.keepcurrentresource;
        return reason;
    }

    private static void startWizard(final MainActivity activity, final Task task, final StateRegistration state) {
        // Step index 0 is the first step; a null result means there is no step to show.
        BaseFragment firstStep = FinishFragmentBase.newInstance(0, task, state, false);
        if (firstStep != null) {
            activity.showFragment(firstStep);
        } else {
            // No finish steps are configured for this task, so it is finished after a
            // confirmation.
            Dialogs.Confirm(activity, Translation.Translate(activity, R.string.finish), Translation.Translate(activity, R.string.finish_confirm),
                    Translation.Translate(activity, R.string.cancel), Translation.Translate(activity, R.string.ok), v -> {
                        if (v.getId() == R.id.okButton) {
                            // Cancel does nothing here, so the task stays unfinished.
                            task.finishTask(activity, state, null);
                        }
                    });
        }
    }
}
