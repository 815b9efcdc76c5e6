/*
 * Shows a currency amount in the inherited number field with an input filter applied, and displays
 * stored or queried amounts with exactly two decimals and no grouping separators.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.text.InputFilter;
import android.view.ViewGroup;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.Task;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import helpers.DecimalDigitsInputFilter;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class InputCurrency extends InputNumber {
    public InputCurrency(Context context, ViewGroup layout, FormSubItem formSubItem, FormRoot rootForm,
                      InputBase.OnItemActionListener actionListener) {
        super(context, layout, formSubItem, rootForm, actionListener);
        // The filter gets 10 and 2, and its last argument is true only when component.min_value is
        // zero or more.
        mValueView.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10,2, formSubItem.component.min_value != null && formSubItem.component.min_value.compareTo(0) >= 0)});
    }

    /**
     * Sets the shared state before getAnswerSubItem, which needs it. A stored "12.5" shows as
     * "12.50", and "1234567.891" shows as "1234567.89" with no separators. A value that does not
     * parse is logged and leaves the field empty. mOriginalValue keeps the raw stored string, not
     * the formatted text.
     */
    @Override
    public void initAnswer(AnswerItem answerItem, Task task, int repeater) {
        mAnswerItem=answerItem;
        mTask = task;
        mRepeater = repeater;
        AnswerSubItem itemBusiness = getAnswerSubItem();
        if (itemBusiness != null && itemBusiness.component.getValue() != null && !itemBusiness.component.getValue().isEmpty()) {
            try {
                BigDecimal value = new BigDecimal(itemBusiness.component.getValue());
                DecimalFormat df = new DecimalFormat("0.00");
                df.setGroupingUsed(false);
                mValueView.setText(df.format(value));
            }catch (Exception ex){
                LogInstrumentation.w("InputNumber initAnswer ",ex.getMessage()!= null? ex.getMessage() : "unknown error" );
            }
            //keep initial value
            mOriginalValue = itemBusiness.component.getValue();
        }
        // The listener is attached after the initial setText, so loading the stored value is not
        // reported to it.
        mValueView.addTextChangedListener(onTextChange);
    }
    /**
     * Reads only the first row's value-query column and formats it the same way as initAnswer. A
     * value that does not parse is logged and the text is left unchanged.
     */
    @Override
    public void queryAnswer(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) return;
        try {
            final String value = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
            if (value != null) {
                BigDecimal bdValue = new BigDecimal(value);
                DecimalFormat df = new DecimalFormat("0.00");
                df.setGroupingUsed(false);
                mValueView.setText(df.format(bdValue));
            }
        } catch (Exception ex) {
            LogInstrumentation.w("InputNumber", "queryAnswer " + ex.getMessage());
        }
    }
}
