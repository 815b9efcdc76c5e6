/*
 * Lists a task's actions for finishing, narrowed to one installation when an EXTERNALOBJECTID
 * argument is given, and builds the title from that installation. It relies on
 * ActionGroupListFragment for mTask, mActionAdapter, the item and filter listeners, setNextButton,
 * showActionList and nextStep, and runs postCreateView before reading mTask. The next button goes
 * on with nextStep, unless settings make actions mandatory and an action is still unfinished. In
 * that case a confirmation dialog opens that action when OK is pressed.
 */
package com.mivalin.nemofive.fragments;

import adapters.ActionAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import businessobjects.MAS.Installation;
import businessobjects.MAS.MasActionType;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import views.ClearEditText;
import views.DiscloseImageView;
import views.StickyListHeadersListView;

public class FinishActionGroupListFragment extends ActionGroupListFragment
{
    public FinishActionGroupListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName("FinishActionSimpleListFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        postCreateView();

        View view = inflater.inflate(R.layout.finishactionlist, container, false);

        if(getArguments() != null)
        {
            mExternalObjectID = getArguments().getString("EXTERNALOBJECTID");
        }

        Installation installation = null;

        // Without a task, or when it is already finished, no list or next button is set up; only
        // the title is built.
        if(mTask != null && !mTask.isTaskFinished())
        {
            List<MasActionType> actionTypes;

            if(mExternalObjectID != null)
            {
                installation = mTask.getCustomerDetails().getInstallationByExternalCode(mExternalObjectID);

                // A new list collects only this installation's actions, matched case-insensitively
                // on external object id.
                actionTypes = new ArrayList<>();

                //Only the actions of this installation
                for(MasActionType actionType : mTask.getActions())
                {
                    if(mExternalObjectID.equalsIgnoreCase(actionType.externalobjectid))
                    {
                        actionTypes.add(actionType);
                    }
                }
            }
            else
            {
                actionTypes = mTask.getActions();
            }

            Collections.sort(actionTypes);

            StickyListHeadersListView listview = view.findViewById(R.id.list_action);

            // The last argument is true only when the list is not narrowed to one installation.
            mActionAdapter = new ActionAdapter(getActivity(), mTask, actionTypes, mExternalObjectID == null);
            listview.setAdapter(mActionAdapter);
            listview.setOnItemClickListener(actionSelected);

            // The filter field appears only for more than five actions; with exactly five it stays
            // hidden.
            if(actionTypes.size() > 5)
            {
                ClearEditText filterText = view.findViewById(R.id.edittext_filter);
                filterText.setVisibility(View.VISIBLE);
                filterText.addTextChangedListener(filterChange);
            }
            else
            {
                view.findViewById(R.id.edittext_filter).setVisibility(View.GONE);
            }

            DiscloseImageView nextButton = view.findViewById(R.id.nextButton);
            setNextButton(nextButton, onClick);
        }

        if(installation != null && installation.description != null)
        {
            // Long descriptions are cut to 25 characters plus "...", so a 30-character description
            // shows its first 25 characters.
            if(installation.description.length() > 25)
            {
                mTitle = installation.description.substring(0, 25) + "...";
            }
            else
            {
                mTitle = installation.description;
            }

            mTitle += " -> " + Translation.Translate(inflater.getContext(), R.string.actions);
        }
        else
        {
            // Without a description the installation's external code is the prefix; without an
            // installation the title is only the translated "actions".
            String title = installation != null ? installation.externalcode + " -> " : "";
            title += Translation.Translate(inflater.getContext(), R.string.actions);

            mTitle = title;
        }

        return view;
    }

    private final View.OnClickListener onClick = view ->
    {
        if(view.getId() == R.id.nextButton)
        {
            MasActionType actionType = mTask.getUnfinishedAction();

            // A warning appears only when the setting requires actions and one is unfinished.
            // Cancel leaves the user on this list, and OK opens that action instead of going on.
            if(NemoApplication.getSettings().actionsMandatory() && actionType != null)
            {
                if(getContext() != null)
                {
                    Dialogs.Confirm(getContext(),
                        Translation.Translate(getContext(), R.string.warning),
                        Translation.Translate(getContext(), R.string.actions_mandatory_warning),
                        Translation.Translate(getContext(), R.string.cancel),
                        Translation.Translate(getContext(), R.string.ok),
                        dialogView ->
                        {
                            if(dialogView.getId() == R.id.okButton)
                            {
                                showActionList(actionType);
                            }
                        }
                    );
                }
            }
            else
            {
                nextStep();
            }
        }
    };

    public static BaseFragment newInstance(Bundle bundle)
    {
        FinishActionGroupListFragment fragment = new FinishActionGroupListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
