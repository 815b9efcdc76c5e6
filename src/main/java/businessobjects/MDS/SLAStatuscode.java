/*
 * An SLA status code synced from the MDS collection at path "slastatuscode" and stored in the
 * shared "codes" table. Its own getQuery and bindStatement write the code fields, the JSON and the
 * collection name. fromInternalCode looks up a stored code through the application's database
 * helper and builds an unsaved one if none is found. getCode searches the Statuscode list instead.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class SLAStatuscode extends MDSSimpleCodeType implements Serializable{
    private static final long serialVersionUID = 7952375230962504522L;

    @Exclude
    public static final String OPEN = "Open";
    @Exclude
    public static final String FINISHED = "Finished";
    @Exclude
    public static final String WAITING = "Waiting";

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    public static String getSyncPath() {
        return "slastatuscode";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<SLAStatuscode>>() {}.getType();
    }

    public static SLAStatuscode getInstance(Cursor cursor) {
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, SLAStatuscode.class);
    }

    /**
     * The insert form names the collection column explicitly, so getSyncPath() at position 6 marks
     * these rows within the shared table.
     */
    public String getQuery() {
        if (isDeleted()) {
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        }
        return "Insert or Replace into " + getTable() + " (_id, externalcode, internalcode, description, json, collection)"+ " values(?,?,?,?,?,?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stmt) {
        // _id is bound in both branches, because the delete query's single placeholder is also
        // position 1.
        stmt.bindString(1, _id.toString());
        if (!isDeleted())
        {
            stmt.bindString(2, externalcode != null ? externalcode : "");
            stmt.bindString(3, internalcode != null ? internalcode : "");
            stmt.bindString(4, description != null ? description : "");
            Gson gson = Utils.getGson(true);
            String json = gson.toJson(this);
            stmt.bindString(5, json);
            stmt.bindString(6, getSyncPath());
        }
        return stmt;
    }

    // Looks up the stored code; falls back to a new code built from the internal code
    public static SLAStatuscode fromInternalCode(String internalcode) {
        // The cursor is closed in the finally block even when the row is returned from inside the
        // try.
        Cursor cursor = null;
        try {
            // Looks up this class's collection by internal code, and uses the first row
            // found.
            cursor = NemoApplication.dbHelper.getCodeByInternalCode(getSyncPath(), internalcode);
            if (cursor != null && cursor.moveToFirst()) {
                return SLAStatuscode.getInstance(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no stored row, for example for "Open", the result has description, externalcode and
        // internalcode all set to "Open" and is not written to the database.
        SLAStatuscode code = new SLAStatuscode();
        code.description = internalcode;
        code.externalcode = internalcode;
        code.internalcode = internalcode;
        return code;
    }

    /**
     * Scans every Statuscode returned by MAS.getCodes and returns the first whose internalcode
     * equals the argument, or null. A null argument throws.
     */
    public static Statuscode getCode(String internalcode) {
        //Searching for the corresponding status in the statuscodes
        List<Statuscode> codes = MAS.getCodes(Statuscode.class, null, null);
        for (Statuscode code : codes) {
            if (internalcode.equals(code.internalcode)) {
                return code;
            }
        }
        return null;
    }

    public static String getTable() {
        return "codes";
    }
}
