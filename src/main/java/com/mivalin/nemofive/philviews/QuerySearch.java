package com.mivalin.nemofive.philviews;

import adapters.AutoCompleteSqlAdapter;
import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormQuery;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.Task;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import views.ClearAutoCompleteText;

public class QuerySearch extends InputBase {
    protected final LayoutInflater inflater;
    private final ClearAutoCompleteText mValueView;

    public QuerySearch(final Context context,
                       final ViewGroup root,
                       final FormSubItem formSubItem,
                       final FormRoot formRoot,
                       final OnItemActionListener listener) {
        super(context, formSubItem, formRoot, listener);

        // inflate value view
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

        // value container
        inflater.inflate(R.layout.form_item_search, this, true);


        // get reference, extract it...
        mValueView = findViewById(R.id.formitem_query);
    }

    public View getValueView() {
        return mValueView;
    }

    public void initAnswer(final AnswerItem answerItem, final Task task, final int repeater) {
        mAnswerItem = answerItem;
        mTask = task;
        mRepeater = repeater;

        // Without a query id the field gets no adapter and offers no suggestions.
        if (mFormSubItem.query_id != null) {
            final FormQuery formQuery = getFormQuery(mFormSubItem.query_id);
            final AutoCompleteSqlAdapter adapter =
                    new AutoCompleteSqlAdapter(formQuery.sql, mFormSubItem.option.label, getContext());
            mValueView.setAdapter(adapter);
        }

        final AnswerSubItem answerSubItem = getAnswerSubItem();
        if (answerSubItem != null &&
                answerSubItem.component.getValue() != null) {
            mValueView.setText(answerSubItem.component.getValue());
            mOriginalValue = answerSubItem.component.getValue();
        }

        mValueView.setOnItemClickListener(onItemSelect);
    }

    private final AdapterView.OnItemClickListener onItemSelect = (parent, view, position, id) -> {
        // The clicked suggestion is the adapter's row cursor at that position; column names are
        // used as they stand, without lowercasing.
        final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        try {
            // Without a variable the value is null, so only the label is stored.
            final String value = mFormSubItem.variable != null
                    ? NemoDbAdapter.getFieldString(cursor, mFormSubItem.variable.value) : null;
            final String label = NemoDbAdapter.getFieldString(cursor, mFormSubItem.option.label);
            saveAnswer(label, value);
        } catch (final Exception ex) {
            // A failed column read is logged as a warning and the answer stays as it was.
            LogInstrumentation.w("QuerySearch", "onItemClick: " + ex.getMessage());
        }

    };

    private void saveAnswer(final String label, final String value) {
        // A null or empty label removes the answer; otherwise the label is stored as the value,
        // the variable column goes in as the second argument, and the label selects the action.
        if (label == null || label.isEmpty()) {
            removeAnswer();
        } else {
            addAnswerSubItem(label, value);
            doAction(mFormSubItem.getActionByTrigger(label));
        }
    }

    @Override
    public void resetAnswer() {
        // The text is restored before the answer; the original variable value is not kept, so the
        // answer is saved with null as its second argument.
        mValueView.setText(mOriginalValue);

        if (mOriginalValue == null || mOriginalValue.isEmpty()) {
            removeAnswer();
        } else {
            saveAnswer(mOriginalValue, null);
        }
    }
}
