/*
 * Shows the installations of a customer or a task as an expandable list, with parent installations
 * as groups and their children as rows, and the list narrows as text is typed. newInstance can
 * first resolve or create a stored MAS customer for a task, then puts the task and customer ids
 * into the arguments. onCreateView loads the customer from those arguments and the task through
 * the base class field mTaskID, builds and sorts both lists, then marks and expands the task's
 * active installation. Clicks end in selectInstallation, which opens either the details screen or
 * the edit screen.
 */
package com.mivalin.nemofive.fragments;

import adapters.InstallationAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import businessobjects.MAS.Installation;
import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.Task;
import businessobjects.MDS.MDSCustomer;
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
import views.DiscloseImageView;

public class InstallationsFragment extends BaseFragment{

	/**
	 * Bundle key for the customer UUID; newInstance writes under it and onCreateView reads it
	 * back.
	 */
	private static final String CUSTOMERID = "CUSTOMERID";

	private ExpandableListView mListInstallations;
	private InstallationAdapter mInstallationAdapter;
	
	/** 
	 * Class Items
	 */
	private Task mTask;
	private MASCustomer mCustomer;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("InstallationsFragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Set screen title
		mTitle = Translation.Translate(inflater.getContext(), R.string.installations);
		
		/**
		 * Get Customer id from arguments
		 */
		UUID idCustomer = null;
		// The fragment carries no arguments when newInstance got neither a task nor a customer id,
		// so idCustomer stays null.
		if (getArguments() != null)
		{
			idCustomer = (UUID) getArguments().getSerializable(CUSTOMERID);
		}
		
		/** get the task object **/
		if (mTaskID != null){
			mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
		}
		
		View fragmentView = inflater.inflate(R.layout.installationlist, container, false);
		
		// Get the Items list
		mListInstallations = fragmentView.findViewById(R.id.list_installations);
		
		if (idCustomer != null)
			mCustomer = NemoApplication.dbHelper.getMASObject(idCustomer, MASCustomer.class);
		
		//If we don't have the customer details we just show the search bar
		if (mTask == null && mCustomer == null)
			return fragmentView;
		
		List<Installation> parentinstallations = new ArrayList<Installation>();
		List<Installation> childinstallations = new ArrayList<Installation>();

		if (mCustomer != null && mCustomer.installations != null) {
			// With the onlyActiveInstallation setting and a task that names an installation, only
			// that installation's family is shown. For example, if the task's installation has
			// parent P, the rows are P's children and P is the single group; if P itself is not
			// found, P's children become the groups and no rows are shown.
			if (NemoApplication.getSettings().onlyActiveInstallation() && mTask != null && mTask.getDetails().installation != null && mTask.getDetails().installation.externalcode != null)
			{
				final Installation installation = mCustomer.getInstallationByExternalCode(mTask.getDetails().installation.externalcode);
				
				if (installation != null && installation.parent != null)
				{
					childinstallations = mCustomer.getChildInstallations(installation.parent);
					
					final Installation parentinstallation = mCustomer.getInstallationByExternalCode(installation.parent);
					if (parentinstallation!=null)
						parentinstallations.add(parentinstallation);
					else{
						childinstallations.clear();
						parentinstallations = (mCustomer.getChildInstallations(installation.parent));
					}
				}
				else
				{
					// The task's installation has no parent, so it is the only group and its own
					// children are the rows; if the customer does not hold it at all, the full
					// lists are used.
					if (installation != null) 
					{
						parentinstallations.add(installation);
						childinstallations = mCustomer.getChildInstallations(installation.externalcode);
					}
					else
					{
						parentinstallations = (mCustomer.getParentInstallations());
						childinstallations = (mCustomer.getChildInstallations());					
					}
				}
			}
			else{
				parentinstallations = mCustomer.getParentInstallations();
				childinstallations = mCustomer.getChildInstallations();								
			}		
		} else {
			// Without a customer the lists come from the task's customer details.
			if (mTask != null) {
				if (NemoApplication.getSettings().onlyActiveInstallation())
					childinstallations = mTask.getInstallations();
				// The child list is still empty when the setting is off or the task holds no
				// installations, which leads to the full lists; otherwise the single group is the
				// parent of the first child only.
				if (!childinstallations.isEmpty()) {

					Installation parentinstallation = getInstallationByExternalCode(mTask.getCustomerDetails().getParentInstallations() , childinstallations.get(0).parent);
					if (parentinstallation != null)
						parentinstallations.add(parentinstallation);
				} else {
					parentinstallations = mTask.getCustomerDetails().getParentInstallations();
					childinstallations = mTask.getCustomerDetails().getChildInstallations();

				}
			}
		}
		
		// Sorting uses Installation's natural order and runs before the active flag is set and the
		// adapter is built.
		Collections.sort(parentinstallations);
		Collections.sort(childinstallations);
		
		// The active flag must be set before the adapter is created so the adapter sees the marked
		// installation.
		if (mTask != null && mTask.details != null && mTask.details.installation != null && mTask.details.installation.externalcode != null) 
			setActiveInstallation(parentinstallations, childinstallations);
		
		mInstallationAdapter = new InstallationAdapter(inflater.getContext(), mTask, parentinstallations , childinstallations);

	    final ClearEditText mClearEditText = fragmentView.findViewById(R.id.edittext_filter);
	    // The list is filtered as the user types
 	    mClearEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, passing the whole current text to the adapter's filter.
				mInstallationAdapter.getFilter().filter(s);
			}
		});
		
		// Reached only when a task or customer was found; the early return above leaves the
		// layout's default visibility.
		fragmentView.findViewById(R.id.list_installations_search).setVisibility(View.GONE);
		mListInstallations.setVisibility(View.VISIBLE);

		
		mListInstallations.setOnChildClickListener(childInstallationSelected);
		mListInstallations.setOnGroupClickListener(installationSelected);
		// The adapter must be attached before expandActiveInstallation calls expandGroup.
		mListInstallations.setAdapter(mInstallationAdapter);

		if (mTask != null && mTask.details != null && mTask.details.installation != null && mTask.details.installation.externalcode != null)
			expandActiveInstallation(parentinstallations, childinstallations);
					
		final DiscloseImageView buttonAdd = fragmentView.findViewById(R.id.discloseimage_add);
		// The add button needs a customer, because the edit screen is opened with the customer id.
		if (mCustomer != null && NemoApplication.getSettings().isInstallationAddEnabled()) {
			buttonAdd.setOnClickListener(onClick);
		} else {
			buttonAdd.setVisibility(View.GONE);
		}

		return fragmentView;
	}

	/**
	 * Groups are searched first, then rows; only the first installation whose external code
	 * matches the task's gets active, and nothing changes when none matches.
	 */
	private void setActiveInstallation(List<Installation> parentinstallations, List<Installation> childinstallations){
		Installation activeInstallation = getInstallationByExternalCode(parentinstallations, mTask.details.installation.externalcode);
		if (activeInstallation != null)
			activeInstallation.active = true;
		else{
			activeInstallation = getInstallationByExternalCode(childinstallations, mTask.details.installation.externalcode);
			if (activeInstallation != null)
				activeInstallation.active = true;
		}
	}
	
	/**
	 * Expands the group that is the active installation, or else the group of its parent. The
	 * index comes from indexOf on the same sorted list handed to the adapter, so it assumes group
	 * positions follow that list's order.
	 */
	private void expandActiveInstallation(List<Installation> parentinstallations, List<Installation> childinstallations){
		Installation activeInstallation = getInstallationByExternalCode(parentinstallations, mTask.details.installation.externalcode);
		if (activeInstallation != null)
			mListInstallations.expandGroup(parentinstallations.indexOf(activeInstallation));
		else{
			activeInstallation = getInstallationByExternalCode(childinstallations, mTask.details.installation.externalcode);
			if (activeInstallation != null && activeInstallation.parent != null){
				final Installation parentInstallation = getInstallationByExternalCode(parentinstallations, activeInstallation.parent);
				if (parentInstallation != null)
					mListInstallations.expandGroup(parentinstallations.indexOf(parentInstallation));
			}
		}
	}
	
	/**
	 * Linear search that returns the first match; a null list, entries with a null external code,
	 * or no match give null.
	 */
	private Installation getInstallationByExternalCode(List<Installation> installations, String externalcode){
		if (installations != null){
			for (final Installation installation : installations){
				if (installation.externalcode != null && installation.externalcode.equals(externalcode)){
					return installation;
				}
			}
		}
		
		return null;
	}
	
	private final ExpandableListView.OnChildClickListener childInstallationSelected = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			// Marks the clicked row as selected and opens it; returning true consumes the click.
			final Installation installation = (Installation) mInstallationAdapter.getChild(groupPosition, childPosition);

			v.setSelected(true);
			
			//Open the installation details
			if (installation != null)
				selectInstallation(installation);
			
			return true;
		}
		
	};
	
	private final ExpandableListView.OnGroupClickListener installationSelected = new ExpandableListView.OnGroupClickListener() {
		
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			// A group with no children opens directly. The check uses the full child list of the
			// task or customer, not the displayed rows; when children exist, false lets the list
			// expand or collapse the group.
			final Installation installation = (Installation) mInstallationAdapter.getGroup(groupPosition);

			List<Installation> childinstallations = new ArrayList<Installation>();

			if (mTask != null) 
				childinstallations = mTask.getCustomerDetails().getChildInstallations();
			else 
				if (mCustomer != null)
					childinstallations = mCustomer.getChildInstallations();
			
			if (installation != null && Installation.getChildInstallations(installation.externalcode, childinstallations).isEmpty()){
				//Open the installation details
				selectInstallation(installation);
				return true;
			}
			
			return false;
		}
	};
	
	//Respond when clicking the add button
	private final View.OnClickListener onClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.discloseimage_add)
	    	{				
	    		// A null installation makes selectInstallation open the edit screen for a new
	    		// installation.
	    		selectInstallation(null);
	    	}	    	
		}			
	};
	
	private void selectInstallation(Installation installation){
	
		// Nothing happens while the fragment is not attached to an activity.
		if (getActivity() != null) {
			// A task plus an installation opens details by external code; otherwise a customer
			// opens the edit screen, and with neither nothing opens.
			if (mTask != null && installation!=null){
				((MainActivity)getActivity()).showFragment(InstallationDetailsFragment.newInstance(mCustomer != null ? mCustomer.getId() : null, mTask.getId(), installation.externalcode));
			}
			else
				if (mCustomer != null){
					((MainActivity)getActivity()).showFragment(InstallationEditFragment.newInstance(mCustomer.getId(), mTask != null ? mTask.getId() : null, installation != null ? installation.externalcode : null));
				}
		}
	}
	
	/**
	 * Creates a new instance of the installations fragment.
	 * @param task The parent task
	 * @param customerid The customer id
	 */
	public static BaseFragment newInstance(Task task, UUID customerid) {		
		InstallationsFragment installationsFragment = new InstallationsFragment();
				
		// A customer is resolved only for a task passed without a customer id and only when
		// adding, editing or deleting installations is enabled.
		if (task != null && customerid == null && (NemoApplication.getSettings().isInstallationAddEnabled() || NemoApplication.getSettings().isInstallationEditEnabled() || NemoApplication.getSettings().isInstallationDeleteEnabled())) {
			MDSCustomer customerobject = null;
			MASCustomer mascustomer = null;
			
			if (task.getCustomerDetails() != null && task.getCustomerDetails().externalcode != null)
			{
				// When a master data customer exists, its MAS copy is reused or created and tied
				// to the task; missing installations are filled from the task's customer details.
				// Each change is saved with replaceObject.
				customerobject = NemoApplication.dbHelper.getMDSCustomerByExternalCode(task.getCustomerDetails().externalcode);
				
				if (customerobject != null) {
					mascustomer = NemoApplication.dbHelper.getMASObject(customerobject.getId(), MASCustomer.class);
					if (mascustomer == null){
						//create customer instance for our task
						mascustomer = new MASCustomer(customerobject);
						mascustomer._taskid = task._id;
						NemoApplication.dbHelper.replaceObject(mascustomer);
					}
					if (mascustomer.installations == null)
						if (task.details.customer.details.installations != null) {
							mascustomer.installations = task.details.customer.details.getInstallations();
							NemoApplication.dbHelper.replaceObject(mascustomer);
						}
				}
				else
				{
					// With no master data record, a MAS customer is looked up by external code, or
					// else built from the task's customer and saved.
					mascustomer = NemoApplication.dbHelper.getMASCustomerByExternalCode(task.getCustomerDetails().externalcode);
					
					if (mascustomer == null){
						mascustomer = new MASCustomer(task.getDetails().getCustomer());
						mascustomer._taskid = task._id;
						NemoApplication.dbHelper.replaceObject(mascustomer);
					}
				}
			}
			if (mascustomer != null)
				customerid = mascustomer._id;
			
		}
		// Arguments are only set when there is a task or a customer id; the task id goes under the
		// literal key "TASKID".
		if (task != null || customerid != null) {
	    	Bundle args = new Bundle();
	    	args.putSerializable("TASKID", task != null ? task._id : null);
	    	args.putSerializable(CUSTOMERID, customerid);
		
	    	installationsFragment.setArguments(args);
		}
		
		return installationsFragment;
	}

}
