/*
 * Provides the shared base for form input rows: a horizontal LinearLayout with 5dp top and bottom
 * margins that ties one FormSubItem to the FormRoot and to an answer record. Subclasses set
 * mAnswerItem, mTask and mRepeater, then call getAnswerSubItem, which returns the stored answer or
 * seeds one from the component's default value. That default can be a variable reference written
 * as &uuid&, a value query written as $queryId.column$, or literal text. Answer writes go through
 * addAnswerSubItem, which stores the value, clears the label error, updates the linked form
 * variable and fires the item's execute actions through the OnItemActionListener.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormAction;
import businessobjects.MAS.FormQuery;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.FormVariable;
import businessobjects.MAS.Task;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.util.List;
import java.util.UUID;

public class InputBase extends LinearLayout {
    protected final FormSubItem mFormSubItem;
    protected final FormRoot mRootForm;
    protected final OnItemActionListener mActionListener;
    /**
     * Set by each subclass's initAnswer before getAnswerSubItem runs; getAnswerSubItem reads
     * mAnswerItem directly, and the variable and query lookups use mTask and mRepeater.
     */
    protected int mRepeater;
    protected Task mTask;
    protected AnswerItem mAnswerItem;
    /**
     * Starts empty; subclasses store the first loaded value here so resetAnswer can restore it.
     */
    protected String mOriginalValue = "";
    /**
     * Both stay null unless the component value has the $queryId.column$ form parsed by
     * initValueQuery.
     */
    protected String mValueQueryColumn;
    protected UUID mValueQueryId;

    public UUID getValueQueryId() {
        return mValueQueryId;
    }

    public Object getDataQueryId() {
        return mFormSubItem.query_id;
    }

    public InputBase(Context context, FormSubItem formSubItem, FormRoot rootForm, OnItemActionListener actionListener) {
        super(context);
        setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(0, (int) Utils.Views.getDpPixels(context, 5), 0, (int) Utils.Views.getDpPixels(context, 5));
        setLayoutParams(lparams); //causes layout update
        mFormSubItem = formSubItem;
        mRootForm = rootForm;
        mActionListener = actionListener;
        // Runs after mFormSubItem is assigned because it reads mFormSubItem.component.
        initValueQuery();
    }

    /**
     * Splits a value such as "$<id>.total$" at its first dot: the id is the text between the
     * leading $ and that dot, and the column is "total", taken after the dot and before the
     * trailing $. UUID.fromString throws IllegalArgumentException when the id part is not a UUID,
     * and that exception propagates out of the constructor.
     */
    private void initValueQuery() {
        String value = mFormSubItem.component.getValue();
        if (value != null && value.startsWith("$") && value.endsWith("$") && value.contains(".")) {
            // query to select a single value
            // format $queryId.queryColumn$
            String queryId = value.substring(1, value.indexOf("."));
            mValueQueryColumn = value.substring(value.indexOf(".") + 1, value.length() - 1);
            mValueQueryId = UUID.fromString(queryId);
        }
    }

    /**
     * Returns a UUID only for values wrapped in & on both ends, after removing every & character.
     * A parse failure, including a lone "&" that leaves an empty string, is logged and yields
     * null.
     */
    protected UUID getVariableId(String value) {
        if (value == null) return null;
        if (value.startsWith("&") && value.endsWith("&")) {
            try {
                return UUID.fromString(value.replaceAll("&", ""));
            } catch (Exception ex) {
                LogInstrumentation.w("getVariableId", ex.getMessage() != null ? ex.getMessage() : " unknown error");
            }
        }
        return null;
    }

    /**
     * Both lookups are delegated to the root form, scoped by task and repeater.
     */
    protected String GetVariableValue(UUID variableId, Task task, int repeater) {
        return mRootForm.getVariableValue(variableId, task, repeater);
    }

    protected List<String> GetVariableValues(UUID variableId, Task task, int repeater) {
        return mRootForm.getVariableValues(variableId, task, repeater);
    }

    protected FormQuery getFormQuery(UUID queryId) {
        return mRootForm.getFormQuery(queryId);
    }

    /**
     * Uses the stored mTask and mRepeater, so results are only meaningful after initAnswer has set
     * them.
     */
    protected Cursor getQueryData(FormQuery formQuery) {
        return mRootForm.getQueryData(formQuery, mTask, mRepeater);
    }

    protected AnswerSubItem getAnswerSubItem() {
        //check if existing case load data to view
        AnswerSubItem answerItem = mAnswerItem.getAnswerSubItem(mFormSubItem);
        String variableValue = null;
        // With no stored answer, the default is resolved in this order: variable reference, then
        // literal text, then the value query.
        if (answerItem == null) {
            // initialize default value from component value
            if (mFormSubItem.component != null && mFormSubItem.component.getValue() != null) {
                final UUID variableId = getVariableId(mFormSubItem.component.getValue());
                String value = null;
                if (variableId != null) {
                    value = GetVariableValue(variableId, mTask, mRepeater);
                } else if (!mFormSubItem.component.getValue().startsWith("$") && !mFormSubItem.component.getValue().endsWith("$")) {
                    value = mFormSubItem.component.getValue();
                } else {
                    // Reads only the first row of the value query. The finally block closes the
                    // cursor even when reading the column throws.
                    if (mValueQueryId != null) {
                        FormQuery formQuery = mRootForm.getFormQuery(mValueQueryId);
                        Cursor cursor = null;
                        if (formQuery != null) {
                            cursor = mRootForm.getQueryData(formQuery, mTask, mRepeater);
                        }
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                value = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
                //default value should be null for queryCombo and querySearch
                boolean isQueryTypes = mFormSubItem.component.type.equals("queryCombo") ||
                        mFormSubItem.component.type.equals("querySearch");
                // variableValue, when set, overrides the answer value that gets copied into the
                // linked form variable.
                if (!isQueryTypes && mFormSubItem.variable != null) {
                    variableValue = mFormSubItem.variable.value;
                }
                // addAnswerSubItem creates nothing for a null or empty value, so answerItem can
                // still be null here.
                answerItem = addAnswerSubItem(value, variableValue);

            }
            return answerItem;
        } else {

            //default value should be null for queryCombo and querySearch
            boolean isQueryTypes = mFormSubItem.component.type.equals("queryCombo") ||
                    mFormSubItem.component.type.equals("querySearch");
            if (!isQueryTypes && mFormSubItem.variable != null) {
                variableValue = mFormSubItem.variable.value;
            }
            // An existing answer only re-syncs the linked variable with its stored value. No
            // execute actions fire on this path.
            setVariableAnswerValue(answerItem.component.getValue(), variableValue);
        }
        return answerItem;
    }

    /**
     * A null or empty value returns the current sub-item unchanged, so clearing an answer has to
     * go through removeAnswer instead.
     */
    protected AnswerSubItem addAnswerSubItem(String value, String variableValue) {
        AnswerSubItem answerItem = mAnswerItem.getAnswerSubItem(mFormSubItem);
        if (value == null || value.isEmpty()) return answerItem;

        if (answerItem == null) {
            answerItem = new AnswerSubItem(mFormSubItem);
            answerItem.component.setValue(value, mFormSubItem.component.getDataType(value));
            mAnswerItem.items.add(answerItem);
        } else {
            answerItem.component.setValue(value, mFormSubItem.component.getDataType(value));
        }
        // clear label error if value change or delete
        View v = getLabelView();
        if (v != null) {
            ((TextView) v).setError(null);
        }
        setVariableAnswerValue(value, variableValue);

        // Actions run after the variable update, so listeners already see the new variable value.
        for (FormAction mAction : mFormSubItem.getExecuteActions()) {
            doAction(mAction);
        }

        return answerItem;
    }

    /**
     * Variables of type "task" are never overwritten. Otherwise variableValue takes precedence,
     * for example value "12" with variableValue null stores "12", and value "12" with
     * variableValue "A" stores "A".
     */
    protected void setVariableAnswerValue(String value, String variableValue) {
        // Change dependent FormVariable value if is set
        if (mFormSubItem.variable != null && mFormSubItem.variable._id != null) {
            FormVariable foundVariable = mRootForm.getFormVariable(mFormSubItem.variable._id);
            if (foundVariable != null) {
                if (foundVariable.type == null || !foundVariable.type.equals("task")) {
                    foundVariable.value = variableValue != null ? variableValue : value;
                }
            }
        }
    }

    /**
     * Passing null, null sets the linked variable's value to null.
     */
    protected void removeAnswer() {
        // remove previous answer
        mAnswerItem.removeAnswerSubItem(mFormSubItem);
        //remove value from variables
        setVariableAnswerValue(null, null);
    }

    /**
     * Returns null when the subclass layout has no formitem_label view.
     */
    public View getLabelView() {
        return this.findViewById(R.id.formitem_label);
    }

    protected void doAction(FormAction action) {
        mActionListener.OnAction(mFormSubItem, action, null);
    }

    protected void undoRedirect() {
        mActionListener.OnUndoRedirect(mFormSubItem, null);
    }

    /**
     * Returns null when the item has no query_id or the root form has no query with that id; the
     * caller owns any returned cursor.
     */
    protected Cursor executeQuery() {
        if (mFormSubItem.query_id != null) {
            FormQuery formQuery = getFormQuery(mFormSubItem.query_id);
            if (formQuery != null) {
                return getQueryData(formQuery);
            }
        }
        return null;
    }

    public interface OnItemActionListener {
        void OnAction(final FormSubItem formSubItem, final FormAction formAction, final UUID componentId);

        void OnUndoRedirect(final FormSubItem formSubItem, final UUID componentId);

        void OnBarcodeScan(AnswerItem answerItem, FormSubItem formSubItem);
    }

    /**
     * No-op hooks that subclasses override; the subclasses shown override queryAnswer and
     * resetAnswer.
     */
    public void addValues(Cursor cursor) {
    }

    public void queryAnswer(Cursor cursor) {
    }

    public void resetAnswer() {
    }
}
