/*
 * Renders a single-choice form item as a dropdown (MultiSpinner) of FormValues and mirrors the
 * chosen entry into the stored answer. getItemValues builds the entries: a leading FormValue(-1),
 * the item's values with variable-backed ones expanded for the current task and repeater, all
 * sorted, plus an optional hidden value appended at the end. initAnswer must run first, since it
 * sets mTask and mRepeater used by getItemValues and mAnswerItem used by the selection listener.
 * setSelection maps stored text to a position, rebuilding the adapter when the text is not among
 * the entries. saveAnswer stores non-empty text and runs its triggered action, or removes the
 * answer.
 */
package com.mivalin.nemofive.philviews;

import adapters.ArrayAdapterFilter;
import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
import java.util.UUID;

import views.MultiSpinner;

public class SelectCombo extends InputBase
{
	protected final LayoutInflater inflater;

	private final MultiSpinner mValueView;

	public SelectCombo(Context context, ViewGroup layout, FormSubItem item, FormRoot itemRoot, OnItemActionListener actionListener)
	{
		super(context, item, itemRoot, actionListener);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.form_item_select_combo, this, true);

		mValueView = findViewById(R.id.formitem_spinner);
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

		// getItemValues reads mTask and mRepeater, which is why they are assigned above; the
		// adapter must be in place before setSelection, which searches it.
		ArrayAdapter<FormValue> spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, getItemValues(null));

		mValueView.setAdapter(spinnerAdapter);

		//If has answer
		if(answerSubItem != null && answerSubItem.component.getValue() != null)
		{
			setSelection(answerSubItem.component.getValue());
			mOriginalValue = answerSubItem.component.getValue();
		}

		mValueView.setOnItemSelectedListener(onItemSelect);
	}

	private List<FormValue> getItemValues(String hiddenValue)
	{
		List<FormValue> formValueList = new ArrayList<>();

		// Leading placeholder entry, added ahead of the item's own values.
		formValueList.add(new FormValue(-1));

		int maxOrder = 0;

		//If has answer
		if(mFormSubItem != null && mFormSubItem.values != null)
		{
			for (FormValue formValue : mFormSubItem.values)
			{
				// A value counts as a variable when getVariableId resolves its text to an id; its
				// values are then read for the current task and repeater.
				UUID variableId = getVariableId(formValue.component.getValue());

				//If the formValue is a variable and the variable value is not null
				if(variableId != null && formValue.component.value != null)
				{
					List<String> values = GetVariableValues(variableId, mTask, mRepeater);

					// Several variable values become separate entries ordered by their position in
					// the sorted list: ["b","a","c"] sorts to a, b, c with orders 0, 1, 2. Because
					// indexOf returns the first position, duplicate strings share one order.
					if(values.size() > 1)
					{
						Collections.sort(values);

						for (String value : values)
						{
							FormValue newFormValue = new FormValue(values.indexOf(value), value);

							formValueList.add(newFormValue);

							//Get Max Order
							if(newFormValue.component.order != null)
								if (maxOrder < newFormValue.component.order)
									maxOrder = newFormValue.component.order;
						}
					}
					else if(!values.isEmpty())
					{
						// A single variable value is written into the existing FormValue's label,
						// changing the item's value in place; an empty result drops the entry.
						formValue.component.label = values.get(0);

						formValueList.add(formValue);

						//Get Max Order
						if(formValue.component.order != null)
							if (maxOrder < formValue.component.order)
								maxOrder = formValue.component.order;
					}
				}
				else
				{
					formValueList.add(formValue);

					//Get Max Order
					if(formValue.component.order != null)
						if (maxOrder < formValue.component.order)
							maxOrder = formValue.component.order;
				}
			}
		}

		// Sorting happens before the hidden value is appended, so the hidden entry is always last;
		// setSelection relies on this when it selects getCount() - 1.
		Collections.sort(formValueList);

		if(hiddenValue != null)
			formValueList.add(new FormValue(maxOrder, hiddenValue));

		return formValueList;
	}

	private final AdapterView.OnItemSelectedListener onItemSelect = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
		{
			// Entries are compared by toString here and saved by toString, so the answer holds the
			// entry's text.
			final FormValue formValue = (FormValue) ((ListView)parent).getAdapter().getItem(position);

			final AnswerSubItem answerSubItem = mAnswerItem.getAnswerSubItem(mFormSubItem);

			if(answerSubItem != null)
			{
				// Selecting the entry that already matches the answer takes the plain save path,
				// which stores it again and reruns its action.
				if(answerSubItem.component.getValue() != null && !answerSubItem.component.getValue().equals(formValue.toString()))
				{
					FormAction formAction = mFormSubItem.getActionByTrigger(answerSubItem.component.getValue());

					if(formAction != null && (formAction.component.type.equals("actionRedirect") || formAction.component.type.equals("actionForward")))
					{
						Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.delete_old_answers), Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), (confirmView) ->
						{
							if(confirmView.getId() == R.id.okButton)
							{
								saveAnswer(formValue);
								undoRedirect();
							}
							else
								setSelection(answerSubItem.component.getValue());
						});
					}
					else
						saveAnswer(formValue);
				}
				else
					saveAnswer(formValue);
			}
			else
				saveAnswer(formValue);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			// Losing the selection clears the answer.
			removeAnswer();
		}
	};

	/**
	 * Three outcomes: null picks position 0, text equal to an entry's text picks the first such
	 * entry, and any other text is appended as a hidden entry and selected.
	 */
	private void setSelection(String value)
	{
		int index = -1;

		for (int i = 0; i < mValueView.getAdapter().getCount(); i++)
		{
			if(mValueView.getAdapter().getItem(i).toString().equals(value))
			{
				index = i;
				break;
			}
		}

		//a null value selects the leading empty entry
		if(value == null)
			mValueView.setSelection(0);
		//if index is not found, the value can be a hidden FormValue
		else if(index == -1)
		{
			// The replacement adapter keeps every normal entry and adds the value at the end, e.g.
			// three entries plus stored "C" give four, and C is selected at index 3.
			ArrayAdapterFilter<FormValue> adapterFilter = new ArrayAdapterFilter<>(getContext(), R.layout.spinner_item, getItemValues(value));

			mValueView.setAdapter(adapterFilter);
			mValueView.setSelection(adapterFilter.getCount() - 1);
		}
		else
			mValueView.setSelection(index);
	}

	private void saveAnswer(FormValue formValue)
	{
		String formValueStr = formValue != null ? formValue.toString() : null;
		saveAnswer(formValueStr);
	}

	private void saveAnswer(String formValue)
	{
		// Null or empty text removes the answer instead of storing it, so an entry whose text is
		// empty clears the item.
		if(formValue != null && !formValue.isEmpty())
		{
			addAnswerSubItem(formValue, null);

			doAction(mFormSubItem.getActionByTrigger(formValue));
		}
		else
			removeAnswer();

	}

	public void resetAnswer()
	{
		// The view is moved first and the answer then saved directly, so the reset does not depend
		// on the listener firing; a null original selects position 0 and removes the answer.
		setSelection(mOriginalValue);

		saveAnswer(mOriginalValue);
	}

	public void queryAnswer(Cursor answerCursor)
	{
		if(answerCursor != null && answerCursor.moveToFirst())
		{
			try
			{
				String resultValue = NemoDbAdapter.getFieldString(answerCursor, mValueQueryColumn);

				if(resultValue != null)
				{
					// A queried value missing from the entries is still shown and stored through
					// the hidden-entry path.
					setSelection(resultValue);

					saveAnswer(resultValue);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
