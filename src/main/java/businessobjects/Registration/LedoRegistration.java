/*
 * Registers a quantity of a Resolution for a Ledo. A registration made for a Ledo gets a new id
 * and the current time; code and quantity are set afterwards. getTableRow adds a
 * quantity-with-unit cell and a stretching resolution cell, and the static getTableHeader builds a
 * header row with the same two columns and padding. compareTo sorts by resolution code, and
 * setLedo replaces the Ledo only when the new one differs.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.widget.TableRow;
import android.widget.TextView;

import businessobjects.MAS.Ledo;
import businessobjects.MAS.Resolution;
import businessobjects.MDS.Settings.Block;
import businessobjects.Time;
import businessobjects.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class LedoRegistration extends MASRegistration implements Comparable<LedoRegistration> {


    private static final long serialVersionUID = -4636397522557715418L;
    public Date timestamp;
    public BigDecimal quantity;
    public Resolution code;

    public Ledo ledo;

    /**
     * Code and quantity stay null until set by the caller.
     */
    public LedoRegistration(Ledo ledo) {
        this._id = UUID.randomUUID();
        this.ledo = ledo;
        this.timestamp = Time.now();
    }

    public LedoRegistration() {

    }

    public static String getSyncPath() {
        return "ledosolution";
    }

    @Override
    public int compareTo(LedoRegistration another) {
        // Compares by resolution code only when both are set; otherwise the two count as equal.
        return (this.code != null && another.code != null) ? this.code.compareTo(another.code) : 0;
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stm) {
        return null;
    }

    @Override
    public TableRow getTableRow(Context context, Block block) {
        TableRow tr = super.getTableRow(context, block);

        int paddingLeft = (int) Utils.Views.getDpPixels(context, 15);

        //Quantity
        Utils.Views.addText(context, tr, Utils.join(" ", this.quantity != null ? this.quantity.toString() : "", this.code.unit));

        //Resolution
        TextView resolution = Utils.Views.addText(context, tr, this.code.toString());
        resolution.setPadding(paddingLeft, 0, 0, 0);
        // Weight 1 lets the resolution column stretch, matching the header's code column.
        resolution.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));

        return tr;
    }

    public static TableRow getTableHeader(Context context, boolean padding, String col1, String col2) {

        int paddingLeft = (int) Utils.Views.getDpPixels(context, 15);
        int paddingTop = (int) Utils.Views.getDpPixels(context, 5);

        TableRow tr = new TableRow(context);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // An optional 5dp top padding separates this header from content above it.
        if (padding)
            tr.setPadding(0, paddingTop, 0, 0);
        TextView tv_quantity = Utils.Views.addText(context, tr, col1);
        TextView tv_code = Utils.Views.addText(context, tr, col2);
        tv_code.setPadding(paddingLeft, 0, 0, 0);
        tv_code.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        return tr;
    }

    public void setLedo(Ledo ledo) {
        // A null argument is ignored, so the Ledo can't be cleared here; a non-null one is taken
        // when none is set or ledoCompare reports a difference.
        if (ledo != null && (this.ledo == null || !ledo.ledoCompare(this.ledo))) {
            this.ledo = ledo;
        }
    }
}
