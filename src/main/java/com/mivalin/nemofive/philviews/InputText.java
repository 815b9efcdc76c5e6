/*
 * Single-line text field whose typed string is stored verbatim as the form answer, with an
 * optional scan button for barcode fields. initAnswer shows any stored value and then attaches a
 * watcher that saves each non-empty edit and removes the answer when the field is emptied. A tap
 * on the scan button is handed to the OnItemActionListener together with the current answer item
 * and sub item.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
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
import views.DiscloseImageView;

public class InputText extends InputBase
{
  protected final LayoutInflater inflater;
  private final ClearEditText mValueView;

  public InputText(Context context, ViewGroup viewGroup, FormSubItem formSubItem, FormRoot formRoot, OnItemActionListener onItemActionListener)
  {
    super(context, formSubItem, formRoot, onItemActionListener);

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.form_item_text, this, true);

    DiscloseImageView btnScan = findViewById(R.id.image_scan);
    mValueView = findViewById(R.id.formitem_text);

    // The scan button is only offered for barcode fields with a configured value
    if (mFormSubItem.option != null && mFormSubItem.option.label != null && mFormSubItem.option.label.equalsIgnoreCase("barcode") && mFormSubItem.option.value != null && !mFormSubItem.option.value.isEmpty()) {

      // While the scan button is shown, hideClearButton gets true; otherwise it gets false.
      btnScan.setVisibility(VISIBLE);
      mValueView.hideClearButton(true);

    }  else {
      btnScan.setVisibility(GONE);
      mValueView.hideClearButton(false) ;
    }

    btnScan.setOnClickListener(view -> {
      if (view.getId() == R.id.image_scan) {
        // mAnswerItem is whatever initAnswer last set, so a scan before initAnswer passes null.
        mActionListener.OnBarcodeScan(mAnswerItem, mFormSubItem);
      }
    });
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
    if (answerSubItem != null && answerSubItem.component.getValue() != null) {
      mValueView.setText(answerSubItem.component.getValue());
      mOriginalValue = answerSubItem.component.getValue();
    }

    // Attached after the prefill, so loading a stored value does not save it again.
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
        // The answer holds the raw text, including any leading or trailing spaces.
        addAnswerSubItem(s.toString(), null);
        ((TextView) getLabelView()).setError(null);
      } else {
        removeAnswer();
      }
    }
  };

  @Override
  public void resetAnswer() {
    // When nothing was stored, setText(null) empties the field, and the watcher then removes the
    // answer.
    mValueView.setText(mOriginalValue);
  }

  @Override
  public void queryAnswer(Cursor cursor)
  {
    if (cursor != null && cursor.moveToFirst()) {
      try {
        // Only the first row is read. A null field keeps the current text, and any other value
        // reaches the answer through the watcher.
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
