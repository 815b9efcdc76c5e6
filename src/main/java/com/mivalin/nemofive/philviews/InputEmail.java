/*
 * Shows a text field with the email input type. After initAnswer attaches its watcher, each
 * non-empty edit writes the answer and clears label and field errors, and an empty field removes
 * the answer.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.Task;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import views.ClearEditText;

public class InputEmail extends InputBase {
    protected final LayoutInflater inflater;
    private final ClearEditText mValueView;

    public InputEmail(Context context, ViewGroup ruleGroup, FormSubItem formSubItem, FormRoot rootForm,
                      OnItemActionListener actionListener) {
        super(context, formSubItem, rootForm, actionListener);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_text, this, true);

        mValueView = this.findViewById(R.id.formitem_text);
        // Combines plain text input with the email-address variation and turns off suggestions.
        mValueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    public View getValueView() {
        return mValueView;
    }

    public void initAnswer(AnswerItem answerItem, Task task, int repeater) {
        mAnswerItem = answerItem;
        mTask = task;
        mRepeater = repeater;
        AnswerSubItem itemDb = getAnswerSubItem();


        if (itemDb != null && itemDb.component.getValue() != null) {
            mValueView.setText(itemDb.component.getValue());
            //keep initial value
            mOriginalValue = itemDb.component.getValue();
        }
        // The watcher is attached after the initial setText, so loading a stored answer does not
        // write it again or fire actions.
        mValueView.addTextChangedListener(onTextChange);
    }

    @Override
    public void resetAnswer() {
        // setText goes through the watcher, so resetting rewrites the answer, or removes it when
        // the original value is empty.
        mValueView.setText(mOriginalValue);
    }

    @Override
    public void queryAnswer(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) return;
        try {
            final String value = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
            if (value != null) {
                // Once initAnswer has attached the watcher, this setText also writes the queried
                // value as the answer.
                mValueView.setText(value);
            }
        } catch (Exception ex) {
            LogInstrumentation.w("InputEmail", "Error queryAnswer: " + ex.getMessage());
        }
    }

    private final TextWatcher onTextChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke calls addAnswerSubItem, which fires the item's execute actions on
            // each change.
            if (s.length() > 0) {
                addAnswerSubItem(s.toString(), null);
                ((TextView) getLabelView()).setError(null);
                ((ClearEditText)getValueView()).setError(null);
            } else {
                // An emptied field removes the answer and sets the linked variable to null.
                removeAnswer();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
