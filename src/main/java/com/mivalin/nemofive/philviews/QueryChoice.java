/*
 * Shows the rows of the form item's query as a vertical list of tappable buttons, one per cursor
 * row, and records the tapped button's label as the answer. initAnswer must run first: it binds
 * the answer item, task and repeater, remembers the stored value for resetAnswer and fills the
 * list through executeQuery and addValues. Taps go through onClick, which asks for confirmation
 * before replacing an answer whose action redirects or forwards. saveAnswer stores the value,
 * highlights the chosen button and runs the action triggered by that value.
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
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;
import com.mivalin.nemofive.dialogs.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import views.DiscloseImageView;

public class QueryChoice extends InputBase {
    protected final LayoutInflater inflater;
    private final LinearLayout mValueView;
    /**
     * Every button created by addValues, in cursor order; switchButton recolours all of them and
     * resetAnswer searches them by label.
     */
    private final List<DiscloseImageView> mButtons;

    public QueryChoice(final Context context,
                       final ViewGroup root,
                       final FormSubItem formSubItem,
                       final FormRoot formRoot,
                       final OnItemActionListener listener) {
        super(context, formSubItem, formRoot, listener);

        // inflate value view
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

        // value container
        inflater.inflate(R.layout.form_item_choice, this, true);
        this.setOrientation(VERTICAL);

        // get reference, extract it...
        mValueView = findViewById(R.id.formitem_choice);
        mButtons = new ArrayList<>();
    }

    public View getValueView() {
        return mValueView;
    }

    public void initAnswer(final AnswerItem answerItem, final Task task, final int repeater) {
        mAnswerItem = answerItem;
        mTask = task;
        mRepeater = repeater;

        // sort values
        if (mFormSubItem.values != null) {
            // Sorts the form item's static values in place; the buttons themselves come from the
            // query cursor, not from this list.
            Collections.sort(mFormSubItem.values);
        }
        final AnswerSubItem answerSubItem = getAnswerSubItem();
        if (answerSubItem != null) {
            // mOriginalValue is only set when an answer already exists, so resetAnswer can return
            // to the value held when the form was opened.
            if (answerSubItem.component.getValue() != null) {
                mOriginalValue = answerSubItem.component.getValue();
            }
        }

        // The cursor from executeQuery is handed straight to addValues, which closes it.
        addValues(executeQuery());
    }

    @Override
    public void addValues(final Cursor cursor) {
        // Fetched once for the whole loop, so each new button is compared with the answer stored
        // before this call.
        final AnswerSubItem answerSubItem = mAnswerItem.getAnswerSubItem(mFormSubItem);

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Each row is inflated without attaching it and is added explicitly by addView
                    // below.
                    final View view = inflater.inflate(R.layout.form_value_choice, mValueView, false);
                    // The button is found by its tag in the row layout, so form_value_choice must
                    // carry the tag "discloseimageview" or button is null.
                    final DiscloseImageView button = view.findViewWithTag("discloseimageview");
                    mButtons.add(button);

                    // get label
                    button.setLabelText(NemoDbAdapter.getFieldString(cursor,
                            mFormSubItem.option.label.toLowerCase(Locale.US)));
                    // The label is read from the column named by option.label and the name from
                    // the column named by variable.value, both lowercased with Locale.US before
                    // the lookup; without a variable the button gets no name from the row.
                    if (mFormSubItem.variable != null && mFormSubItem.variable.value != null)
                        button.setName(NemoDbAdapter.getFieldString(cursor,
                                mFormSubItem.variable.value.toLowerCase(Locale.US)));

                    // add to container
                    mValueView.addView(view);

                    // Only a button whose label equals the stored answer is highlighted; the
                    // others keep the layout's colour.
                    if (answerSubItem != null) {
                        if (answerSubItem.component.getValue() != null &&
                                answerSubItem.component.getValue().equals(button.getLabelText())) {
                            button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_pca));
                        }
                    }

                    button.setOnClickListener(onClick);
                    cursor.moveToNext();
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if inflation or a field lookup
            // throws.
            cursor.close();
        }
    }

    /**
     * Greys every button and then colours only the selection, so the selection is the only blue
     * button afterwards.
     */
    private void switchButton(final DiscloseImageView selection) {
        Iterator<DiscloseImageView> iter = mButtons.iterator();
        while (iter.hasNext()) {
            iter.next().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
        }
        selection.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_pca));
    }

    /**
     * Stores the label as the answer value with the button's name as the second argument, updates
     * the highlight, then runs the action found with the label as trigger.
     */
    private void saveAnswer(DiscloseImageView button) {
        final String value = button.getLabelText();
        addAnswerSubItem(value, button.getName());
        switchButton(button);
        doAction(mFormSubItem.getActionByTrigger(value));
    }

    /**
     * Tapping the button that already holds the stored answer does not save again and only reruns
     * its action.
     */
    private final View.OnClickListener onClick = v -> {
        final AnswerSubItem answerSubItem = mAnswerItem.getAnswerSubItem(mFormSubItem);
        final DiscloseImageView button = (DiscloseImageView) v;
        final String value = button.getLabelText();

        if (answerSubItem != null) {
            if (answerSubItem.component.getValue() != null &&
                    answerSubItem.component.getValue().equals(value) ) {
                doAction(mFormSubItem.getActionByTrigger(value));
            } else {
                // The action of the previous answer, not of the tapped button, decides whether a
                // warning is shown.
                final FormAction action =
                        mFormSubItem.getActionByTrigger(answerSubItem.component.getValue());
                // Replacing an answer whose action is actionRedirect or actionForward first asks
                // for confirmation; OK saves the new choice and then calls undoRedirect, while
                // Cancel leaves answer and highlight unchanged.
                if (action != null &&
                        (action.component.type.equals("actionRedirect") ||
                                action.component.type.equals("actionForward"))) {
                    Dialogs.Confirm(getContext(),
                            Translation.Translate(getContext(), R.string.warning),
                            Translation.Translate(getContext(), R.string.delete_old_answers),
                            Translation.Translate(getContext(), R.string.cancel),
                            Translation.Translate(getContext(), R.string.ok),
                            view -> {
                                if (view.getId() == R.id.okButton) {
                                    saveAnswer(button);
                                    undoRedirect();
                                }
                            });
                } else {
                    saveAnswer(button);
                }
            }
        } else {
            // With no stored answer the tap is saved without any dialog.
            saveAnswer(button);
        }
    };

    @Override
    public void resetAnswer() {
        // Looks for the first button whose label equals mOriginalValue; if none matches, for
        // example because no value was stored, nothing is saved.
        DiscloseImageView target = null;
        for (int i = 0; i < mButtons.size(); ++i) {
            if (mButtons.get(i).getLabelText().equals(mOriginalValue)) {
                target = mButtons.get(i);
                break;
            }
        }
        if (target != null) {
            saveAnswer(target);
        }
    }
}
