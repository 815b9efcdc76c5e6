/*
 * Shows the answers of one form registration in read-only form. The FormsRegistration arrives
 * serialized in the arguments; onCreateView wraps an inflated ScrollView in a FrameLayout and adds
 * an Answers view built from the registration, titling the screen with the registration's name.
 * Without a registration an empty FrameLayout is returned and no title is set here.
 */
package com.mivalin.nemofive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.ViewSwitcher;

import businessobjects.Registration.FormsRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.philviews.Answers;

public class AnswersFragment extends BaseFragment {

    private FormsRegistration mAnswers;
    private static final String FORMSREGISTRATION = "FORMSREGISTRATION";
    private ViewSwitcher mTaskSwitcher;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("AnswersFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            mAnswers = (FormsRegistration) getArguments().getSerializable(FORMSREGISTRATION);
        }
        // The FrameLayout is the returned root, so a view comes back even when there is nothing to
        // show.
        FrameLayout layout = new FrameLayout(inflater.getContext());
        if (mAnswers != null) {
            // Inflated with the frame as parent for layout parameters but not attached, so it is
            // added explicitly on the next line.
            ScrollView v = (ScrollView) inflater.inflate(R.layout.answers, layout, false);
            layout.addView(v);
            // The scroll view is passed both as container and to the Answers constructor.
            v.addView(new Answers(getActivity(), v, mAnswers, null));
            mTitle = mAnswers.name;
        }
        return layout;
    }

    public static BaseFragment newInstance(FormsRegistration aTaskAnswers) {
        AnswersFragment fragment = new AnswersFragment();
        // With a null registration no arguments are set, and onCreateView then shows the empty
        // frame.
        if (aTaskAnswers != null) {
            Bundle args = new Bundle();
            args.putSerializable(FORMSREGISTRATION, aTaskAnswers);
            fragment.setArguments(args);
        }
        return fragment;
    }

}
