/*
 * Lists the hour registrations of one task and opens the hour editor for them. onCreateView loads
 * the task from the database by the inherited mTaskID, removes deleted entries, sorts them and
 * binds them to an HourAdapter together with all resources. A tap edits one registration, a long
 * press edits the matching team registrations, and the add button opens an empty editor. Before
 * editing, the task is reloaded. If it is not started and is not a Timesheet, it is first started
 * with a handler that opens the editor.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import views.DiscloseImageView;

public class HourFragment extends BaseFragment {
    private Task mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
           NewRelic.setInteractionName("HourFragment");
    }

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
        
        mTitle = Translation.Translate(inflater.getContext(), R.string.hours);
        
        // mTaskID is not set in this class; when it is null, mTask stays null and the list is left
        // unpopulated.
        if(mTaskID != null)
        {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }
        
        View view = inflater.inflate(R.layout.finishhourlist, container, false);
        // The bottom bar is hidden.
        view.findViewById(R.id.bottombar).setVisibility(View.GONE);
        
        if(mTask != null) {
        	// Deleted registrations are filtered out before sorting, and the sort uses
        	// HourRegistration's own ordering.
        	List<HourRegistration> hours = Registration.filterDeleted(mTask.getHours());
            List<MDSResource> resources = NemoApplication.dbHelper.getAllObjects(MDSResource.class, null, null);

        	Collections.sort(hours);
        	HourAdapter adapter = new HourAdapter(getActivity(), hours, resources);
            ListView list = view.findViewById(R.id.list_hours);
            
        	list.setAdapter(adapter);
            list.setOnItemClickListener(HourSelected);
            list.setLongClickable(true);
            list.setOnItemLongClickListener(TeamSelect);
            DiscloseImageView addButton = view.findViewById(R.id.discloseimage_add);
            addButton.setOnClickListener(onClick);
            // The add button stays visible only when adding hours is enabled in the settings.
            if(!NemoApplication.getSettings().isHourAddEnabled()){
                addButton.setVisibility(View.GONE);
            }
        }
        
		return view;
    }

    /**
     * A long press collects every listed registration, the pressed one included, that has the same
     * adjusted start and stop timestamps, activity internal code and labour code and is not
     * approved.
     */
    private final AdapterView.OnItemLongClickListener TeamSelect = (parent, view, position, id) -> {
        HourRegistration hour = (HourRegistration)parent.getAdapter().getItem(position);
        List<HourRegistration> teamMembers = new ArrayList<>();
        view.setSelected(true);
        if(parent.getAdapter() != null)
        {
            for(int i = 0; i < parent.getAdapter().getCount(); i++)
            {
                HourRegistration h = (HourRegistration)parent.getAdapter().getItem(i);
                //Teammembers added if starttime and stoptime are the exact same
                if(hour.adjustedstarttimestamp.equals(h.adjustedstarttimestamp)
                        &&  hour.adjustedstoptimestamp.equals(h.adjustedstoptimestamp)
                        //And everything below is the same
                        && hour.activitycode.internalcode.equals(h.activitycode.internalcode)
                        && ((hour.labourcode == null && h.labourcode == null) || (hour.labourcode != null && h.labourcode != null && hour.labourcode.externalcode != null && hour.labourcode.externalcode.equalsIgnoreCase(h.labourcode.externalcode)))
                        && !h.getIsApproved())
                {
                    teamMembers.add(h);
                }
            }
        }
        // When the pressed registration is approved and nothing else matches, the list is empty
        // and no editor opens; this path shows no warning from editHours.
        if(!teamMembers.isEmpty()) {
            editHours(teamMembers);
        }
        return true;
    };

    private final AdapterView.OnItemClickListener HourSelected = (parent, view, position, id) -> {
        view.setSelected(true);

        // A tap edits just the tapped registration; any warning string from editHours is shown as
        // an alert.
        List<HourRegistration> hours = new ArrayList<>();
        hours.add((HourRegistration)parent.getAdapter().getItem(position));
        String warning = editHours(hours);
        if(warning != null && getContext() != null) {
            Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), warning, Translation.Translate(getContext(), R.string.ok), null);
        }
    };
    private final View.OnClickListener onClick = v -> {
        if(v.getId() == R.id.discloseimage_add)
        {
            if(mTaskID != null)
            {
                this.mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
            }
            if (mTask != null) {
                // A task that is not started and is not a Timesheet is started with status
                // "Started" and given a handler that opens the editor; otherwise the editor opens
                // directly.
                if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                    Callable<Void> handler = () -> {
                        openHourEdit(null);
                        return null;
                    };
                    mTask.startTask((MainActivity)HourFragment.this.getActivity(), "Started", handler);
                } else {
                    openHourEdit(null);
                }
            }
        }
    };

    /**
     * Returns a translated warning, or null when the editor opened, was deferred behind startTask,
     * or hours or the task was null. Only a single-item list is checked for approval; team lists
     * already exclude approved entries.
     */
    private String editHours(List<HourRegistration> hours)
    {
        if(NemoApplication.getSettings().isHourEditEnabled()) {
            if (hours != null) {
                if (hours.size() == 1 && hours.get(0).getIsApproved()) {
                    return Translation.Translate(getContext(), R.string.registration_approved);
                }
                if (mTaskID != null) {
                    this.mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                }
                if (mTask != null) {
                    if (!mTask.isTaskStarted() && !mTask.getTaskClass().equals("Timesheet")) {
                        Callable<Void> handler = () -> {
                            openHourEdit(hours);
                            return null;
                        };
                        mTask.startTask((MainActivity) getActivity(), "Started", handler);
                    } else {
                        openHourEdit(hours);
                    }
                }
            }
            return null;
        }
        else {
            return Translation.Translate(getContext(), R.string.hour_edit_not_allowed);
        }
    }

    /**
     * Passes the task id and the registration ids to HourEditFragment; a null list (from the add
     * button) gives an empty id list.
     */
    private void openHourEdit(List<HourRegistration> hours)
    {
        ArrayList<UUID> uuids = new ArrayList<>();
        if(hours != null) {
            for (HourRegistration hour : hours) {
                uuids.add(hour._id);
            }
        }
        // Skips navigation when the fragment is no longer attached to an activity.
        if(getActivity() != null){
            ((MainActivity)getActivity()).showFragment(HourEditFragment.newInstance(mTask.getId(), uuids, null));
        }
    }

    /**
     * Stores the task id under "TASKID"; a null id leaves the fragment without arguments.
     */
    public static BaseFragment newInstance(final UUID id)
    {
        BaseFragment fragment = new HourFragment();
        if(id != null)
        {
            Bundle b = new Bundle();
            b.putSerializable("TASKID", id);
            fragment.setArguments(b);
        }
        return fragment;
    }
}
