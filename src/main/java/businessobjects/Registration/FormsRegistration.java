/*
 * Forms registration that is rebuilt from the "json" column of the formanswer table with Gson. It
 * also has static helpers that build table rows for a separator line and a cost total.
 * getAnswerSubItem looks up a filled-in sub-item among the main-form answers.
 */
package businessobjects.Registration;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public class FormsRegistration extends FormsRegistrationBase implements Serializable {
    private static final long serialVersionUID = -63287326090400101L;

    public FormsRegistration(String name) {
        this.name = name;
    }

    public static String getSyncPath() {
        return "forms";
    }

    public static final String MATERIALFORMNAME = "Warehouses";
    public static String getTable() {
        return "formanswer";
    }

    /**
     * Reads only the "json" column of the cursor's current row. The other columns of the table are
     * not used to rebuild the object.
     */
    public static FormsRegistration getInstance(Cursor cursor) {
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, FormsRegistration.class);
    }

    /**
     * Builds three cells: a weighted empty spacer, then two 1dp-high cells in the text colour that
     * draw a line under the two right-hand columns, matching the layout of the total row.
     */
    public static TableRow getLineRow(Context context) {
        int dp1 = (int) Utils.Views.getDpPixels(context, 1);
        TableRow row = new TableRow(context);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        Utils.Views.addText(context, row, "").setLayoutParams(new TableRow.LayoutParams(0, dp1, 1));
        TextView line = Utils.Views.addText(context, row, "");
        line.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, dp1));
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color));
        TextView line2 = Utils.Views.addText(context, row, "");
        line2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, dp1));
        line2.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color));

        return row;
    }

    /**
     * The cells are a weighted spacer, the translated label, and the amount with two decimals and
     * 15dp of left padding; for example 12.5 is shown as "12.50".
     */
    public static TableRow getTotalRow(Context context, BigDecimal amount) {
        int dp15 = (int) Utils.Views.getDpPixels(context, 15);
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        TableRow row = new TableRow(context);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        Utils.Views.addText(context, row, "").setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        Utils.Views.addText(context, row, Translation.Translate(context, R.string.total_cost_form));
        Utils.Views.addText(context, row, decimalFormat.format(amount)).setPadding(dp15, 0, 0, 0);

        return row;
    }

    /**
     * Searches only answers flagged mainform, in list order. The first answer item that yields a
     * matching sub-item wins, and null is returned if none does.
     */
    public AnswerSubItem getAnswerSubItem(FormSubItem formSubItem) {
        for (RegisteredAnswer item : answers) {
            if (item.mainform) {
                for (AnswerItem answerItem : item.items) {
                    AnswerSubItem subItem = answerItem.getAnswerSubItem(formSubItem);
                    if (subItem != null)
                        return subItem;
                }
            }
        }
        return null;
    }
}
