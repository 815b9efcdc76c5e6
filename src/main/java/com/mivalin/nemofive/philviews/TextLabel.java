/*
 * Shows a form item's stored answer as read-only text and is built with no action listener.
 * initAnswer displays and remembers the stored value, and queryAnswer stores the first row's
 * result as the answer and displays it.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.Task;

import com.mivalin.nemofive.R;

public class TextLabel extends InputBase
{
	protected final LayoutInflater inflater;

	private final TextView mValueView;

	public TextLabel(Context context, ViewGroup layout, FormSubItem item, FormRoot itemRoot)
	{
		super(context, item, itemRoot, null);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.form_item_label, this, true);

		mValueView = findViewById(R.id.formitem_textlabel);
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

		//If has answer
		if(answerSubItem != null)
			if(answerSubItem.component.getValue() != null)
			{
				mValueView.setText(answerSubItem.component.getValue());

				mOriginalValue = answerSubItem.component.getValue();
			}
	}

	public void queryAnswer(Cursor answerCursor)
	{
		// Only the first row is read; a null or empty cursor and a null result leave both answer
		// and text unchanged, and read failures are printed and ignored.
		if(answerCursor != null && answerCursor.moveToFirst())
		{
			try
			{
				String resultValue = NemoDbAdapter.getFieldString(answerCursor, mValueQueryColumn);

				if(resultValue != null)
				{
					// The answer is stored before the text is set; unlike the choice items, no
					// action is run for it.
					addAnswerSubItem(resultValue, null);

					mValueView.setText(resultValue);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
