/*
 * Shows the actions of one task grouped in a sticky-header list, either all of them or only those
 * tied to one installation, and opens the chosen action in ActionListFragment. newInstance packs
 * the task ID and optional external object ID into arguments, and onCreateView loads the task,
 * picks and sorts the actions, binds them to an ActionAdapter and builds the title. A text filter
 * is offered only for longer lists and feeds the adapter's filter on each edit.
 */
package com.mivalin.nemofive.fragments;

import adapters.ActionAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.MasActionType;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.ClearEditText;
import views.StickyListHeadersListView;

public class ActionGroupListFragment extends FinishFragmentBase {

    protected ActionAdapter mActionAdapter;
    /**
     * Argument key for the installation's external code; ActionListFragment uses the same key
     * string for the same value.
     */
    protected static final String EXTERNALOBJECTID = "EXTERNALOBJECTID";
    /**
     * Null means no installation was chosen, so every action of the task is listed.
     */
    protected String mExternalObjectID = null;



    protected final AdapterView.OnItemClickListener actionSelected = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            view.setSelected(true);
            // The clicked position indexes the adapter, so after filtering it still maps to the
            // item the user sees.
            showActionList(mActionAdapter.getItem(i));
        }
    };

    protected final TextWatcher filterChange = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The adapter only exists once a task was found, so edits before that are ignored.
            if (mActionAdapter != null) {
                mActionAdapter.getFilter().filter(s.toString());
            }
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("ActionSimpleListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Installation installation = null;
        View view = inflater.inflate(R.layout.actionlist, container, false);
        if (getArguments() != null) {
            mExternalObjectID = getArguments().getString(EXTERNALOBJECTID);
        }

        // mTaskID is inherited and not set in this class; the task is reloaded from the database
        // on each view creation.
        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        if (mTask != null) {
            // With an object ID the list starts empty and is filled below; without one it is the
            // list returned by getActions itself.
            List<MasActionType> actions = (mExternalObjectID != null) ? new ArrayList<MasActionType>() : mTask.getActions();
            if (mExternalObjectID != null) {
                installation = mTask.getCustomerDetails().getInstallationByExternalCode(mExternalObjectID);
                for (MasActionType action : mTask.getActions()) {
                    // Comparison ignores case, so an action whose externalobjectid differs from
                    // the argument only in letter case is still shown.
                    if (mExternalObjectID.equalsIgnoreCase(action.externalobjectid)) {
                        actions.add(action);
                    }
                }
            }

            // Sorting works on the list object itself, so with no object ID it is the list from
            // getActions that gets reordered.
            Collections.sort(actions);
            StickyListHeadersListView mActionListView = view.findViewById(R.id.list_action);
            // The last flag is true only for the unfiltered, all-installations list.
            mActionAdapter = new ActionAdapter(getActivity(), mTask, actions, (mExternalObjectID == null));
            mActionListView.setAdapter(mActionAdapter);
            mActionListView.setOnItemClickListener(actionSelected);

            // The filter appears only above five actions: six actions show it, five hide it.
            if (actions.size() > 5){
                ClearEditText mFilterEditText;
                mFilterEditText = view.findViewById(R.id.edittext_filter);
                mFilterEditText.setVisibility(View.VISIBLE);
                mFilterEditText.addTextChangedListener(filterChange);
            } else {
                view.findViewById(R.id.edittext_filter).setVisibility(View.GONE);
            }
        }

        if (installation != null && installation.description != null) {
            // Long descriptions are cut to 25 characters plus "...", so a 30-character description
            // keeps its first 25 and then gets " -> " and the translated actions label.
            if (installation.description.length() > 25) {
                mTitle = installation.description.substring(0, 25) + "...";
            } else {
                mTitle = installation.description;
            }
            mTitle += " -> " + Translation.Translate(inflater.getContext(), R.string.actions);
        } else {
            // Without a description the installation's external code is used as prefix, and with
            // no installation the title is just the label.
            mTitle = (installation != null ? installation.externalcode + " -> " : "") + Translation.Translate(inflater.getContext(), R.string.actions);
        }

        return view;
    }

    protected void showActionList(MasActionType action) {
        if (action != null) {
            // Passes the same object ID on, so the next screen can find the installation without
            // looking at the action.
            if (getActivity() != null) ((MainActivity) getActivity()).showFragment(ActionListFragment.newInstance(mTask.getId(), mExternalObjectID, action.externalactionid));
        }
    }

    public static BaseFragment newInstance(UUID aTaskID, String aExternalObjectID) {
        ActionGroupListFragment fragment = new ActionGroupListFragment();
        Bundle args = new Bundle();
        // The task ID goes under "TASKID", which this class never reads; onCreateView relies on
        // the inherited mTaskID.
        args.putSerializable("TASKID", aTaskID);
        args.putString(EXTERNALOBJECTID, aExternalObjectID);
        fragment.setArguments(args);
        return fragment;
    }

}
