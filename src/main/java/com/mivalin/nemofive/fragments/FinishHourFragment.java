/*
 * Finish step listing the task's non-deleted hour registrations, sorted, from which the user can
 * add a registration or open an unapproved one in HourEditFragment. Both actions reload the task
 * first; if it has not started and is not a Timesheet task, they start it and open the editor from
 * the start callback. The list and buttons are wired only for an unfinished task; otherwise the
 * inflated layout is returned as is.
 */
package com.mivalin.nemofive.fragments;

import adapters.HourAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import businessobjects.MAS.Registration;
import businessobjects.MAS.Task;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.Translation;
import businessobjects.Registration.HourRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import views.DiscloseImageView;

public class FinishHourFragment extends FinishFragmentBase {
	private HourAdapter mHourListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Names this screen's interaction in New Relic monitoring.
		NewRelic.setInteractionName("FinishHourFragment");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first so mTask and the step list are loaded before the view uses them.
        postCreateView();
        mTitle = Translation.Translate(inflater.getContext(), R.string.hours);
        View v = inflater.inflate(R.layout.finishhourlist, container, false);
        
        if(mTask != null && !mTask.isTaskFinished()) {
            List<HourRegistration> hours = Registration.filterDeleted(mTask.getHours());
            List mdsResources = NemoApplication.dbHelper.getAllObjects(MDSResource.class, null, null);
            // Sorts with HourRegistration's own natural ordering before the adapter receives the
            // list.
            Collections.sort(hours);
            mHourListAdapter = new HourAdapter(getActivity(), hours, mdsResources);
            ListView hourListView =  v.findViewById(R.id.list_hours);
            hourListView.setOnItemClickListener(HourSelected);
            hourListView.setAdapter(mHourListAdapter);
            DiscloseImageView button = v.findViewById(R.id.discloseimage_add);
            button.setOnClickListener(onclick);
            // The add button stays wired but is hidden when adding hours is disabled in the
            // settings.
            if(!NemoApplication.getSettings().isHourAddEnabled()) {
                button.setVisibility(View.GONE);
            }
            
            DiscloseImageView nextButton = v.findViewById(R.id.nextButton);
            // On the last finish step this button reads finish instead of next.
            setNextButton(nextButton, onNextClick);
        }
        
    	return v;
    }

    /**
     * Reloads the task from the database before checking whether it has started, so the check sees
     * the current stored state.
     */
    private final View.OnClickListener onclick = view -> {
        if(view.getId() == R.id.discloseimage_add) {
            if(mTaskID != null) {
                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
            }

            if(mTask != null) {
                // Timesheet tasks and started tasks open the editor at once; any other task is
                // first started with status "Started".
                if(mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) {
                    openHourEdit(null);
                } else {
                    Callable action = () -> {
                        openHourEdit(null);
                        return null;
                    };

                    mTask.startTask((MainActivity) getActivity(), "Started", action);

                }
            }
        }
    };

	/**
	 * The add path passes null, so no registration id is given to the editor.
	 */
	private void openHourEdit(HourRegistration hour) {
		if(getActivity() != null) {
            ((MainActivity) getActivity()).showFragment(HourEditFragment.newInstance(
                    mTask.getId(), hour != null ? hour.getId() : null));
		}
	}

	/**
	 * Runs only when hour editing is enabled in the settings; approved registrations get a warning
	 * instead of the editor, and unapproved ones follow the same start rule as adding.
	 */
	private final AdapterView.OnItemClickListener HourSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The row is marked selected even when editing is disabled or the registration is
            // approved.
            v.setSelected(true);

			if(NemoApplication.getSettings().isHourEditEnabled()) {
				if(mHourListAdapter != null) {
					HourRegistration selectedHour = mHourListAdapter.getItem(position);
					if(selectedHour != null) {
						if(!selectedHour.getIsApproved()) {
                            if(mTaskID != null) {
                                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                            }

                            if(mTask != null) {
                                if(mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) {
                                    openHourEdit(selectedHour);
                                } else {
                                    Callable action = () -> {
                                        openHourEdit(selectedHour);
                                        return null;
                                    };

                                    mTask.startTask((MainActivity) getActivity(), "Started", action);

                                }
                            }
                            return;
						}else {
							if(getContext() != null) {
								Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning),
											  Translation.Translate(getContext(), R.string.registration_approved),
											  Translation.Translate(getContext(), R.string.ok), null);
							}
                        }
					}
				}
			}
		}
	};

    /**
     * Receives the arguments bundle prepared by FinishFragmentBase.newInstance, which
     * postCreateView reads back.
     */
    public static BaseFragment newInstance(Bundle fragmentBundle) {
        FinishHourFragment fragment = new FinishHourFragment();
        fragment.setArguments(fragmentBundle);
        return fragment;
    }
}
