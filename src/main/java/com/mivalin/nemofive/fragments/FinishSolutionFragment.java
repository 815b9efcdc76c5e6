/*
 * Shows a task's non-deleted solutions as a step of the finish flow. newInstance decides whether
 * the step exists at all and whether the list or the single-solution editor is shown. onCreateView
 * either jumps straight into the editor when a mandatory solution is missing on first load, or
 * builds a sorted list with add and next buttons. mLoadedBefore makes the automatic jump happen
 * once per fragment. The next button blocks on an empty list when solutions are mandatory.
 */
package com.mivalin.nemofive.fragments;

import adapters.SolutionListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import businessobjects.MAS.MAS;
import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.MDS.Solutioncode;
import businessobjects.MDS.Translation;
import businessobjects.Registration.SolutionRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.Collections;
import java.util.List;

import views.DiscloseImageView;

public class FinishSolutionFragment extends SolutionFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("FinishSolutionFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        postCreateView();
        mTitle = Translation.Translate(inflater.getContext(), R.string.solutions);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.finishsolutionlist, parent, false);

        if (mTask == null || mTask.isTaskFinished())
            return view;

        // List of solutions
        List<SolutionRegistration> solutions = Registration.filterDeleted(mTask.getSolutions());

        // Example: solutions mandatory, none registered, first load, and the task is started or of
        // class "Timesheet": the editor opens instead of the list.
        if (NemoApplication.getSettings().solutionMandatory() && solutions.isEmpty() && !mLoadedBefore && (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")))
        {
            // In this branch the list, adapter and buttons are never set up, so the returned
            // layout is empty.
            openSolutionEdit(null);
        }
        else
        {
            // Sort
            Collections.sort(solutions);

            // Adapter
            mSolutionListAdapter = new SolutionListAdapter(getActivity(), solutions);
            ListView lvSolutions = view.findViewById(R.id.list_solutions);
            lvSolutions.setOnItemClickListener(SolutionSelected);
            lvSolutions.setAdapter(mSolutionListAdapter);
            DiscloseImageView addButton = view.findViewById(R.id.discloseimage_add);
            // With the one-solution setting on, the add button is hidden once the list has at
            // least one entry.
            if (mSolutionListAdapter.getCount() >= 1 && NemoApplication.getSettings().oneSolution())
                addButton.setVisibility(View.GONE);
            else
                addButton.setOnClickListener(onClick);

            DiscloseImageView nextBtn = view.findViewById(R.id.nextButton);
            setNextButton(nextBtn, onClick);
        }
        // Set in both branches, so coming back to this fragment shows the list instead of
        // reopening the editor.
        mLoadedBefore = true;

        return view;
    }

    /**
     * Returns null when force is false and no solution codes apply, so callers must handle a
     * skipped step. Codes are filtered by company or task type only when the matching masterdata
     * setting is on.
     */
    public static BaseFragment newInstance(Bundle extra, String companyId, Task task, boolean force)
    {
        // A filter stays null unless its masterdata setting is on, so the code count then covers
        // every company or task type.
        String companyIdFilter = NemoApplication.getSettings().masterdataTaskCompany() ? companyId : null;
        String tasktype_solution = NemoApplication.getSettings().masterdataTaskType() ? task.getTaskType() : null;
        final int nsolutioncodes = MAS.getCodeCount(Solutioncode.class, companyIdFilter, tasktype_solution);

        // With force true the step is built even when no solution codes apply.
        if (!force && nsolutioncodes <= 0)
            return null;
        FinishFragmentBase fragment;
        // When exactly one solution is allowed and it is mandatory, the editor replaces the list.
        if (NemoApplication.getSettings().oneSolution() && NemoApplication.getSettings().solutionMandatory())
        {
            fragment = new FinishSolutionEditFragment();
            List<SolutionRegistration> solutions = Registration.filterDeleted(task.getSolutions());
            if (!solutions.isEmpty())
            {
                // Passes the first non-deleted solution's id so that the editor opens it rather
                // than a new entry.
                extra.putSerializable("SOLUTIONID", solutions.get(0)._id);
            }
        }
        else
            fragment = new FinishSolutionFragment();
        fragment.setArguments(extra);
        return fragment;
    }

    /****************************************
     * Events
     ****************************************/
    private final View.OnClickListener onClick = view -> {
        if (view.getId() == R.id.discloseimage_add)
        {
            addSolution();
        }
        else if (view.getId() == R.id.nextButton)
        {
            // A mandatory solution with an empty list asks for confirmation; OK opens a new
            // solution in the editor, and cancel stays on this step. Without a context nothing
            // happens.
            if (NemoApplication.getSettings().solutionMandatory() && mSolutionListAdapter.getCount() == 0) {
                if (getContext() != null)
                    Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.solution_mandatory_warning), Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), click -> {
                        if (click.getId() == R.id.okButton)
                            trySolutionEdit(null);
                    });
            } else {
                nextStep();
            }
        }
    };
}
