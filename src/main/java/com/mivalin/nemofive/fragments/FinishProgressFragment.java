/*
 * Edits a task's progress as an amount, a unit chosen from a spinner and a remark, and saves it
 * when the user presses next. onCreateView fills the unit spinner by reflecting over the fields of
 * the Progress settings object, keeping the descriptions of enabled ProgressUnit values, then
 * preselects the stored unit and fills amount and remark. The next button calls saveProgress,
 * which either stores a MarlinProgress or, when progress is mandatory and no amount is given,
 * shows a warning and blocks nextStep.
 */
package com.mivalin.nemofive.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import businessobjects.MDS.Settings.Progress;
import businessobjects.MDS.Settings.ProgressUnit;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.MarlinProgress;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import views.ClearEditText;
import views.EditNumber;
import views.MultiSpinner;

public class FinishProgressFragment extends FinishFragmentBase {
	private EditNumber mProgress;
	private MultiSpinner mUnit;
	private ClearEditText mRemark;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewRelic.setInteractionName("FinishProgressFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		postCreateView();
		mTitle = Translation.Translate(inflater.getContext(), R.string.progress_title);
		View view = inflater.inflate(R.layout.finishprogress, container, false);

		if (mTask != null && !mTask.isTaskFinished()) {
			mProgress = view.findViewById(R.id.progress);
			mUnit = view.findViewById(R.id.spinner_unit);
			mRemark = view.findViewById(R.id.remark_text);
			MarlinProgress progress = mTask.getProgress();
			List<String> list = new ArrayList<>();
			Progress fields = NemoApplication.getSettings().getProgress();
			// Declared fields come back in no guaranteed order, so the spinner order follows
			// whatever order reflection returns.
			Field[] propEnumFields = fields.getClass().getDeclaredFields();

			// Collect the descriptions of all enabled progress units declared on the settings object
			for( Field field: propEnumFields) {
				try {
					// Fields that cannot be read throw IllegalAccessException, are logged and
					// skipped.
					Object value = field.get(fields);
					// Null values and values of other types fail the instanceof check and are
					// ignored.
					if ((value instanceof ProgressUnit)) {

						ProgressUnit unit = (ProgressUnit)value;
						if (unit.enabled)
							list.add(unit.description);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}

			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(inflater.getContext(), R.layout.spinner_item, list);
			mUnit.setAdapter(arrayAdapter);

			if (progress != null) {
				if (!list.isEmpty()) {
					for (int i = 0; i < list.size(); i++) {
						// Units are matched case-insensitively; with no match the spinner keeps
						// its default selection.
						if (progress.unit.equalsIgnoreCase(list.get(i))) {
							mUnit.setSelection(i);
							break;
						}
					}
				}

				mProgress.setValue(progress.amount);
				mRemark.setText(progress.remark);
			} else if (!list.isEmpty()) {
				mUnit.setSelection(0);
			}

			setNextButton(view.findViewById(R.id.nextButton), onClick);
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mProgress = null;
		mUnit = null;
		mRemark = null;
	}

	/**
	 * Returns true when progress was saved or is optional; returns false, after an alert, only
	 * when no amount is entered and progress is mandatory.
	 */
	private boolean saveProgress() {
		if (mProgress.getValue() != null) {
			MarlinProgress progress = new MarlinProgress(mProgress.getValue(), (String)(mUnit.getSelectedItem()), mRemark.getText().toString());
			// The record is keyed to the task's work order id.
			progress.taskid = mTask.workorderid;
			NemoApplication.dbHelper.replaceObject(progress);
		} else if (NemoApplication.getSettings().progressMandatory()) {
			if (getContext() != null) {
				Dialogs.Alert(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.progress_mandatory),
						      Translation.Translate(getContext(), R.string.ok), null);
			}

			// False keeps the user on this page because the caller skips nextStep.
			return false;
		}

		return true;
	}

	/**
	 * Moves to the next step only after saveProgress succeeds.
	 */
	private final View.OnClickListener onClick = v -> {
		if (v.getId() == R.id.nextButton) {
			if (saveProgress()) {
				nextStep();
			}
		}
	};

	public static BaseFragment newInstance(Bundle arguments) {
		FinishProgressFragment fragment = new FinishProgressFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
}
