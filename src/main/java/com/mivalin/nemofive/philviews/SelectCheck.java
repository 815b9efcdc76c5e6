package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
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
import java.util.StringTokenizer;
import java.util.UUID;

import views.CheckBoxView;

public class SelectCheck extends InputBase {
    private final LinearLayout mValueView;
    /**
     * One box per labelled value, in sorted order; each box's name is its label.
     */
    private final List<CheckBoxView> mCheckboxes;

    protected final LayoutInflater inflater;

    /**
     * False only while a cancelled untick is reverted, so that setChecked does not run the handler
     * again.
     */
    private boolean mHandleEvent = true;

    public SelectCheck(final Context context,
                       final ViewGroup root,
                       final FormSubItem formSubItem,
                       final FormRoot formRoot,
                       final OnItemActionListener listener) {
        super(context, formSubItem, formRoot, listener);

        // inflate value view
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

        // value container
        inflater.inflate(R.layout.form_item_select_check, this, true);
        this.setOrientation(VERTICAL);

        // get reference, extract it...
        mValueView = findViewById(R.id.formitem_check);
        mCheckboxes = new ArrayList<>();
    }

    public View getValueView() {
        return mValueView;
    }

    public void initAnswer(final AnswerItem answerItem, final Task task, final int repeater) {
        mAnswerItem = answerItem;
        mTask = task;
        mRepeater = repeater;

        final AnswerSubItem answerSubItem = getAnswerSubItem();
        if (answerSubItem != null) {
            if (answerSubItem.component.getValue() != null) {
                mOriginalValue = answerSubItem.component.getValue();
            }
        }

        // Values are sorted in place before the boxes are built, so box order follows FormValue's
        // ordering; values with a null or empty label get no box.
        if (mFormSubItem.values != null) {
            Collections.sort(mFormSubItem.values);
            for (FormValue fi : mFormSubItem.values) {
                if (fi.component.label != null && !fi.component.label.isEmpty()) {
                    final View view = inflater.inflate(R.layout.form_value_select_check, mValueView, false);
                    final CheckBoxView cb = view.findViewWithTag("checkbox");
                    mCheckboxes.add(cb);
                    final TextView tv = view.findViewById(R.id.formitem_label);
                    tv.setText(fi.component.label);

                    // add to container
                    mValueView.addView(view);

                    cb.setName(fi.component.label);

                    // A box is ticked only if its label is a token of the stored answer, and it
                    // then takes the sub item's checked flag, which is set to false and written
                    // back when it was null.
                    if (answerSubItem != null) {
                        if (answerSubItem.component.getValue() != null &&
                                isAnswered(fi.component.label,
                                        answerSubItem.component.getValue())) {
                            if (answerSubItem.component.checked == null) {
                                answerSubItem.component.checked = false;
                            }
                            cb.setChecked(answerSubItem.component.checked);
                        }
                    }

                    // The listener is attached after setChecked, so restoring the initial state
                    // saves nothing.
                    cb.setOnCheckedChangeListener(onCheckChanged);
                }
            }
        }
    }

    /**
     * Returns the id of the first value whose label equals name, or null when none does.
     */
    private UUID getValueId(final String name) {
        for (FormValue fi : mFormSubItem.values) {
            if (fi.component.label != null && fi.component.label.equals(name)) {
                return fi.getId();
            }
        }
        return null;
    }

    /**
     * Deletes every occurrence of name from the joined string, trims one leading and one trailing
     * pipe and replaces each "||" with "|". Examples: "A|B|C" minus B gives "A||C" and then "A|C";
     * "A|B" minus A gives "B"; "A" minus A gives an empty string, which saveAnswer turns into
     * removeAnswer.
     */
    private String removeValue(final String answerValues, final String name) {
        String newAnswerValues = answerValues.replace(name, "");
        if (newAnswerValues.startsWith("|")) {
            newAnswerValues = newAnswerValues.substring(1);
        }
        if (newAnswerValues.endsWith("|")) {
            newAnswerValues = newAnswerValues.substring(0, newAnswerValues.length() - 1);
        }
        final String doublePipe = "||";
        if (newAnswerValues.contains(doublePipe)) {
            newAnswerValues = newAnswerValues.replace(doublePipe, "|");
        }
        return newAnswerValues;
    }


    private final CompoundButton.OnCheckedChangeListener onCheckChanged = (btn, checked) -> {
        // Ignored while mHandleEvent is false; the box's name, its label, is both the token to add
        // or remove and the action trigger.
        if (mHandleEvent) {
            final String trigger =
                    ((CheckBoxView) btn).getName();
            final FormAction action =
                    mFormSubItem.getActionByTrigger(trigger);

            final AnswerSubItem answerSubItem = mAnswerItem.getAnswerSubItem(mFormSubItem);
            String answerValues = null;
            if (answerSubItem != null) {
                answerValues = answerSubItem.component.getValue();
            }
            // With a stored answer, ticking appends "|" plus the label unless the string already
            // contains it, saves, and runs the label's action; for example "A" plus C becomes
            // "A|C".
            if (answerValues != null) {
                if (checked) {
                    if (!answerValues.contains(trigger)) {
                        answerValues += "|" + trigger;
                        saveAnswer(answerValues);
                    } else {
                        saveAnswer(answerValues);
                    }
                    doAction(action);
                } else {
                    if (answerValues.contains(trigger)) {
                        // Unticking a label whose action is actionRedirect or actionForward asks
                        // first; OK removes the label, saves and calls undoRedirect, while Cancel
                        // re-ticks the box with mHandleEvent off.
                        if (action != null &&
                                (action.component.type.equals("actionRedirect") ||
                                        action.component.type.equals("actionForward"))) {
                            // The string is copied into a final local because answerValues is
                            // reassigned and could not be used inside the dialog callback.
                            final String oldAnswerValues = answerValues;
                            Dialogs.Confirm(getContext(),
                                    Translation.Translate(getContext(), R.string.warning),
                                    Translation.Translate(getContext(), R.string.delete_old_answers),
                                    Translation.Translate(getContext(), R.string.cancel),
                                    Translation.Translate(getContext(), R.string.ok),
                                    view -> {
                                        if (view.getId() == R.id.okButton) {
                                            final String newValues = removeValue(oldAnswerValues, trigger);
                                            saveAnswer(newValues);
                                            undoRedirect();
                                        } else {
                                            try {
                                                mHandleEvent = false;
                                                btn.setChecked(true);
                                            } finally {
                                                mHandleEvent = true;
                                            }
                                        }
                                    });
                        } else {
                            // Other unticks remove the label and save without running any action.
                            final String newValues = removeValue(answerValues, trigger);
                            saveAnswer(newValues);
                        }
                    } else {
                        // Unticking a label that is not in the string saves the string unchanged.
                        saveAnswer(answerValues);
                    }
                }
            } else {
                // Without a stored answer only a tick matters: it saves the label alone and runs
                // its action, and an untick does nothing.
                if(checked) {
                    saveAnswer(trigger);
                    doAction(action);
                }
            }
        }
    };

    private void saveAnswer(final String value) {
        if (value == null || value.isEmpty()) {
            removeAnswer();
        } else {
            // Every non-empty save also marks the sub item as checked, the flag initAnswer reads
            // back.
            final AnswerSubItem answerSubItem = addAnswerSubItem(value, null);
            answerSubItem.component.checked = true;
        }
    }

    /**
     * Matches whole "|"-separated tokens, so in "A|AB" the label A is answered and B is not; a
     * null label is never answered.
     */
    private boolean isAnswered(final String value, final String answerValues) {
        final StringTokenizer st = new StringTokenizer(answerValues, "|");
        if (value != null) {
            while (st.hasMoreTokens()) {
                if (st.nextToken().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void resetAnswer() {
        // Each setChecked that changes a box's state runs onCheckChanged, so the answer string is
        // rebuilt one box at a time.
        for (CheckBoxView cb : mCheckboxes) {
            cb.setChecked(isAnswered(cb.getName(), mOriginalValue));
        }
    }

    @Override
    public void queryAnswer(final Cursor cursor) {
        // Reads the joined string from column mValueQueryColumn of the first row and ticks the
        // boxes to match; as in resetAnswer, each change passes through onCheckChanged. A null
        // column value leaves the boxes untouched, and errors are printed.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                String answerValues = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
                if (answerValues != null) {
                    for (CheckBoxView cb : mCheckboxes) {
                        cb.setChecked(isAnswered(cb.getName(), answerValues));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
