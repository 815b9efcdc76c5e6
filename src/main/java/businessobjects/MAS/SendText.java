/*
 * Holds one text message, taken directly or read from the "message" column of a database cursor,
 * and shows it through toString.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;

import java.io.Serializable;

public class SendText implements Serializable {
    private static final long serialVersionUID = 2390107482526240468L;
    private String text;

    public SendText(String text) {
        this.text = text;
    }
    public SendText(Cursor cursor) {
        this.text = NemoDbAdapter.getFieldString(cursor, "message");
    }
    @Override
    public String toString() {
        return text;
    }
}
