/*
 * Edits one coded registration of a task, chosen by the "codetype" argument: a cause, a comment,
 * or a costs-charged-to. Any other value falls into the costs-charged-to branch. onCreateView
 * reloads the task and picks the existing registration or a new one. It loads the matching code
 * list, filtered by company and task type when settings allow, and sorts it into an adapter. It
 * then builds and fills the form. The title gets the current code's description. Next saves and
 * advances only when saving succeeds, and delete removes the current code registration. Only
 * started tasks and Timesheet tasks get the editor; others see just the next button.
 */
package com.mivalin.nemofive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import businessobjects.MAS.MAS;
import businessobjects.MAS.Task;
import businessobjects.MDS.Causecode;
import businessobjects.MDS.Commentcode;
import businessobjects.MDS.CostsChargedTo;
import businessobjects.MDS.Translation;
import businessobjects.Registration.CauseRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.CostsChargedToRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FinishCostCauseEditFragment extends CostCauseEditFragment {

    /**
     * nextStep runs only when saveCodeRegistration returns true, so a failed save keeps the user
     * on this screen.
     */
    private final View.OnClickListener onClick = view -> {
        int id = view.getId();

        if (id == R.id.nextButton) {
            if (saveCodeRegistration())
                nextStep();
        } else if (id == R.id.deleteButton) {
            removeRegistration(mCodeRegistration);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("FinishCostCauseEditFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        postCreateView();

        String companyID = null;
        String taskType = null;

        // Read the code type and comment id from the arguments
        UUID m_commentID = null;
        // Without arguments, mCodeType stays as it was and m_commentID stays null. In comment
        // mode, a null id means a new comment.
        if (getArguments() != null) {
            mCodeType = getArguments().getString("codetype");
            m_commentID = (UUID) getArguments().getSerializable("commentid");
        }

        // The task is read fresh from the database on every view creation, so edits made in other
        // steps are seen here.
        if (mTaskID != null)
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.finishcostcauseedit, container, false);

        mFrameLayout = layout.findViewById(R.id.editView);

        // Company and task type stay null unless the matching setting is on, so the code lists are
        // then fetched without that filter.
        if ((mTask != null) && (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet"))) {

            // Retrieve the company if the mds tables has a company table
            if (NemoApplication.getSettings().masterdataTaskCompany())
                companyID = mTask.companyid;

            // Retrieve the tasktype if the mds tables has a tasktype table
            if (NemoApplication.getSettings().masterdataTaskType())
                taskType = mTask.getTaskType();

            List codes;

            // Are we in edit cause or costcharged to mode?
            if (mCodeType.equals("codetypecause")) {
                // A missing or deleted cause is replaced by a new CauseRegistration rather than
                // revived. If that registration has no externalcode but the task details hold a
                // cause, its code is rebuilt from the details' externalcode.
                mCauseRegistration = (mTask.getRegistrations().cause == null || mTask.getRegistrations().cause.isDeleted()) ? new CauseRegistration() : mTask.getRegistrations().cause;

                // MDS hack. Fill more info from the details table
                if ((mTask.getDetails().cause != null) && (mCauseRegistration.getCode().externalcode == null))
                    mCauseRegistration.setCode(new Causecode(mTask.getDetails().cause.externalcode));

                codes = MAS.getCodes(Causecode.class, companyID, taskType);
                mTitle = Translation.Translate(inflater.getContext(), R.string.cause);
            } else if (mCodeType.equals("codetypecomments")) {
                // With a comment id, the existing comment is looked up in the task's
                // registrations. Otherwise a new comment gets a random UUID.
                mCodeRegistration = (m_commentID != null) ? mTask.getRegistrations().getComment(m_commentID) : new CommentRegistration(UUID.randomUUID());
                codes = MAS.getCodes(Commentcode.class, companyID, taskType);
                mTitle = Translation.Translate(inflater.getContext(), R.string.comment);
            } else {
                // Reached for every codetype other than the two strings above. A missing or
                // deleted costs-charged-to is replaced by a new one, and its code is filled from
                // the task details when externalcode is null.
                mCodeRegistration = (mTask.getRegistrations().costschargedto == null || mTask.getRegistrations().costschargedto.isDeleted()) ? new CostsChargedToRegistration() : mTask.getRegistrations().costschargedto;

                // MDS hack. Fill more info from the details table
                if ((mTask.getDetails().costschargedto != null) && (mCodeRegistration.getCode().externalcode == null))
                    mCodeRegistration.setCode(new CostsChargedTo(mTask.getDetails().costschargedto.externalcode));

                codes = MAS.getCodes(CostsChargedTo.class, companyID, taskType);
                mTitle = Translation.Translate(inflater.getContext(), R.string.costschargedto);
            }

            // The description is appended only when the code and its description exist, and an
            // empty string is used otherwise. mCodeRegistration is checked before
            // mCauseRegistration.
            if (mCodeRegistration != null) {
                String desc = "";
                if (mCodeRegistration.getCode() != null && mCodeRegistration.getCode().description != null)
                    desc = mCodeRegistration.getCode().description;
                mTitle = Utils.join(" ", mTitle, desc);
            } else if (mCauseRegistration != null) {
                String desc = "";
                if (mCauseRegistration.getCode() != null && mCauseRegistration.getCode().description != null)
                    desc = mCauseRegistration.getCode().description;
                mTitle = Utils.join(" ", mTitle, desc);
            }

            // The codes are sorted in place by their natural order before being handed to the
            // spinner adapter.
            Collections.sort(codes);
            mCodeAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, codes);

            // mCodeAdapter and the registration fields are set before createView and fillForm run,
            // so both can use them.
            createView(inflater);

            // The shared edit buttons are hidden, because this step moves on through the next
            // button instead.
            layout.findViewById(R.id.editButtons).setVisibility(View.GONE);

            fillForm();
        }
        // The next button is wired even when the editor was not built, for example for a task that
        // is not started.
        setNextButton(layout.findViewById(R.id.nextButton), onClick);

        return layout;
    }

    /**
     * The codetype is written into the caller's bundle itself, which must not be null.
     * onCreateView reads it back with getString.
     */
    static public BaseFragment newInstance(Bundle bundle, String codetype) {

        FinishCostCauseEditFragment fragment = new FinishCostCauseEditFragment();
        bundle.putSerializable("codetype", codetype);
        fragment.setArguments(bundle);
        return fragment;
    }
}
