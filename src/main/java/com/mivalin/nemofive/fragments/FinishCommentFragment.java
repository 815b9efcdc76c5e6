/*
 * Shows a task's comments that are not deleted, sorted, in a list where the user can add one or
 * open an existing one. When settings make comments mandatory and there are none, the first load
 * of the view opens the comment editor at once. Later loads, and a press of next, show a confirm
 * dialog instead. The click listener and onCreateView share the adapter, which the next-button
 * check reads for its count. newInstance returns null when the step has nothing to show.
 */
package com.mivalin.nemofive.fragments;

import adapters.CommentListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import businessobjects.MAS.MAS;
import businessobjects.MAS.Registration;
import businessobjects.MDS.Commentcode;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.Collections;
import java.util.List;

public class FinishCommentFragment extends CommentFragment {

    /**
     * One listener serves both the add image and the next button; it tells them apart by view id.
     */
    private final View.OnClickListener onClick = view -> {
        int id = view.getId();

        if (id == R.id.discloseimage_add) {
            addComment();
        } else if (id == R.id.nextButton) {
            // With mandatory comments and an empty list, next does not advance. OK in the dialog
            // calls tryCommentEdit(null) to start a new comment, and any other answer leaves the
            // user on the list.
            if (NemoApplication.getSettings().commentMandatory() && (mCommentListAdapter.getCount() == 0)) {
                // getContext() is null once the fragment is detached from its activity, and in
                // that case the click does nothing.
                if (getContext() != null) {
                    String question = Translation.Translate(getContext(), R.string.comment_mandatory_warning);
                    Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), question,
                            Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok),
                            /* onAnswer= */ (dialogView) -> {
                                if (dialogView.getId() == R.id.okButton)
                                    tryCommentEdit(null);
                            });
                }
            } else {
                nextStep();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("FinishCommentFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        postCreateView();

        mTitle = Translation.Translate(inflater.getContext(), R.string.comment);

        View view = inflater.inflate(R.layout.finishcommentlist, container, false);

        // For a finished task, or no task at all, the bare layout is returned without an adapter
        // or click listeners.
        if ((mTask != null) && !mTask.isTaskFinished()) {
            // Deleted registrations are filtered out, so they neither count toward the mandatory
            // check nor appear in the list.
            List comments = Registration.filterDeleted(mTask.getComments());
            // The editor opens on its own only before mLoadedBefore is set. Example: on the first
            // load of a started task with zero comments it opens. If the user comes back still
            // with zero, the list and buttons are built instead, so the editor does not reopen in
            // a loop. Only started tasks or the "Timesheet" class qualify.
            if (NemoApplication.getSettings().commentMandatory() && comments.isEmpty() && !mLoadedBefore
                    && (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet"))) {
                openCommentEdit(null);
            } else {
                Collections.sort(comments);
                mCommentListAdapter = new CommentListAdapter(getActivity(), comments);
                ListView listView = view.findViewById(R.id.list_comments);
                listView.setOnItemClickListener(commentSelected);
                listView.setAdapter(mCommentListAdapter);

                view.findViewById(R.id.discloseimage_add).setOnClickListener(onClick);
                setNextButton(view.findViewById(R.id.nextButton), onClick);
            }

            mLoadedBefore = true;
        }

        return view;
    }

    /**
     * Returns null when showcomment is false and no comment codes exist, so callers must skip the
     * step on null. Example: showcomment false with count 0 gives null, and count 3 gives a
     * fragment. Company and task type are passed to the count only when settings enable them, and
     * null otherwise.
     */
    static public BaseFragment newInstance(Bundle bundle, String entityID, String taskType, boolean showcomment) {

        // Check the company to use
        String entity = entityID;
        if (!NemoApplication.getSettings().masterdataTaskCompany())
            entity = null;

        // Check the task type to use
        String tasktype = taskType;
        if (!NemoApplication.getSettings().masterdataTaskType())
            tasktype = null;

        // Retrieve the number of comment codes
        int count = MAS.getCodeCount(Commentcode.class, entity, tasktype);
        if (showcomment || (count > 0)) {
            FinishCommentFragment fragment = new FinishCommentFragment();
            fragment.setArguments(bundle);
            return fragment;
        } else
            return null;
    }
}
