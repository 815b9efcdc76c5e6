/*
 * Lists the task's forms during the finish flow and controls when the flow may move on. A
 * mandatory form not yet answered for the finished state opens straight away once. On later view
 * loads the list is shown, and the next button repeats the warning. Forms left unfinished trigger
 * a dialog to fill them in or delete them. checkUnFinishedForms repeats that dialog after each
 * delete until none remain, then calls nextStep. mFormListView and mTask are shared with the
 * dialog callbacks, so the list can be rebuilt after a delete.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import businessobjects.MAS.FormRoot;
import businessobjects.MAS.SimpleFormRoot;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.FormsRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

public class FinishFormFragment extends FormListFragment {

    /**
     * Kept as a field so dialog callbacks and checkUnFinishedForms can rebuild the list in the
     * same view.
     */
    private View mFormListView;
    /**
     * Holds the name of the mandatory form that was opened automatically. If the same form is
     * still unanswered when the view is recreated, the list is shown instead of reopening it.
     */
    private String mMandatoryForm;

    private final AdapterView.OnItemClickListener formSelected = (parent, view, position, id) -> {
        view.setSelected(true);

        if (parent.getAdapter() != null) {
            SimpleFormRoot form = (SimpleFormRoot) parent.getAdapter().getItem(position);
            if (form != null) {
                tryFormEdit(form.getName(), false);
            }
        }
    };

    private final View.OnClickListener onClick = view -> {
        if (view.getId() == R.id.nextButton) {
            // Mandatory forms are checked against the finished state's internal code. If one is
            // still unanswered, OK opens it and next does not advance.
            FormRoot form = mTask.getUnAnsweredMandatoryForms(mStateFinished.code.internalcode);
            if (form != null) {
                if (getContext() != null) {
                    String question = Translation.Translate(getContext(), R.string.forms_mandatory_warning);
                    Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), question,
                            Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok),
                            /* onAnswer= */ (dialogView) -> {
                                if (dialogView.getId() == R.id.okButton)
                                    tryFormEdit(form.getName(), false);
                            });
                }
            } else
                checkUnFinishedForms();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("FinishFormFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        postCreateView();

        Context context = inflater.getContext();

        mTitle = Translation.Translate(inflater.getContext(), R.string.forms);

        mFormListView = inflater.inflate(R.layout.finishformlist, container, false);

        mFormListView.findViewById(R.id.bottombar).setVisibility(View.VISIBLE);

        if (mTask != null) {
            FormRoot mandatoryform = mTask.getUnAnsweredMandatoryForms(mStateFinished.code.internalcode);
            FormsRegistration unfinishedform = mTask.getUnfinishedForms();
            mFormType = FormRoot.taskTypeToFormType(mTask.getTaskClass());
            // The list is shown when no mandatory form is open, or it is the one already
            // auto-opened, or the task is neither started nor a Timesheet. Example: form "A" is
            // unanswered, so mMandatoryForm becomes "A" and A opens. The user returns with A still
            // unanswered, the names match, and the list appears.
            if ((mandatoryform == null || (mMandatoryForm != null && mMandatoryForm.equalsIgnoreCase(mandatoryform.getName())) || !(mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")))) {
                createList(mFormListView, formSelected);

                setNextButton(mFormListView.findViewById(R.id.nextButton), onClick);
                if (unfinishedform != null) {
                    String question = Translation.Translate(context, R.string.unfinishedforms_warning);
                    // The form name is inserted only when the translated text holds a %s
                    // placeholder.
                    if (question.contains("%s"))
                        question = String.format(question, unfinishedform.name);
                    Dialogs.Confirm(context, Translation.Translate(context, R.string.warning), question,
                            Translation.Translate(context, R.string.delete), Translation.Translate(context, R.string.fill_in_form),
                            /* onAnswer= */ (view) -> {
                                if (view.getId() == R.id.okButton)
                                    tryFormEdit(unfinishedform.name, false);
                                else {
                                    // After the delete, the task is reloaded and the list rebuilt
                                    // so the removed form no longer shows.
                                    NemoApplication.dbHelper.deleteRegistration(unfinishedform, mTask._id);
                                    mTask = NemoApplication.dbHelper.getMASObject(mTask._id, Task.class);
                                    createList(mFormListView, formSelected);
                                }
                            });
                }
            } else {
                // The name is recorded before opening, so the next view creation can recognise
                // this form.
                mMandatoryForm = mandatoryform.getName();
                openFormEdit(mandatoryform.getName(), false);
            }
        }
        return mFormListView;
    }

    /**
     * Either shows one unfinished form at a time or, when none is left, calls nextStep. Choosing
     * fill opens the form and does not advance.
     */
    private void checkUnFinishedForms() {
        FormsRegistration unfinishedform = mTask.getUnfinishedForms();
        if (unfinishedform != null) {
            if (getContext() != null) {
                String question = String.format(Translation.Translate(getContext(), R.string.unfinishedforms_warning), unfinishedform.name);
                Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), question,
                        Translation.Translate(getContext(), R.string.delete), Translation.Translate(getContext(), R.string.fill_in_form),
                        /* onAnswer= */ (view) -> {
                            if (view.getId() == R.id.okButton)
                                tryFormEdit(unfinishedform.name, false);
                            else {
                                NemoApplication.dbHelper.deleteRegistration(unfinishedform, mTask._id);
                                mTask = NemoApplication.dbHelper.getMASObject(mTask._id, Task.class);
                                createList(mFormListView, formSelected);
                                // Checks again after each delete, so several unfinished forms are
                                // offered one after another before nextStep runs.
                                checkUnFinishedForms();
                            }
                        });
            }
        } else
            nextStep();
    }

    static public BaseFragment newInstance(Bundle bundle) {

        FinishFormFragment fragment = new FinishFormFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
