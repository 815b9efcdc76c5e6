package com.mivalin.nemofive.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.UUID;

/**
 * Parent of the app's screens. The task id comes from the "TASKID" argument, when the fragment
 * has arguments; the title set in onCreateView is shown in the activity's action bar while
 * the fragment is the resumed top-level screen.
 */
public class BaseFragment extends Fragment {

    /**
     * Run by every onResume until the listener clears itself.
     */
    public interface FragmentResumeListener {
        void onFragmentResume();
    }

    protected UUID mTaskID;
    protected String mTitle;

    public FragmentResumeListener fragmentResumeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled before onCreateView, where most subclasses read it without assigning it.
        if (getArguments() != null) {
            mTaskID = (UUID) getArguments().getSerializable("TASKID");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle();
        if (fragmentResumeListener != null) {
            fragmentResumeListener.onFragmentResume();
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        showTitle();
    }

    /**
     * Pages inside a pager (child fragments) leave the title to their pager.
     */
    private void showTitle() {
        FragmentActivity activity = getActivity();
        if (activity != null && isResumed() && getParentFragment() == null && mTitle != null) {
            activity.setTitle(mTitle);
        }
    }
}
