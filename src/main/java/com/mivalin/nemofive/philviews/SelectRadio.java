/*
 * Renders a single-choice form item as a vertical list of RadioButtonView rows, one per FormValue
 * sorted in a copied list, each named and labelled with the value's label. initAnswer must run
 * first: it fills mRadioButtons and sets the answer, task and repeater that onCheckChange and
 * saveAnswer use. Checking a row reaches onCheckChange, which saves the row's name as the answer,
 * asking for confirmation first when the old answer triggers a redirect or forward action.
 * saveAnswer stores the answer marked as checked, runs its action and unchecks every other row,
 * while mHandleEvent mutes the listener while the cancel path restores rows.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormAction;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.FormValue;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import views.RadioButtonView;

public class SelectRadio extends InputBase
{
	protected final LayoutInflater inflater;

	private final LinearLayout mValueView;

	/**
	 * Rows in display order; rows are matched to answers by name, which is set to the label.
	 */
	private final List<RadioButtonView> mRadioButtons;

	public SelectRadio(Context context, ViewGroup layout, FormSubItem item, FormRoot itemRoot, OnItemActionListener actionListener)
	{
		super(context, item, itemRoot, actionListener);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.form_item_select_radio, this, true);

		setOrientation(VERTICAL);

		mValueView = findViewById(R.id.formitem_radio);

		mRadioButtons = new ArrayList<>();
	}

	public View getValueView()
	{
		return mValueView;
	}

	public void initAnswer(AnswerItem answerItem, Task task, int repeater)
	{
		mAnswerItem = answerItem;
		mTask = task;
		mRepeater = repeater;

		AnswerSubItem answerSubItem = getAnswerSubItem();

		// Copying into a new list keeps the sort from reordering mFormSubItem.values itself.
		List<FormValue> itemValueList = new ArrayList<>();

		//If has values
		if(mFormSubItem.values != null && !mFormSubItem.values.isEmpty())
			itemValueList.addAll(mFormSubItem.values);

		Collections.sort(itemValueList);

		//If has answer
		if(answerSubItem != null)
			if(answerSubItem.component.getValue() != null)
				mOriginalValue = answerSubItem.component.getValue();

		for (FormValue formValue: itemValueList)
		{
			View valueView = inflater.inflate(R.layout.form_value_select_radio, mValueView, false);

			RadioButtonView radioButtonView = valueView.findViewWithTag("radiobutton");

			mRadioButtons.add(radioButtonView);

			TextView labelTextView = valueView.findViewById(R.id.formitem_label);
			labelTextView.setText(formValue.component.label);

			mValueView.addView(valueView);

			radioButtonView.setName(formValue.component.label);

			if(answerSubItem != null)
			{
				// equals, not contains, so only the button whose label is the stored value matches.
				// "Yes" does not match "Yes, partly".
				if (answerSubItem.component.getValue() != null && answerSubItem.component.getValue().equals(formValue.component.label))
				{
					// A missing checked flag is stored back as false, so the matching row starts
					// unchecked unless the answer was saved as checked.
					if(answerSubItem.component.checked == null)
						answerSubItem.component.checked = false;

					radioButtonView.setChecked(answerSubItem.component.checked);
				}
			}

			radioButtonView.setOnCheckedChangeListener(onCheckChange);
		}
	}

	/**
	 * Gate for onCheckChange; it is cleared only around the cancel-path switchButtons call and
	 * restored in finally, so an exception there cannot leave the listener muted.
	 */
	private boolean mHandleEvent = true;

	private final CompoundButton.OnCheckedChangeListener onCheckChange = (buttonView, isChecked) ->
	{
		if(mHandleEvent)
		{
			String buttonName = ((RadioButtonView)buttonView).getName();
			AnswerSubItem answerSubItem = mAnswerItem.getAnswerSubItem(mFormSubItem);

			// Uncheck events are ignored, including those caused by switchButtons inside
			// saveAnswer, so only a newly checked row acts.
			if(buttonName != null && isChecked)
			{
				if(answerSubItem != null)
				{
					// Checking the row that already holds the answer does nothing; a null old
					// answer counts as different.
					if(answerSubItem.component.getValue() == null || !answerSubItem.component.getValue().equals(buttonName))
					{
						FormAction formAction = mFormSubItem.getActionByTrigger(answerSubItem.component.getValue());

						//Answer has Redirect or Forward action
						if(formAction != null && (formAction.component.type.equals("actionRedirect") || formAction.component.type.equals("actionForward")))
							Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.delete_old_answers), Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), (confirmView) ->
							{
								if(confirmView.getId() == R.id.okButton)
								{
									saveAnswer(buttonName);

									undoRedirect();
								}
								else
								{
									try
									{
										// Cancel unchecks every row except the old answer's while
										// the listener is muted.
										mHandleEvent = false;
										switchButtons(answerSubItem.component.getValue());
									}
									finally
									{
										mHandleEvent = true;
									}
								}
							});
							//Answer has no Redirect or Forward action
						else
							saveAnswer(buttonName);
					}
				}
				else
					saveAnswer(buttonName);
			}
		}
	};

	private void switchButtons(String trigger)
	{
		for (RadioButtonView rbv: mRadioButtons)
		{
			if(!rbv.getName().equals(trigger))
				rbv.setChecked(false);
		}
	}

	private void saveAnswer(String trigger)
	{
		if(trigger != null && !trigger.isEmpty())
		{
			// The returned sub item is marked checked, which initAnswer reads later to restore the
			// row state.
			AnswerSubItem answerSubItem = addAnswerSubItem(trigger, null);
			answerSubItem.component.checked = true;

			doAction(mFormSubItem.getActionByTrigger(trigger));
		}
		else
			removeAnswer();

		// Runs after both saving and removing; with a null trigger no name matches, so every row
		// is unchecked.
		switchButtons(trigger);
	}

	/**
	 * Checks the matching button, or clears the answer and all buttons when there was no original
	 * answer. Saving, and any confirm dialog, then happen through onCheckChange.
	 */
	public void resetAnswer()
	{
		if(mOriginalValue == null)
			saveAnswer(null);
		for (int i = 0; i < mRadioButtons.size(); i++)
		{
			// setChecked fires the listener only when the state changes, so an original row that
			// is already checked triggers no save.
			if(mRadioButtons.get(i).getName().equals(mOriginalValue))
				mRadioButtons.get(i).setChecked(true);
		}
	}

	public void queryAnswer(Cursor answerCursor)
	{
		if(answerCursor != null && answerCursor.moveToFirst())
		{
			try
			{
				String resultValue = NemoDbAdapter.getFieldString(answerCursor, mValueQueryColumn);

				// Rows named after the result are checked, and the save then happens in
				// onCheckChange; an unmatched result changes nothing.
				if(resultValue != null)
					for (RadioButtonView rbv: mRadioButtons)
						if (rbv.getName().equals(resultValue))
							rbv.setChecked(true);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
