/*
 * Lists a task's ledos under sticky headers for the finish flow, with an add button and a next
 * button. Tapping a ledo or add reloads the task. If the task is not started and its class is not
 * "Timesheet", the click calls startTask with a callback that opens LedoDetailsPager. Otherwise it
 * opens the pager directly, for the chosen ledo or a fresh one. Next is blocked by a warning while
 * the resolve-all setting is on and ledos remain unresolved. newInstance chooses between this list
 * and FinishLedoDetailsPager by the number of ledos.
 */
package com.mivalin.nemofive.fragments;

import adapters.LedoAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import businessobjects.MAS.Ledo;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.List;
import java.util.concurrent.Callable;

import views.DiscloseImageView;
import views.StickyListHeadersListView;

/**
 * Fragment used within the finish list
 *
 */
public class FinishLedoListFragment extends FinishFragmentBase
{
	/**
	 * Stays null when no task was found, because the adapter is only built from a loaded task.
	 */
	private LedoAdapter 	mLedoAdapter;
	private Task mTask = null;

	//**************************************************
	// public methods
	//**************************************************

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("FinishLedoListFragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        postCreateView();

		mTitle = Translation.Translate(inflater.getContext(), R.string.ledo);

		// Without a task ID or a stored task, the list and add button are left unwired, but the
		// next button is still set up below.
		if( mTaskID != null )
			mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);

		if( mTask != null )
			mLedoAdapter = new LedoAdapter(inflater.getContext(), mTask.getLedos(), mTask);
		
		View view = inflater.inflate(R.layout.finishledolist, container, false);
	
		if( mTask != null )
		{
			DiscloseImageView addButton = view.findViewById(R.id.discloseimage_add);
			StickyListHeadersListView ledoList = view.findViewById(R.id.list_ledo);
			ledoList.setOnItemClickListener(LedoSelected);
			ledoList.setAdapter(mLedoAdapter);
			
			// Add is hidden only when the oneLedo setting is on and at least one ledo exists. With
			// oneLedo on and zero ledos, add stays usable.
			if( mLedoAdapter.getCount() < 1 || !NemoApplication.getSettings().oneLedo() )
			{
				addButton.setOnClickListener(onclick);
			}
			else
			{
				addButton.setVisibility(View.GONE);
			}
		}
		
		setNextButton(view.findViewById(R.id.nextButton), onclick);
				
		return view;
	}


	//**************************************************
	// private methods
	//**************************************************
	
	private void openLedoDetails( Ledo ledo )
	{
		// getActivity returns null once the fragment is detached. The cast expects the host to be
		// MainActivity.
		if( getActivity() != null )
		{
		    ((MainActivity) getActivity()).showFragment(LedoDetailsPager.newInstance(mTaskID, ledo, false));
		}
	}
	
	private void openLedoAdd( )
	{
		if( getActivity() != null )
		{
			((MainActivity) getActivity()).showFragment(LedoDetailsPager.newInstance(mTaskID, new Ledo(), true));
		}
	}

	private final AdapterView.OnItemClickListener LedoSelected = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
		{
			view.setSelected(true);
			final Ledo item = mLedoAdapter.getItem(position);
			// The row is marked selected even when the adapter has no item at that position.
			// Nothing opens in that case.
			if( item == null )
				return;
			
			if( mTaskID != null )
				mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class); // Reload Task

			if( mTask != null )
			{
				if( !mTask.isTaskStarted() &&
						!mTask.getTaskClass().equals("Timesheet") )
				{
					// Opening the details is wrapped in a Callable and passed to startTask instead
					// of being called here directly.
					Callable<Void> action = () -> {
						openLedoDetails(item);
						return null;
					};
					
					mTask.startTask( (MainActivity)getActivity(), "Started", action );
				}
				else
				{
					openLedoDetails(item);
				}
			}
		}
	};
	
	private final View.OnClickListener onclick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			int id = view.getId();
			if( id == R.id.discloseimage_add )
			{				
				if( mTaskID != null )
					mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
				
				if( mTask != null )
				{
					if( !mTask.isTaskStarted() &&
							!mTask.getTaskClass().equals("Timesheet") )
					{
						Callable<Void> action = () -> {
							openLedoAdd();
							return null;
						};
						
						mTask.startTask( (MainActivity)getActivity(), "Started", action );
					}
					else
					{
						openLedoAdd();
					}
				}
			}
			else if( id == R.id.nextButton )
			{
				LogInstrumentation.i("LedoFragment", "Next button click");
				// This uses the mTask cached by onCreateView or an earlier click. The task is not
				// reloaded for next.
				if( NemoApplication.getSettings().resolveAllLedos() && !mTask.allLedosResolved() )
				{
					if(getContext() != null) {
						// The null listener means the alert only warns. Unlike the pager version,
						// it does not jump to an unresolved ledo.
						Dialogs.Alert(
								getContext(),
								Translation.Translate(getContext(), R.string.warning),
								Translation.Translate(getContext(), R.string.not_all_ledos_resolved),
								Translation.Translate(getContext(), R.string.ok),
								null);
					}
				}
				else 
				{
					// This hands the click to the base class's next handler.
					onNextClick.onClick(view);
				}
			}
		}
	};

	public static BaseFragment newInstance( Bundle args, List<Ledo> ledos )
	{
		BaseFragment fragment;
		
		// The ledo count picks the screen: 5 ledos give the pager with "adledo" set to false, and
		// 6 give this list. The flag is written into the caller's own Bundle.
		if( ledos.size() <= 5 )
		{
			fragment = new FinishLedoDetailsPager();
			args.putBoolean("adledo", false);
		}
		else
			fragment = new FinishLedoListFragment();
		
		fragment.setArguments(args);
		return fragment;
	}
}
