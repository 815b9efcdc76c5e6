/*
 * Shows a numeric form answer in the device locale and stores it in US notation, with '.' as the
 * decimal mark and no grouping. initAnswer, resetAnswer and queryAnswer parse a US-format string
 * and display it with the default locale's separator. The text watcher does the reverse on each
 * edit, saving the value through addAnswerSubItem or dropping it with removeAnswer. initAnswer
 * must run first, since it sets the answer item, task and repeater the base class uses and
 * attaches the watcher.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputFilter;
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
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import helpers.DecimalDigitsInputFilter;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import views.ClearEditText;

public class InputNumber extends InputBase
{
  protected final LayoutInflater inflater;
  protected final ClearEditText mValueView;

  public InputNumber(Context context, ViewGroup viewGroup, FormSubItem formSubItem, FormRoot formRoot, OnItemActionListener onItemActionListener)
  {
    super(context, formSubItem, formRoot, onItemActionListener);

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.form_item_number, this, true);

    mValueView = findViewById(R.id.formitem_number);
    // Offers a numeric keyboard with sign and decimal keys; the watcher below still checks
    // whatever text results.
    mValueView.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

    InputFilter[] filters = new InputFilter[1];
    // The flag is true only when a min_value is set and is not below zero, so a missing minimum
    // counts as allowing negatives.
    boolean minIsNonNegative = formSubItem.component.min_value != null && formSubItem.component.min_value.compareTo(0) >= 0;
    filters[0] = new DecimalDigitsInputFilter(10, 10, minIsNonNegative);
    mValueView.setFilters(filters);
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

    AnswerSubItem answerSubItemNum = getAnswerSubItem();
    if (answerSubItemNum != null && answerSubItemNum.component.getValue() != null && !answerSubItemNum.component.getValue().isEmpty()) {

      // Stored values are in US notation. Grouping is turned off for display, and the default
      // number instance keeps at most three fraction digits, so under a German locale "1234.56789"
      // shows as "1234,568".
      NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
      NumberFormat localeDecFormat = NumberFormat.getNumberInstance(Locale.getDefault());
      localeDecFormat.setGroupingUsed(false);
      try {
        String fmStr = localeDecFormat.format(format.parse(answerSubItemNum.component.getValue()));
        mValueView.setText(fmStr);
      } catch (Exception e) {
        if (e.getMessage() != null) {
          LogInstrumentation.w("InputNumber initAnswer ", e.getMessage());
        } else {
          e.printStackTrace();
        }
      }

      mOriginalValue = answerSubItemNum.component.getValue();
    }

    // The watcher is attached only after the stored value is shown, so loading an answer does not
    // write it back or clear it.
    mValueView.addTextChangedListener(onTextChange);
  }

  protected final TextWatcher onTextChange = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void afterTextChanged(Editable s) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (s.length() > 0) {
        try {
          NumberFormat numberFormat = NumberFormat.getNumberInstance(java.util.Locale.getDefault());
          // Accept either '.' or ',' as decimal separator by normalizing to the locale's one
          char decimalSeparatorLocaleChar = DecimalFormatSymbols.getInstance(java.util.Locale.getDefault()).getDecimalSeparator();
          // Under a ',' locale "1.5" becomes "1,5"; under any other locale "1,5" becomes "1.5". A
          // typed comma is therefore always read as the decimal mark, so "1,234" under a US locale
          // means 1.234.
          CharSequence inputNum = decimalSeparatorLocaleChar == ',' ? s.toString().replace('.', ',') : s.toString().replace(',', '.');
          Number value = numberFormat.parse(inputNum.toString());
          NumberFormat usFormat = NumberFormat.getNumberInstance(Locale.US);
          usFormat.setGroupingUsed(false);
          usFormat.setMaximumFractionDigits(10);
          // The value passes through a double and a US number format, which keeps as many
          // fraction digits as the input filter allows. For example, "2,71828" is stored as "2.71828".
          inputNum = usFormat.format(BigDecimal.valueOf(value.doubleValue()));
          addAnswerSubItem(inputNum.toString().replace(",", ""), null);
          ((TextView) getLabelView()).setError(null);
          ((ClearEditText) getValueView()).setError(null);
        } catch (ParseException e) {
          ((TextView) getLabelView()).setError(Translation.Translate(getContext(), R.string.invalid_number));
          // A lone "-" or other text with no leading number makes parse throw, so the label shows
          // the error and the answer is dropped. Only ParseException is caught here.
          removeAnswer();
        }
      } else {
        removeAnswer();
      }
    }
  };

  @Override
  public void resetAnswer() {
    // Grouping is off here, so 1234.5 is shown as "1234.5" under a US locale. If
    // mOriginalValue cannot be parsed, only a warning is logged and the field keeps its text.
    NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
    NumberFormat localeDecFormat = NumberFormat.getNumberInstance(java.util.Locale.getDefault());
    localeDecFormat.setGroupingUsed(false);
    try {
      String fmStr = mOriginalValue == null ? "" : localeDecFormat.format(format.parse(mOriginalValue));
      // setText fires the watcher attached in initAnswer, so an empty original removes the answer
      // and any other value is stored again in US form.
      mValueView.setText(fmStr);
    } catch (Exception e) {
      LogInstrumentation.w("InputNumber", "resetAnswer " + e.getMessage());
    }
  }

  @Override
  public void queryAnswer(Cursor cursor)
  {
    if (cursor != null && cursor.moveToFirst()) {

      try {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        NumberFormat localeDecFormat = NumberFormat.getNumberInstance(java.util.Locale.getDefault());
        // Only the first cursor row is read; a null field leaves the current text untouched.
        String number = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
        if (number != null) {
          localeDecFormat.setGroupingUsed(false);
          String fmStr = localeDecFormat.format(format.parse(number));
          // Setting the text triggers the watcher, which stores the queried value as the answer
          // once initAnswer has attached it.
          mValueView.setText(fmStr);
        }
      } catch (Exception e) {
        LogInstrumentation.w("InputNumber", "queryAnswer " + e.getMessage());
      }
    }
  }
}
