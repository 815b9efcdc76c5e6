/*
 * Adapts the ledo detail pager to the finish flow. After the base class builds its buttons, it
 * points save and delete at its own click listener and restyles save as a blue "Next" button. Each
 * click reloads the task from the database, then adds, deletes or saves the current ledo, or moves
 * on through nextStep. Saving moves on only when the resolve-all-ledos setting is off or the task
 * reports all ledos resolved. Otherwise an alert offers to jump to an unresolved ledo. Overriding
 * updatePager makes every pager rebuild apply this wiring again.
 */
package com.mivalin.nemofive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import businessobjects.MAS.Ledo;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.Registration.LedoRegistration;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.List;

import views.DiscloseImageView;

/**
 * LedoDetailsPager used in the finish functionality only
 *
 */
public class FinishLedoDetailsPager extends LedoDetailsPager 
{

	//**************************************************
    // public methods
    //**************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("FinishLedoDetailsPager");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        postCreateView();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void updateButtons() 
	{
		// The base method runs first, so the listeners set below replace any it attached, because
		// setOnClickListener keeps only the last listener.
		super.updateButtons();
        DiscloseImageView saveButton = mTaskSwitcher.findViewById(R.id.saveLedoButton);
        saveButton.setOnClickListener(onClick);
        mTaskSwitcher.findViewById(R.id.deleteLedoButton).setOnClickListener(onClick);

        // Show the save button as a blue "Next" button
        if (getContext() != null) {
            // Restyling needs resources from an attached context. When the fragment is detached,
            // the button keeps its base look but still gets the new listener.
            saveButton.setIconResource(getContext().getString(R.string.chevronrighticon));
            saveButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_disclose_pca));
            saveButton.setLabelText(Translation.Translate(getContext(), R.string.next));
        }
	}

	//**************************************************
	// private methods
	//**************************************************

	private final View.OnClickListener onClick = new View.OnClickListener() 
	{		
		@Override
		public void onClick(View view) 
		{
			int id = view.getId();

			if( mLedoAdapter != null && mViewPager != null )
			{
				Ledo ledo = mLedoAdapter.getLedo(mViewPager.getCurrentItem());
				// The task is read from the database again on every click, so the checks below see
				// the latest stored registrations, not a stale copy.
				mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
				
				// Every click on a page that holds a ledo goes to startLedoEdit, save included,
				// and so does add on an empty page. nextStep is reached here only when save is
				// pressed on a page with no ledo.
				if( ledo != null || id == R.id.addLedoButton )
				{
					startLedoEdit(ledo, id);
				}
				else if( id == R.id.saveLedoButton )
				{
					nextStep();
				}
			}
		}
	};

	@Override
	protected void startLedoEdit( Ledo ledo, int id )
	{		
		if( getContext() != null )
		{
			if( id == R.id.addLedoButton )
			{
				// Adding from an empty page skips saving. Otherwise the current ledo must save
				// successfully, or no new page is created.
				if( mLedoAdapter.getLedo(mViewPager.getCurrentItem()) == null || saveLedo() )
				{
					updatePager(new Ledo(), true);
					updateButtons();
				}
			}
			else if( id == R.id.deleteLedoButton )
			{
				removeLedo(ledo);
			}
			else if( saveLedo() )
			{
				// The task is reloaded after saveLedo, so the resolution check counts the
				// registration just saved.
				mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
				
				if( NemoApplication.getSettings().resolveAllLedos() && !mTask.allLedosResolved() )
				{
					if(getContext() != null) {
						Dialogs.Alert(	getContext(),
								Translation.Translate(getContext(), R.string.warning),
								Translation.Translate(getContext(), R.string.not_all_ledos_resolved),
								Translation.Translate(getContext(), R.string.ok),
								new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Go to the last Ledo not yet resolved.
                                        int showLedoIndex = -1;

                                        // The break leaves only the inner loop, so later pages
                                        // overwrite earlier matches. With pages 1 and 3
                                        // unresolved, the pager ends on page 3.
                                        for( int i = 0; i < mLedoAdapter.getCount(); i++ )
                                        {
                                            List<LedoRegistration> ledoResults = mTask.getRegistrations().getLedoRegistrationsByLedo(mLedoAdapter.getLedo(i), false);

                                            if( !ledoResults.isEmpty() )
                                            {
                                                for( LedoRegistration result : ledoResults )
                                                {
                                                    // A registration counts as unresolved when it has a
                                                    // ledo but lacks either a code or a quantity.
                                                    if( result.ledo != null && ( result.code == null || result.quantity == null ))
                                                    {
                                                        showLedoIndex = i;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // If no page matches, the pager stays where it is.
                                        if( showLedoIndex > -1 ) {
                                            mViewPager.setCurrentItem(showLedoIndex);
                                        }
                                    }
                                });
					}
				}
				else
				{
					nextStep();
				}
			}
		}
	}

	@Override
	protected int updatePager( Ledo focusedLedo, boolean animate )
	{
		// Calling updateButtons after every rebuild keeps the save/next wiring and styling in
		// place on the new pages. The base class's position is returned unchanged.
		int position = super.updatePager(focusedLedo, animate);
		updateButtons();
		
		return position;
	}

}
