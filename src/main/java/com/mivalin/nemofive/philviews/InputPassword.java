/*
 * Masked text input whose typed string is stored verbatim as the form answer. initAnswer loads any
 * stored value, then attaches a watcher that passes each non-empty edit to addAnswerSubItem and
 * removes the answer when the field is emptied.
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

public class InputPassword extends InputBase
{
  protected final LayoutInflater inflater;
  private final ClearEditText mValueView;

  public InputPassword(Context context, ViewGroup viewGroup, FormSubItem formSubItem, FormRoot formRoot, OnItemActionListener onItemActionListener)
  {
    super(context, formSubItem, formRoot, onItemActionListener);

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.form_item_text, this, true);

    mValueView = findViewById(R.id.formitem_text);
    // The password variation hides the typed characters on screen; the stored answer still holds
    // the plain text.
    mValueView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  }

  public View getValueView()
  {
    return mValueView;
  }

  public void initAnswer(AnswerItem answerItem, Task task, int repeaterNum)
  {
    this.mAnswerItem = answerItem;
    this.mTask = task;
    this.mRepeater = repeaterNum;

    AnswerSubItem answerSubItem = getAnswerSubItem();
    // An empty stored string is still shown and kept as the original value.
    if (answerSubItem != null && answerSubItem.component.getValue() != null) {
      mValueView.setText(answerSubItem.component.getValue());

      mOriginalValue = answerSubItem.component.getValue();
    }

    // Added after the prefill, so showing a stored value does not save it again.
    mValueView.addTextChangedListener(onTextChange);
  }

  private final TextWatcher onTextChange = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void afterTextChanged(Editable s) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (s.length() > 0) {
        addAnswerSubItem(s.toString(), null);
        ((TextView) getLabelView()).setError(null);
      } else {
        removeAnswer();
      }
    }
  };

  @Override
  public void resetAnswer() {
    // With no stored original, setText(null) shows an empty field, and the watcher then removes
    // the answer.
    mValueView.setText(mOriginalValue);
  }

  @Override
  public void queryAnswer(Cursor cursor)
  {
    if (cursor != null && cursor.moveToFirst()) {
      try {
        // Reads the first row's query column; text set here passes through the watcher into the
        // answer.
        String text = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
        if (text != null) {
          mValueView.setText(text);
        }
      } catch (Exception e) {
        LogInstrumentation.w("InputText", "Error queryAnswer: " + e.getMessage());
      }
    }
  }
}
