/*
 * Edits and saves the answers of one action of a task. The task ID, installation code and action
 * code arrive as arguments, onCreateView resolves them to a Task, Installation and MasActionType
 * and hands them to an ActionView, which holds the answers. The save button validates that view,
 * then either saves straight away or first shows FinishActionDialog, whose OK result decides the
 * finish and dependency flags passed to saveActions. Afterwards the fragment pops itself off the
 * back stack.
 */
package com.mivalin.nemofive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import businessobjects.MAS.Installation;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.Registration.ActionAnswerRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.FinishActionDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import views.ActionView;
import views.DiscloseImageView;

public class ActionListFragment extends BaseFragment {

    private static final String EXTERNALOBJECTID = "EXTERNALOBJECTID";
    private static final String EXTERNALACTIONID = "EXTERNALACTIONID";
    /**
     * Holds the answer widgets; it is nulled in onDestroyView, so saving and getAnswers depend on
     * a live view.
     */
    private ActionView mActionView;
    private String mExternalObjectID = null;
    /**
     * Cached root view; while it is non-null onCreateView returns it without re-reading arguments
     * or the database.
     */
    private View mActionListView;
    private Task mTask;
    private MasActionType mAction;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ActionListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mActionListView == null) {
            mActionListView = inflater.inflate(R.layout.actionelementlist, container, false);
            mActionView = mActionListView.findViewById(R.id.actionview);
            String lExternalActionCode = null;

            if (mTaskID != null) {
                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
            }

            if (getArguments() != null) {
                // Presence is tested with getSerializable, then the value is read as a string;
                // newInstance stores both codes with putString.
                if (getArguments().getSerializable(EXTERNALOBJECTID) != null) {
                    mExternalObjectID = getArguments().getString(EXTERNALOBJECTID);
                }

                if (getArguments().getSerializable(EXTERNALACTIONID) != null) {
                    lExternalActionCode = getArguments().getString(EXTERNALACTIONID);
                }
            }

            Installation installation = null;
            // Needs mTask loaded above, because the installation is looked up through the task's
            // customer details.
            if (mExternalObjectID != null)
                installation = mTask.getCustomerDetails().getInstallationByExternalCode(mExternalObjectID);
            if (lExternalActionCode != null)
                mAction = mTask.getAction(lExternalActionCode);
            // Without a matching action the view stays uninitialised and no title is set, but the
            // save button is still wired.
            if (mAction != null) {
                if (installation == null){
                    // When no object ID was passed, the installation is found from the action's
                    // own externalobjectid.
                    installation = mTask.getCustomerDetails().getInstallationByExternalCode(mAction.externalobjectid);
                }

                mActionView.init((MainActivity)getActivity(), mTask, mAction);
                if (installation != null && installation.description != null) {
                    // Same truncation as the action group list: descriptions over 25 characters
                    // keep 25 plus "...", then " -> " and the action's description.
                    if (installation.description.length() > 25) {
                        mTitle = installation.description.substring(0, 25) + "...";
                    } else {
                        mTitle = installation.description;
                    }
                    mTitle += " -> " + mAction.actiondescription;
                } else {
                    mTitle = (installation != null ? installation.externalcode + " -> " : "") + mAction.actiondescription;
                }
            }
            DiscloseImageView mSaveButton = mActionListView.findViewById(R.id.saveButton);
            mSaveButton.setOnClickListener(onClick);
        }
        // Returning the cached view keeps any unsaved answers on screen when the fragment comes
        // back from the back stack.
        return mActionListView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache forces the next onCreateView to inflate and initialise a fresh view.
        mActionListView = null;
        mActionView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).removeOnPhotoPickedListener();
        }
    }


    /**
     * Writes in two passes: first the action states built by ActionView from the two flags, then
     * the current answers that are not approved and have a non-empty value.
     */
    private void saveActions(boolean finish, boolean ignoreDependencyConflict) {
        NemoApplication.dbHelper.saveRegistrations(mActionView.getActionStates(finish, ignoreDependencyConflict), mTask._id);

        List<ActionAnswerRegistration> tmpAAR = new ArrayList<>();
        List<ActionAnswerRegistration> tempCurrentAnswers = mActionView.getCurrentAnswers();
        if (tempCurrentAnswers != null) {
            for (ActionAnswerRegistration aar : tempCurrentAnswers) {
                // An answer with a null or empty value is skipped even when unapproved; approved
                // answers are never saved here.
                if (!aar.getIsApproved() && (aar.actionanswervalue != null && !aar.actionanswervalue.isEmpty())) {
                    tmpAAR.add(aar);
                }
            }
            // Called even when no answer qualified, with an empty list.
            NemoApplication.dbHelper.saveRegistrations(tmpAAR, mTask._id);
        }
    }

    private final View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.saveButton:
                    // Nothing is saved or closed unless ActionView accepts the answers.
                    if (mActionView.validateActionsAnswers()) {
                        if (getActivity() != null) {
                            // The setting decides whether the user picks the finish and dependency
                            // options in a dialog or the fragment saves directly as finished
                            // without ignoring dependency conflicts.
                            if (NemoApplication.getSettings().setActionsStatus()) {
                                ((MainActivity)getActivity()).showDialogFragment(FinishActionDialog.newInstance(onDialogResult));
                            } else {
                                saveActions(true, false);
                                ((MainActivity)getActivity()).popBackStack();
                            }
                        }
                    }
                    break;
            }
        }
    };


    private final FinishActionDialog.DialogListener onDialogResult = new FinishActionDialog.DialogListener() {
        @Override
        public void onDialogOkClick(DialogFragment dialog, boolean finish, boolean ignoreDependencyConflict) {
            // The dialog's two checkbox-style results are passed through unchanged; cancel below
            // saves nothing and keeps the fragment open.
            saveActions(finish, ignoreDependencyConflict);
            dialog.dismiss();
            if (getActivity() != null) ((MainActivity)getActivity()).popBackStack();
        }

        @Override
        public void onDialogCancelClick(DialogFragment dialog) {
            dialog.dismiss();
        }
    };


    /**
     * Exposes the in-progress answers to callers outside the fragment.
     */
    public List<ActionAnswerRegistration> getAnswers() {
        return mActionView.getCurrentAnswers();
    }


    /**
     * The task ID is stored under "TASKID" for the inherited mTaskID; either code may be null.
     */
    public static BaseFragment newInstance(UUID aTaskID,  String aExternalObjectID, String aExternalActionCode) {
        ActionListFragment fragment = new ActionListFragment();
        Bundle args = new Bundle();
        args.putSerializable("TASKID", aTaskID);
        args.putString(EXTERNALOBJECTID, aExternalObjectID);
        args.putString(EXTERNALACTIONID, aExternalActionCode);
        fragment.setArguments(args);
        return fragment;
    }

}
