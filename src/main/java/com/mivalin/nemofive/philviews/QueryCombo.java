package com.mivalin.nemofive.philviews;

import adapters.ArrayAdapterFilter;
import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.AnswerValue;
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
import java.util.Locale;

import views.MultiSpinner;

public class QueryCombo extends InputBase {
    /**
     * The sorted list behind the current adapter; addValues compares fresh query results against
     * it to decide whether the adapter must be replaced.
     */
    private List<FormValue> mValues;

    protected final LayoutInflater inflater;
    private final MultiSpinner mValueView;

    public QueryCombo(final Context context,
                      final ViewGroup root,
                      final FormSubItem formSubItem,
                      final FormRoot formRoot,
                      final OnItemActionListener listener) {
        super(context, formSubItem, formRoot, listener);

        // inflate value view
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // value container
        inflater.inflate(R.layout.form_item_select_combo, this, true);

        // get reference, extract it...
        mValueView = findViewById(R.id.formitem_spinner);
    }

    public View getValueView() {
        return mValueView;
    }

    public void initAnswer(final AnswerItem answerItem, final Task task, final int repeater) {
        mAnswerItem = answerItem;
        mTask = task;
        mRepeater = repeater;

        final AnswerSubItem answerSubItem = getAnswerSubItem();

        // Values are loaded before setSelection because setSelection searches the adapter that
        // addValues installs.
        addValues(executeQuery());
        if (answerSubItem != null &&
                answerSubItem.component.getValue() != null) {
            setSelection(answerSubItem.component.getValue());
            mOriginalValue = answerSubItem.component.getValue();
        }

        // The listener is attached only after the adapter and the restored selection are in place.
        mValueView.setOnItemSelectedListener(onItemSelect);
    }

    @Override
    public void addValues(final Cursor cursor) {
        final List<FormValue> cursorResults = new ArrayList<>();
        // Extra entry built with index -1 and added ahead of the cursor rows; it takes part in the
        // sort below like any other entry.
        cursorResults.add(new FormValue(-1));
        try {
            // A null or empty cursor leaves only the extra entry in the list.
            if (cursor != null && cursor.moveToFirst()) {
                int i = 0;
                while (!cursor.isAfterLast()) {
                    // Rows get indexes 0, 1, 2 and so on in cursor order.
                    final FormValue formValue = new FormValue(i);
                    formValue.component.label = NemoDbAdapter.getFieldString(cursor, mFormSubItem.option.label.toLowerCase(Locale.US));
                    formValue.component.value = new AnswerValue();
                    // Without a variable column the stored value is the label itself, so a row
                    // labelled Red gets the value Red.
                    if (mFormSubItem.variable != null &&
                            mFormSubItem.variable.value != null)
                        formValue.component.value.value = NemoDbAdapter.getFieldString(cursor, mFormSubItem.variable.value.toLowerCase(Locale.US));
                    else
                        formValue.component.value.value = formValue.component.label;
                    cursorResults.add(formValue);
                    i++;
                    cursor.moveToNext();
                }
            }
        } catch (final Exception ex) {
            // Any failure while reading rows is printed, and the rows read so far are still used.
            ex.printStackTrace();
        }

        // if the new values equal the previous mValues, keep the current adapter
        Collections.sort(cursorResults);
        boolean found = false;
        // The adapter is kept only when old and new lists have the same size and each position
        // carries an equal value. A first load, a size difference or any differing pair sets
        // found. Example: old [-, A, B] against new [-, A, C] differs at position 2, so the
        // adapter is replaced. Labels are not compared.
        if (mValues != null && (mValues.size() == cursorResults.size())) {
            for (int i = 0; i < cursorResults.size(); ++i) {
                FormValue origVal = mValues.get(i);
                FormValue newVal = cursorResults.get(i);
                if (origVal.component.value == null && newVal.component.value != null ||
                        origVal.component.value != null &&
                                !origVal.component.value.value.equals(newVal.component.value != null
                                        ? newVal.component.value.value : null)) {
                    found = true;
                    break;
                }
            }
        } else {
            found = true;
        }

        // Returning early keeps the existing adapter and with it the spinner's current selection.
        if (!found) {
            return;
        }

        mValues = cursorResults;
        final ArrayAdapterFilter<FormValue> adapter =
                new ArrayAdapterFilter<>(getContext(), R.layout.spinner_item, cursorResults);
        mValueView.setAdapter(adapter);
    }

    private final AdapterView.OnItemSelectedListener onItemSelect = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The item is read from the spinner rather than from pos and is compared with the
            // stored answer through its toString.
            FormValue currentValue = (FormValue) mValueView.getSelectedItem();
            final AnswerSubItem answerSubItem = mAnswerItem.getAnswerSubItem(mFormSubItem);
            if (answerSubItem != null) {
                // Only a switch to a different value can lead to the warning; choosing the same
                // entry again, or any choice when nothing is stored, saves and runs the action
                // directly.
                if (answerSubItem.component.getValue() != null &&
                        !answerSubItem.component.getValue().equals(currentValue.toString())) {
                    final FormAction action =
                            mFormSubItem.getActionByTrigger(answerSubItem.component.getValue());
                    // The previous answer's action decides: for actionRedirect or actionForward
                    // the user must confirm first.
                    if (action != null &&
                            (action.component.type.equals("actionRedirect") ||
                                    action.component.type.equals("actionForward"))) {
                        Dialogs.Confirm(getContext(),
                                Translation.Translate(getContext(),R.string.warning),
                                Translation.Translate(getContext(), R.string.delete_old_answers),
                                Translation.Translate(getContext(),R.string.cancel),
                                Translation.Translate(getContext(),R.string.ok),
                                button -> {
                                    if (button.getId() == R.id.okButton) {
                                        saveAnswer(currentValue);
                                        undoRedirect();
                                    } else {
                                        // Cancel moves the spinner back to the entry of the stored
                                        // answer, leaving the answer unchanged.
                                        setSelection(answerSubItem.component.getValue());
                                    }
                                });
                    } else {
                        saveAnswer(currentValue);
                    }
                } else {
                    saveAnswer(currentValue);
                }
            } else {
                saveAnswer(currentValue);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // When the spinner reports no selection, the stored answer is dropped.
            removeAnswer();
        }
    };

    /**
     * Picks the first adapter entry whose value, or else whose toString, equals the given string;
     * with no match, including a null value, the spinner falls back to position 0, the first entry
     * after sorting.
     */
    private void setSelection(final String value) {
        int index = -1;
        for (int i = 0; i < mValueView.getAdapter().getCount(); ++i) {
            final FormValue item = (FormValue) mValueView.getAdapter().getItem(i);
            if (item != null &&
                    item.component != null) {
                if (item.component.getValue() != null &&
                        item.component.getValue().equals(value)) {
                    index = i;
                    break;
                } else if (item.toString().equals(value)) {
                    index = i;
                    break;
                }
            }
        }

        if (index == -1) {
            // no matching entry: fall back to the first index
            index = 0;
            mValueView.setSelection(index);
        } else {
            mValueView.setSelection(index);
        }
    }

    @Override
    public void resetAnswer() {
        // Restores the spinner first, then saves the original value directly; a null or empty
        // original removes the answer.
        setSelection(mOriginalValue);
        saveAnswer(mOriginalValue);
    }

    /**
     * Uses the entry's value, else its label, else an empty string, so a null entry or one with
     * neither value nor label removes the answer.
     */
    private void saveAnswer(final FormValue fi) {
        final String value = fi != null && fi.component != null ?
                ((fi.component.getValue() != null) ?
                        fi.component.getValue() :
                        ((fi.component.label != null) ?
                                fi.component.label :
                                ""
                        )
                )
                : "";
        saveAnswer(value);
    }

    /**
     * The second argument of addAnswerSubItem is left null, and the action is looked up with the
     * saved value as trigger.
     */
    private void saveAnswer(final String value) {
        if (value == null || value.isEmpty()) {
            removeAnswer();
        } else {
            addAnswerSubItem(value, null);
            doAction(mFormSubItem.getActionByTrigger(value));
        }
    }
}
