/*
 * Holds one name and value property of an installation, parsed from the InstallationProperties
 * JSON by Installation.getInstallationPropertyList and shown as a two-cell table row.
 */
package businessobjects.MAS;

import android.content.Context;
import android.widget.TableRow;

import businessobjects.Utils;

import java.io.Serializable;

public class InstallationProperty implements Comparable<Object>, Serializable {

    private final static long serialVersionUID = 5561126553884926129L;

    /**
     * Final and fixed at -1 on every instance, so the first test in compareTo always holds and it
     * returns 0.
     */
    private final int Order = -1;
    public String    Name;
    public String    Value;

    @Override
    public int compareTo(Object o) {

        InstallationProperty other = (InstallationProperty)o;

        if(Order < 0 || other.Order < 0) {
            return 0;
        }

        return Order - other.Order;

    }

    public TableRow getTableRow(Context context) {
        TableRow     row    = new TableRow(context);
        TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(layout);
        int padding = (int)Utils.Views.getDpPixels(context, 15);

        // Name cell first, then the value cell with a 15 dp left padding, like the columns of
        // Installation.getTableRow.
        Utils.Views.addText(context, row, Name);
        Utils.Views.addText(context, row, Value).setPadding(padding, 0, 0, 0);

        return row;

    }


}
