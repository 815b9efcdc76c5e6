/*
 * Shows a form item's label text, which comes from its component value in one of three forms:
 * fixed text, a variable reference "&id&" resolved through the root form for the given task and
 * repeater, or a query reference "&id.column&". A query reference is split in the constructor into
 * a query id and a column name. getValueQueryId exposes that id, and queryAnswer later fills the
 * label from the named column of a cursor.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.FormItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.Task;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.util.UUID;

public class GroupTextLabel extends LinearLayout{

    protected final LayoutInflater inflater;
    private final FormItem mFormItem;
    private final TextView mValueView;
    private final FormRoot mRootForm;
    private UUID mValueQueryId;
    private String mValueQueryColumn;

    public GroupTextLabel(Context context, FormItem formItem, FormRoot rootForm, Task currentTask, int repeater) {

        super(context);

        mFormItem = formItem;
        mRootForm = rootForm;

        // Runs before inflation, since it only reads the form item and sets the query id and
        // column.
        initValueQuery();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_label, this, true);
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int)Utils.Views.getDpPixels(context, 5),0,(int)Utils.Views.getDpPixels(context,5));
        setLayoutParams(params);

        mValueView = findViewById(R.id.formitem_textlabel);

        if(formItem.component.value != null){
            String variableText = getInputTextValue(currentTask, repeater);
            // When no variable resolves, because the value is plain text, a query reference or an
            // invalid id, the component's raw value is shown.
            mValueView.setText(variableText != null?variableText : formItem.component.value.value);
        }

    }

    private String getInputTextValue(Task task, int repeater) {

        UUID variableId = getVariableId(mFormItem.component.getValue());
        if (variableId != null) {
            return GetVariableValue(variableId, task, repeater);
        }
        return null;
    }

    /**
     * Only values wrapped in "&" with no dot count as variable ids. Every "&" is removed and the
     * rest is parsed as a UUID; a malformed id is caught and gives null.
     */
    private UUID getVariableId(String dbQuery) {
        UUID variableId = null;
        try {
            if(dbQuery != null && dbQuery.startsWith("&") && dbQuery.endsWith("&"))
            {
                String formattedquery = dbQuery.replaceAll("&","");
                if(!formattedquery.contains(".")) {
                    variableId = UUID.fromString(formattedquery);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return variableId;
    }

    private String GetVariableValue(UUID variableId, Task task, int repeater) {
        return mRootForm.getVariableValue(variableId, task, repeater);
    }

    private void initValueQuery() {

        String valueQuery = mFormItem.component.getValue();
        if(valueQuery != null && valueQuery.startsWith("&") && valueQuery.endsWith("&") && valueQuery.contains("."))
        {
            // For "&id.Name&", the query id is the text between the leading "&" and the first dot,
            // and the column is the text from after that dot up to the final "&".
            String queryId = valueQuery.substring(1, valueQuery.indexOf("."));

            mValueQueryColumn = valueQuery.substring(valueQuery.indexOf(".") + 1, valueQuery.length() - 1);
            mValueQueryId = UUID.fromString(queryId);
        }
    }

    public View getValueView() {
        return mValueView;
    }

    public UUID getValueQueryId() {
        return mValueQueryId;
    }

    /**
     * Reads the configured column from the first row of the cursor. A null value keeps the current
     * text, and any failure while reading is logged and leaves the label unchanged.
     */
    public void queryAnswer(Cursor cursor) {

        if(cursor != null) {
            try {

                cursor.moveToFirst();

                String value =  NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
                if(value != null){
                    mValueView.setText(value);
                }
            } catch (Exception e) {
                LogInstrumentation.w("GroupTextLabel", "Error queryAnswer: " + e.getMessage());
            }
        }
    }
}
