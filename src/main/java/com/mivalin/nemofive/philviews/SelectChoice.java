/*
 * Renders a single-choice form item as a vertical list of tappable DiscloseImageView rows, one per
 * FormValue in the item's sorted values, and keeps the stored answer in step with the highlighted
 * row. initAnswer must run first: it sets the answer, task and repeater that the click handler,
 * saveAnswer, resetAnswer and queryAnswer rely on, and it fills mButtons. Changing the selection
 * goes through saveAnswer, which records the row's label as the answer, repaints the rows so only
 * the chosen one is blue, and runs the action triggered by that label. A tap that replaces an
 * answer tied to a redirect or forward action asks for confirmation first and then undoes the
 * redirect.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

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

import views.DiscloseImageView;

public class SelectChoice extends InputBase
{
	protected final LayoutInflater inflater;

	private final LinearLayout mValueView;

	/**
	 * One entry per rendered row, in display order; switchButton, resetAnswer and queryAnswer
	 * search and repaint through this list, matching rows by their label text.
	 */
	private final List<DiscloseImageView> mButtons;

	public SelectChoice(Context context, ViewGroup layout, FormSubItem item, FormRoot itemRoot, OnItemActionListener actionListener)
	{
		super(context, item, itemRoot, actionListener);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.form_item_choice, this, true);

		setOrientation(VERTICAL);

		mValueView = findViewById(R.id.formitem_choice);

		mButtons = new ArrayList<>();
	}

	public View getValueView()
	{
		return mValueView;
	}

	public void initAnswer(AnswerItem answerItem, Task task, int repeater, boolean isReadOnly)
	{
		mAnswerItem = answerItem;
		mTask = task;
		mRepeater = repeater;

		//If has answer
		AnswerSubItem answerSubItem = getAnswerSubItem();
		if(answerSubItem != null)
			if(answerSubItem.component.getValue() != null)
				mOriginalValue = answerSubItem.component.getValue();

		if(mFormSubItem.values != null)
		{
			// Sorts mFormSubItem.values in place, so the item's own value list is reordered rather
			// than a copy.
			Collections.sort(mFormSubItem.values);

			for (FormValue formValue: mFormSubItem.values)
			{
				View valueView = inflater.inflate(R.layout.form_value_choice, mValueView, false);

				DiscloseImageView discloseImageView = valueView.findViewWithTag("discloseimageview");

				mButtons.add(discloseImageView);

				discloseImageView.setLabelText(formValue.component.label);
				discloseImageView.setIconVisibility(View.GONE);

				mValueView.addView(valueView);

				if(answerSubItem != null)
				{
					// The stored value is matched against labels with equals. The matching row
					// starts blue, and its disclose icon is shown only when the item is editable
					// and the answer's action is a redirect or forward.
					if (answerSubItem.component.getValue() != null && answerSubItem.component.getValue().equals(formValue.component.label))
					{
						discloseImageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_pca));
						FormAction formAction = mFormSubItem.getActionByTrigger(answerSubItem.component.getValue());

						if(!isReadOnly && formAction != null && (formAction.component.type.equals("actionRedirect") || formAction.component.type.equals("actionForward")))
							discloseImageView.setIconVisibility(View.VISIBLE);
					}
				}

				discloseImageView.setOnClickListener(onClick);
			}
		}
	}

	private final OnClickListener onClick = (view) ->
	{
		// The answer is looked up again on each click rather than reused from initAnswer.
		AnswerSubItem answerSubItem = mAnswerItem.getAnswerSubItem(mFormSubItem);

		DiscloseImageView discloseImageView = (DiscloseImageView)view;

		String trigger = discloseImageView.getLabelText();

		if(answerSubItem != null)
		{
			// Tapping the row that already holds the answer saves nothing and only runs that
			// label's action again.
			if (answerSubItem.component.getValue() != null && answerSubItem.component.getValue().equals(discloseImageView.getLabelText()))
				doAction(mFormSubItem.getActionByTrigger(trigger));
			else
			{
				// Otherwise the action tied to the previous answer decides whether a confirm
				// dialog is needed before the new label replaces it.
				FormAction formAction = mFormSubItem.getActionByTrigger(answerSubItem.component.getValue());

				//Answer has Redirect action
				if(formAction != null && (formAction.component.type.equals("actionRedirect") || formAction.component.type.equals("actionForward")))
					Dialogs.Confirm(getContext(), Translation.Translate(getContext(), R.string.warning), Translation.Translate(getContext(), R.string.delete_old_answers), Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), (confirmView) ->
					{
						// Only the OK button saves, and the new answer is saved before the old
						// redirect is undone; cancel leaves both the answer and the highlight
						// unchanged.
						if(confirmView.getId() == R.id.okButton)
						{
							saveAnswer(trigger, discloseImageView);

							undoRedirect();
						}
					});
				else
					saveAnswer(trigger, discloseImageView);
			}

		}
		else
			saveAnswer(trigger, discloseImageView);
	};

	/**
	 * Resets every row to light grey with its icon hidden, then marks only the given row blue; the
	 * icon is not shown again here.
	 */
	private void switchButton(DiscloseImageView discloseImageView)
	{
		for (DiscloseImageView dv: mButtons)
		{
			dv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
			dv.setIconVisibility(View.GONE);
		}

		discloseImageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_pca));
	}

	/**
	 * Shared end point of taps, resetAnswer and queryAnswer; each caller passes text equal to a
	 * row label, so getActionByTrigger is looked up with that label.
	 */
	private void saveAnswer(String trigger, DiscloseImageView discloseImageView)
	{
		addAnswerSubItem(trigger, null);

		switchButton(discloseImageView);

		doAction(mFormSubItem.getActionByTrigger(trigger));
	}

	public void resetAnswer()
	{
		DiscloseImageView discloseImageView = null;

		// Looks for the row whose label equals the original answer; when none matches, for example
		// because there was no stored answer, nothing is saved and the current selection stays.
		for (int i = 0; i < mButtons.size(); i++)
		{
			if(mButtons.get(i).getLabelText().equals(mOriginalValue))
			{
				discloseImageView = mButtons.get(i);
				break;
			}
		}

		if(discloseImageView != null)
			saveAnswer(mOriginalValue, discloseImageView);
	}

	public void queryAnswer(Cursor answerCursor)
	{
		// moveToFirst returns false on an empty cursor, so an empty result leaves the answer
		// untouched; only the first row is read.
		if(answerCursor != null && answerCursor.moveToFirst())
		{
			try
			{
				String resultValue = NemoDbAdapter.getFieldString(answerCursor, mValueQueryColumn);

				if(resultValue != null)
				{
					DiscloseImageView discloseImageView = null;

					// A result that matches no row label is ignored rather than stored.
					for (DiscloseImageView dv: mButtons)
					{
						if(dv.getLabelText().equals(resultValue))
						{
							discloseImageView = dv;
							break;
						}
					}

					if(discloseImageView != null)
						saveAnswer(resultValue, discloseImageView);
				}
			}
			catch (Exception ex)
			{
				// Any failure while reading or saving is printed and swallowed.
				ex.printStackTrace();
			}
		}
	}
}
