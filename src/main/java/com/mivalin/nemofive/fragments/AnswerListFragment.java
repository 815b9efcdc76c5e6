/*
 * Lists the form registrations stored on a history task and opens one in AnswersFragment when
 * tapped. The DASTask travels serialized in the arguments; onCreateView reads it back, sorts its
 * registrations with FormsRegistrationComparator and binds them to a FormsRegistrationAdapter.
 * Without a task the layout is returned empty, still titled with the translated forms label.
 */
package com.mivalin.nemofive.fragments;

import adapters.FormsRegistrationAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import businessobjects.DAS.DASTask;
import businessobjects.MDS.Translation;
import businessobjects.Registration.FormsRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.R;

import comparator.FormsRegistrationComparator;

import java.util.Collections;
import java.util.List;

public class AnswerListFragment extends BaseFragment {

    private FormsRegistrationAdapter mFormAdapter;
    private static final String HISTORYTASK = "HISTORYTASK";
    private DASTask mTask;
    /**
     * Kept with the adapter across view recreations, so the sort and adapter build happen once per
     * fragment instance.
     */
    private List<FormsRegistration> mAnswerList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("AnswerListFragment");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null){
            // The task is read back from the arguments on every view creation.
            mTask = (DASTask) getArguments().getSerializable(HISTORYTASK);
        }
        mTitle = Translation.Translate(inflater.getContext(), R.string.forms);

        View v = inflater.inflate(R.layout.formlist, container, false);

        if (mTask != null) {
            // Both must exist to be reused; if either is missing the list is fetched and sorted
            // again and a new adapter made.
            if (mAnswerList == null || mFormAdapter == null) {
                mAnswerList = mTask.getFormRegistrations();
                // Sorting works on the list returned by getFormRegistrations itself.
                Collections.sort(mAnswerList, new FormsRegistrationComparator());
                mFormAdapter = new FormsRegistrationAdapter(getActivity(), mAnswerList);
            }

            ListView mFormListView = v.findViewById(R.id.list_forms);
            mFormListView.setAdapter(mFormAdapter);
            mFormListView.setOnItemClickListener(FormSelected);
        }
        return v;
    }

    private final AdapterView.OnItemClickListener FormSelected = (parent, v, position, id) -> {
        v.setSelected(true);

        // The item is taken from the parent view, so it follows the adapter's current order.
        final FormsRegistration lFormRegistration = (FormsRegistration) parent.getItemAtPosition(position);
        if (lFormRegistration != null && getActivity() != null) {
            ((MainActivity) getActivity()).showFragment(AnswersFragment.newInstance(lFormRegistration));
        }
    };

    public static BaseFragment newInstance(DASTask aTask) {
        AnswerListFragment fragment = new AnswerListFragment();
        // A null task leaves the fragment without arguments, and onCreateView then shows no list.
        if(aTask != null) {
            Bundle args = new Bundle();
            args.putSerializable(HISTORYTASK, aTask);
            fragment.setArguments(args);
        }
        return fragment;
    }

}
