/*
 * Shows the non-deleted comment registrations of the task in mTaskID as a sorted list, and sends
 * both adding and editing a comment to CostCauseEditFragment with the code type
 * "codetypecomments". onCreateView reloads the task each time the view is built. When the task has
 * no comments and the directEdit setting is on, the first build opens the editor directly and
 * later builds pop the back stack; mLoadedBefore tells these cases apart. Before any edit, a task
 * that is neither started nor of class "Timesheet" is started through startTask, whose callback
 * then opens the editor. Approved comments are never opened and only raise an alert.
 */
package com.mivalin.nemofive.fragments;

import adapters.CommentListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.CommentRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class CommentFragment extends FinishFragmentBase {

    /**
     * Set after the first build for an unfinished task. A later rebuild that still finds no
     * comments then leaves the fragment instead of opening the editor a second time.
     */
    protected boolean mLoadedBefore = false;

    /**
     * Used by startTask on the direct-edit path as the step to run once the task has started. It
     * opens the editor for a new comment.
     */
    private final Callable<Void> doCallback = () -> {
        openCommentEdit(null);
        return null;
    };

    /**
     * Cancel step for that same startTask call. On this path no list was set up, so the fragment
     * is left instead of showing an empty screen.
     */
    private final Callable<Void> cancelCallback = () -> {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).popBackStack();
        }
        return null;
    };

    /**
     * Unapproved comments go through tryCommentEdit, so the task is started first when needed;
     * approved ones only show a warning.
     */
    protected final AdapterView.OnItemClickListener commentSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            view.setSelected(true);
            CommentRegistration selectedComment = mCommentListAdapter.getItem(position);
            if (selectedComment != null) {
                if (!selectedComment.getIsApproved()) {
                    tryCommentEdit(selectedComment);
                } else {
                    if (getContext() != null) {
                        Dialogs.Alert(getContext(),
                                Translation.Translate(getContext(), R.string.warning),
                                Translation.Translate(getContext(), R.string.registration_approved),
                                Translation.Translate(getContext(), R.string.ok),
                                null);
                    }
                }
            }
        }
    };

    private final View.OnClickListener onclick = view -> {
        if (view.getId() == R.id.discloseimage_add) {
            addComment();
        }
    };

    protected CommentListAdapter mCommentListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("CommentFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.comment);

        View view = inflater.inflate(R.layout.finishcommentlist, container, false);
        view.findViewById(R.id.bottombar).setVisibility(View.GONE);

        // Reloaded from the database on every build, so the task state and comments checked below
        // include changes made in the editor.
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        // If the task is missing or finished, the layout stays empty with no listeners, and
        // mLoadedBefore keeps its value.
        if (null != mTask && !mTask.isTaskFinished()) {
            // The order comes from CommentRegistration's own comparison.
            List<CommentRegistration> commentregistrations = Registration.filterDeleted(mTask.getComments());
            Collections.sort(commentregistrations);

            // Without comments, open the editor directly the first time; afterwards go back
            if (commentregistrations.isEmpty() && NemoApplication.getSettings().directEdit()) {
                if (!mLoadedBefore) {
                    // Timesheet tasks and tasks that are already started skip startTask and go
                    // straight to the editor.
                    if(!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                        mTask.startTask((MainActivity) getActivity(), "Started", doCallback, cancelCallback);
                    }
                    else{
                        openCommentEdit(null);
                    }
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).popBackStack();
                    }
                }
            } else {
                mCommentListAdapter = new CommentListAdapter(getActivity(), commentregistrations);
                ListView commentslist = view.findViewById(R.id.list_comments);
                commentslist.setOnItemClickListener(commentSelected);
                commentslist.setAdapter(mCommentListAdapter);
                view.findViewById(R.id.discloseimage_add).setOnClickListener(onclick);
            }

            mLoadedBefore = true;
        }
        return view;
    }

    /**
     * Starts the task if needed and then opens the given comment. The task is reloaded first
     * because its started state may have changed since the view was built.
     */
    protected void tryCommentEdit(CommentRegistration comment) {
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        if (null != mTask) {
            if(!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                Callable<Void> doCallback = () -> {
                    openCommentEdit(comment);
                    return null;
                };
                // Unlike the direct-edit path, no cancel step is passed, so a cancelled start
                // leaves the list in place.
                mTask.startTask((MainActivity) getActivity(), "Started", doCallback);
            }
            else{
                openCommentEdit(comment);
            }
        }
    }

    /**
     * Same flow as tryCommentEdit, but with no comment, which means the editor creates a new one.
     */
    protected void addComment(){
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        if (null != mTask) {
            if(!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                Callable<Void> doCallback = () -> {
                    openCommentEdit(null);
                    return null;
                };
                mTask.startTask((MainActivity) getActivity(), "Started", doCallback);
            }
            else{
                openCommentEdit(null);
            }
        }
    }

    /**
     * Needs mTask to be loaded. A null comment passes a null ID to the editor (a new comment);
     * otherwise the comment's ID is passed.
     */
    protected void openCommentEdit(CommentRegistration comment) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).
                    showFragment(CostCauseEditFragment.newInstance(
                            mTask.getId(),
                            comment != null ? comment.getId() : null,
                            "codetypecomments")
                    );
        }
    }

    /**
     * Puts the task ID in the arguments under the key "TASKID".
     */
    public static BaseFragment newInstance(UUID taskID) {
        BaseFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putSerializable("TASKID", taskID);
        fragment.setArguments(args);
        return fragment;
    }
}
