/*
 * Presents a date field whose click opens a date-time dialog seeded with the shown date, and
 * records the picked date as an answer. The field displays DATE_FORMAT_DATE text while the answer
 * stores DATE_XML_UTC text. initAnswer accepts either that XML form or a "/Date(millis)/" form
 * when loading a stored answer.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import businessobjects.Constants;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.Calendar;
import java.util.Date;

import views.ClearEditText;

public class InputDate extends InputBase {
    protected final LayoutInflater inflater;
    private final ClearEditText mValueView;

    public InputDate(Context context, ViewGroup formItem, FormSubItem formSubItem, FormRoot rootForm,
                     OnItemActionListener actionListener) {
        super(context, formSubItem, rootForm, actionListener);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_date, this, true);
        mValueView = this.findViewById(R.id.formitem_date);

        // The dialog starts at the shown date; empty or unparsable text falls back to the current
        // time.
        mValueView.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            try {
                if (mValueView.getText() != null && !mValueView.getText().toString().isEmpty()) {
                    Date date = Constants.DATE_FORMAT_DATE().parse(mValueView.getText().toString());
                    if (date != null) {
                        cal.setTime(date);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Dialogs.DateTimeEdit(getContext(), cal, Translation.Translate(getContext(), R.string.cancel), Translation.Translate(getContext(), R.string.ok), true, onDateTimeSelected);

        });
    }

    public View getValueView() {
        return mValueView;
    }

    /**
     * Display and stored formats differ. Passing null as variableValue makes the linked variable
     * receive the stored UTC string.
     */
    private final Dialogs.OnDatetimeSelectedListener onDateTimeSelected = new Dialogs.OnDatetimeSelectedListener() {
        @Override
        public void OnDatetimeSelected(Calendar calendar) {
            mValueView.setText(Constants.DATE_FORMAT_DATE().format(calendar.getTime()));
            addAnswerSubItem(Constants.DATE_XML_UTC().format(calendar.getTime()), null);

        }
    };

    public void initAnswer(AnswerItem answerItem, Task task, int repeater) {
        mAnswerItem = answerItem;
        mTask = task;
        mRepeater = repeater;
        AnswerSubItem dbItem = getAnswerSubItem();

        if (dbItem != null && dbItem.component.getValue() != null) {
            try {
                Date date;
                // substring(6, length - 2) strips "/Date(" and ")/", so "/Date(86400000)/" yields
                // 86400000 milliseconds.
                if (dbItem.component.getValue().contains("/Date(")) {
                    String value = dbItem.component.getValue().substring(6, dbItem.component.getValue().length() - 2);
                    date = new Date(Long.parseLong(value));
                } else {
                    date = Constants.DATE_XML_UTC().parse(dbItem.component.getValue());
                }

                if (date != null) {
                    mValueView.setText(Constants.DATE_FORMAT_DATE().format(date));
                    // The original value is kept in display format, so resetAnswer can put it
                    // straight back into the field.
                    mOriginalValue = Constants.DATE_FORMAT_DATE().format(date);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Restores only the visible text; the answer record and the linked variable are not touched.
     */
    @Override
    public void resetAnswer() {
        mValueView.setText(mOriginalValue);
    }

    /**
     * Shows the first row's column text as-is, without reformatting it and without writing an
     * answer.
     */
    @Override
    public void queryAnswer(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) return;
        try {
            final String value = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
            if (value != null) {
                mValueView.setText(value);
            }
        } catch (Exception ex) {
            LogInstrumentation.w("InputDate", "Error queryAnswer: " + ex.getMessage());
        }
    }
}
