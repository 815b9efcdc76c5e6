/*
 * Lets the user create or edit one solution registration on a task, using a single-choice list of
 * solution codes, an optional quantity and a free-text field. onCreateView loads the task by
 * mTaskID and builds the form only when the task is started or of class "Timesheet". It then looks
 * up the registration by the SOLUTIONID argument or makes a new one, createView builds the widgets
 * and fillForm copies the registration into them. mSelectedSolutionCode is shared state: code
 * clicks set it, and enableDisableFreetxt and setCustomText use it to decide whether free text is
 * editable and which custom text to insert. saveSolution validates the form, copies the values
 * back and stores the registration.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import businessobjects.MAS.MAS;
import businessobjects.MAS.Task;
import businessobjects.MDS.CustomdataSolution;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.MDS.Solution;
import businessobjects.MDS.Solutioncode;
import businessobjects.MDS.Translation;
import businessobjects.Registration.SolutionRegistration;
import businessobjects.Time;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import views.ClearEditText;
import views.EditNumber;

public class SolutionEditFragment extends BaseEditFragment {
	/**
	 * Argument key for the registration's UUID; a null or absent value makes onCreateView create a
	 * new registration.
	 */
	protected final static String SOLUTIONID = "SOLUTIONID";

	private Task mTask;
	private SolutionRegistration mSolution;
	private ClearEditText mSolutionText;
	private EditNumber mSolutionQuantity;
	private ArrayAdapter<Solutioncode> mSolutionCodeAdapter;
	/**
	 * Code chosen in the list; stays null until the user clicks one or fillForm finds a match, and
	 * saveSolution refuses to save while it is null.
	 */
	private Solutioncode mSelectedSolutionCode;
	private ListView mSolutionCodeList;
	/**
	 * Solutions gathered from custom data; stays null unless the solutionEditableText setting is
	 * on, and while null setCustomText does nothing.
	 */
	private List<Solution> mCustomDataSolutions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("SolutionEditFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		UUID solutionID;
		// Missing arguments and a missing id are handled the same way: both lead to a new
		// registration.
		if(this.getArguments() != null && this.getArguments().getSerializable(SOLUTIONID) != null) {
			solutionID = (UUID)this.getArguments().getSerializable(SOLUTIONID);
		}
		else {
			solutionID = null;
		}

		if( mTaskID != null ) {
			mTask =  NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
		}

		mFrameLayout = new FrameLayout(inflater.getContext());

		// If the task is neither started nor a Timesheet, the empty FrameLayout is returned with
		// no form and no title.
		if( mTask != null && (mTask.isTaskStarted() || mTask.getTaskClass().equals("Timesheet")) ) {
			if( solutionID != null ) {
				mSolution = mTask.getRegistrations().getSolution(solutionID);
			}
			// Also covers an id that no longer matches a registration on the task. A new
			// registration gets a random id and quantity 1 and is only stored when saveSolution
			// runs.
			if( mSolution == null ) {
				mSolution = new SolutionRegistration(UUID.randomUUID());
				mSolution.setQuantity( new BigDecimal(1) );
			}
			// maak view
			createView(inflater);
			// Must follow createView, because fillForm writes into the adapter and widgets that
			// createView creates.
			fillForm();
			// set title
			mTitle = Translation.Translate(inflater.getContext(),R.string.solutions)  + " " + ( mSolution != null && mSolution.getCode().description != null ? mSolution.getCode().description : "" );
		}
		return mFrameLayout;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Rebuilds only if onCreateView built a form; otherwise the widget fields are still null.
		if (mTask != null && mSolution != null) {
			Bundle state = new Bundle();

			LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Unsaved input is read from the old widgets before they are removed. fillForm then
			// resets the new widgets from the stored registration, and restoreState writes the
			// unsaved input back over that.
			saveState(state);
			mFrameLayout.removeAllViews();

			createView(inflater);
			fillForm();

			restoreState(state);
		}
	}

	private void saveState(Bundle bundle) {
		if (mSolutionCodeAdapter != null && mSelectedSolutionCode != null) {
			// Stores a list index rather than the object, because createView builds a new adapter
			// and restoreState finds the matching item by position. -1 means no selection.
			bundle.putInt("solutioncode", mSolutionCodeAdapter.getPosition(mSelectedSolutionCode));
		} else {
			bundle.putInt("solutioncode", -1);
		}

		if (mSolutionText != null) {
			bundle.putString("freetext", mSolutionText.getText().toString());
		}

		if (mSolutionQuantity != null) {
			bundle.putSerializable("quantity", mSolutionQuantity.getValue());
		}
	}

	private void restoreState(Bundle bundle) {
		// An index of -1 keeps whatever selection fillForm made.
		if (bundle.getInt("solutioncode") > -1) {
			mSolutionCodeList.setItemChecked(bundle.getInt("solutioncode"), true);
			mSelectedSolutionCode = (Solutioncode)mSolutionCodeList.getItemAtPosition(bundle.getInt("solutioncode"));
		}

		mSolutionText.setText(bundle.getString("freetext"));
		// Applies the same rule as enableDisableFreetxt, but without the warning dialog and
		// without setCustomText, so the restored text is not replaced.
		mSolutionText.setEnabled(NemoApplication.getSettings().solutioncodeFreeTxtExternal().isEmpty()
				|| (mSelectedSolutionCode != null && mSelectedSolutionCode.externalcode != null
				&& mSelectedSolutionCode.externalcode.equalsIgnoreCase(NemoApplication.getSettings().solutioncodeFreeTxtExternal())));

		// Writes back exactly what saveState stored, including null.
		mSolutionQuantity.setValue((BigDecimal) bundle.getSerializable("quantity"));
	}

	private void createView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.solutionedit, mFrameLayout, false);

		// maak adapter
		String companyid = NemoApplication.getSettings().masterdataTaskCompany() ? mTask.companyid : null;
		// Codes are filtered by company and task type only when the matching settings are on;
		// otherwise null is passed for that filter.
		String tasktype = (NemoApplication.getSettings().masterdataTaskType() || NemoApplication.getSettings().solutionCodeTaskType()) ? mTask.getTaskType() :  null;
		List<Solutioncode> codes = MAS.getCodes(Solutioncode.class, companyid, tasktype);
		// List positions follow Solutioncode's natural order, and both fillForm and saveState rely
		// on these positions.
		Collections.sort(codes);
		mSolutionCodeAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, codes);

		if( NemoApplication.getSettings().solutionEditableText() ) {
			// Combines the solutions of every CustomdataSolution row named "solutiontext" into one
			// list.
			List<CustomdataSolution> list = NemoApplication.dbHelper.getAllObjects(CustomdataSolution.class, "name = ?", new String[] { "solutiontext" });
			mCustomDataSolutions = new ArrayList<>();
			for( CustomdataSolution item: list ) {
				mCustomDataSolutions.addAll(item.data.solutions);
			}
		}

		view.findViewById(R.id.deleteButton).setOnClickListener(onClick);
		view.findViewById(R.id.saveButton).setOnClickListener(onClick);

		mSolutionQuantity = view.findViewById(R.id.editnumber_solution_quantity);
		if (!NemoApplication.getSettings().isSolutioncodesQuantifyable()) {
			mSolutionQuantity.setVisibility(View.GONE);
		}
		mSolutionText = view.findViewById(R.id.textview_solution_text);
		// When a free-text external code is configured, the field starts disabled;
		// enableDisableFreetxt enables it only for the matching code.
		if (!NemoApplication.getSettings().solutioncodeFreeTxtExternal().isEmpty()) {
			mSolutionText.setEnabled(false);
		}
		mSolutionCodeList = view.findViewById(R.id.spinner_solution_code);
		mSolutionCodeList.setAdapter(mSolutionCodeAdapter);
		mSolutionCodeList.setOnItemClickListener(SolutionCodeSelected);

		mFrameLayout.addView(view);
	}

	private void fillForm() {
		// stel solutioncode in
		mSolutionCodeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// If there is exactly one code, it is preselected. A case-insensitive description match
		// with the registration's code takes priority: with codes "A" and "B" and a stored
		// description "b", index 1 is checked.
		if( mSolutionCodeAdapter.getCount() > 0 ) {
			int index = -1;
			if (mSolutionCodeAdapter.getCount() == 1) {
				index = 0;
			}

			if( mSolution.getCode() != null && mSolution.getCode().getDescription() != null ) {
				for( int i = 0; i < mSolutionCodeAdapter.getCount(); i++ ) {
					MDSSimpleCodeType solution = mSolutionCodeAdapter.getItem(i);
					if( solution != null && solution.getDescription().equalsIgnoreCase(mSolution.getCode().getDescription()) ) {
						index = i;
						break;
					}
				}
			}
			if( index > -1 ) {
				mSelectedSolutionCode = mSolutionCodeAdapter.getItem(index);
				mSolutionCodeList.setItemChecked(index, true);
			}
		}
		// vul hoeveelheid
		mSolutionQuantity.setValue(mSolution.getQuantity());
		// vul text
		mSolutionText.setText(mSolution.getText());
		// check vrije tekst
		enableDisableFreetxt();
	}

	/**
	 * With no external code configured, the text is always editable. Otherwise it is editable only
	 * when the selected code's externalcode equals the setting, ignoring case. If the field is
	 * disabled while it holds text, the user is warned but the text stays; saveSolution later
	 * drops it.
	 */
	private void enableDisableFreetxt() {
		if (!NemoApplication.getSettings().solutioncodeFreeTxtExternal().isEmpty()) {
			if (mSelectedSolutionCode != null && mSelectedSolutionCode.externalcode != null && mSelectedSolutionCode.externalcode.equalsIgnoreCase(NemoApplication.getSettings().solutioncodeFreeTxtExternal())) {
				mSolutionText.setEnabled(true);
			} else {
				mSolutionText.setEnabled(false);
				if (mSolutionText.getText().length() > 0 && getContext() != null) {
					Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.freewarning), Translation.Translate(getContext(), R.string.ok), null);
				}
			}
		} else {
			mSolutionText.setEnabled(true);
		}
		setCustomText();
	}

	private void setCustomText() {
		// Nothing to do without loaded custom data or a chosen code.
		if( mCustomDataSolutions == null || mSelectedSolutionCode == null ) {
			return;
		}

		// Verwijder externe tekst custom als er iets wordt gewijzigd.
		String text = mSolutionText.getText().toString();
		// Text equal to any custom text, ignoring case, is treated as text filled in earlier and
		// is cleared, so the new code's text can replace it. Text the user typed is kept.
		if( !text.isEmpty() ) {
			for( Solution solution: mCustomDataSolutions ) {
				if( solution.text != null && solution.text.equalsIgnoreCase(text)) {
					mSolutionText.setText("");
					break;
				}
			}
		}

		// Fills in the text of the first custom solution whose externalcode matches the selected
		// code's, ignoring case.
		if( mSolutionText.getText().toString().isEmpty() ) {
			for( Solution solution: mCustomDataSolutions ) {
				if( solution.externalcode != null && solution.externalcode.equalsIgnoreCase(mSelectedSolutionCode.externalcode)) {
					mSolutionText.setText( solution.text != null ? solution.text : "" );
					break;
				}
			}
		}
	}

	//#region onClick
	private final View.OnClickListener onClick = view -> {
        // Save goes back only when saveSolution succeeds; delete passes the current registration
        // to removeRegistration.
        final int id = view.getId();
        if( id == R.id.saveButton ) {
            if (saveSolution()) {
                goBack();
            }
        } else if( id == R.id.deleteButton ) {
            removeRegistration(mSolution);
        }
    };
	//#endregion

	//#region onItemClick
	private final AdapterView.OnItemClickListener SolutionCodeSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setSelected(true);
			// Looks up the clicked code by position in the adapter, then reapplies the free-text
			// rules for it.
			mSelectedSolutionCode = mSolutionCodeAdapter.getItem(position);
			enableDisableFreetxt();
		}
	};
	//#endregion

	protected boolean saveSolution() {
		if( getContext() == null ) {
			return false;
		}

		// Mandatory free text applies only while the field is enabled and requires at least 4
		// characters: "abc" is rejected, "abcd" is accepted.
		if( mSelectedSolutionCode == null ||
				(NemoApplication.getSettings().solutioncodeFreeTxtMandatory() &&
						mSolutionText.isEnabled() &&
						(mSolutionText.getText() == null || mSolutionText.getText().length() < 4))) {
			Dialogs.Alert(getContext(),
					Translation.Translate(getContext(), R.string.warning),
					Translation.Translate(getContext(), R.string.required_fields_warning),
					Translation.Translate(getContext(), R.string.ok), null);
			return false;
		}

		// Quantity is checked only when quantities are enabled; otherwise the hidden field is
		// ignored and the registration keeps its quantity.
		if (NemoApplication.getSettings().isSolutioncodesQuantifyable() && mSolutionQuantity.getValue() == null) {
			mSolutionQuantity.setError(Translation.Translate(getContext(), R.string.invalid_number));
			Dialogs.Alert(getContext(),
					Translation.Translate(getContext(), R.string.warning),
					Translation.Translate(getContext(), R.string.invalid_number),
					Translation.Translate(getContext(), R.string.ok), null);
			return false;
		} else {
			mSolutionQuantity.setError(null);
		}

		if (mSolution == null) {
			return false;
		}
		if (NemoApplication.getSettings().isSolutioncodesQuantifyable()) {
			mSolution.setQuantity(mSolutionQuantity.getValue());
		}
		mSolution.setCode(mSelectedSolutionCode);

		// Text in a disabled field is discarded, and the stored text is set to null.
		if( mSolutionText.isEnabled() && mSolutionText.getText() != null && mSolutionText.getText().length() > 0 ) {
			mSolution.setText(mSolutionText.getText().toString());
		} else {
			mSolution.setText(null);
		}

		mSolution.setTimestamp(Time.now());
		// The registration gets a timestamp and is marked dirty before it is saved under the
		// task's _id.
		mSolution.setDirty(true);
		NemoApplication.dbHelper.saveRegistration(mSolution, mTask._id);

		return true;
	}

	public static BaseFragment newInstance(UUID taskID, UUID solutionID) {
		BaseFragment fragment = new SolutionEditFragment();
		// Without a task id no arguments are set, so the solution id is dropped as well and the
		// editor starts a new registration.
		if (taskID != null) {
			Bundle args = new Bundle();
			args.putSerializable("TASKID", taskID);
			args.putSerializable(SOLUTIONID, solutionID);
			fragment.setArguments(args);
		}
		return fragment;
	}
}
