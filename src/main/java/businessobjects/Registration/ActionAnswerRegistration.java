/*
 * Registration of one answer to an action element, synced under the "actionanswers" path. It shows
 * as a table row of description and answer, or as a wrapping description row. It supplies no SQL
 * query or statement.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import businessobjects.Exclude;
import businessobjects.MDS.Settings.Block;
import businessobjects.Utils.Views;

public class ActionAnswerRegistration extends MASRegistration {

    private static final long serialVersionUID = -8356672590697670208L;

    public String externalactionid;
    public String externalactionelementid;
    public String externalactionelementvalueid;
    public String actionelementdescription;
    public String actionanswervalue;
    public String actionanswerattachedfileexternalcode;
    public String actionlastvalue;

    @Exclude
    public String actionelementinfo;

    public static String getSyncPath() {
        return "actionanswers";
    }

    /**
     * The answer counts as missing when the value is null, empty or exactly "0"; for example "3"
     * counts, while "0" and "" do not.
     */
    public boolean isAnswered(){
        return actionanswervalue != null && !actionanswervalue.equals("0") && !actionanswervalue.isEmpty();
    }


    @Override
    public TableRow getTableRow(Context appContext, Block block) {
        TableRow row = super.getTableRow(appContext, block);
        Views.addText(appContext, row, actionelementdescription);
        Views.addText(appContext, row, actionanswervalue);
        return row;
    }

    public TableRow getDescriptionTableRow(Context appContext, Block block) {
        // Starts from the base row rather than this class's override, so no description and answer
        // cells come first. actionelementinfo is preferred, and the text wraps over up to ten
        // lines across the row width.
        TableRow row = super.getTableRow(appContext, block);
        String text = "- " + (actionelementinfo == null ? actionelementdescription : actionelementinfo);
        TextView t = Views.addText(appContext, row, text);
        t.setMaxLines(10);
        t.setSingleLine(false);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1f);
        t.setLayoutParams(lp);
        return row;
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        return null;
    }
}
