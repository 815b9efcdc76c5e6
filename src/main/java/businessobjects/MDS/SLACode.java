/*
 * An SLA code synced from the MDS collection at path "sla", carrying its list of deadlines. It is
 * stored in the shared "codes" table. The full JSON keeps the deadlines, and getInstance rebuilds
 * the object from that column.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.Deadline;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class SLACode extends MDSSimpleCodeType implements Serializable {
    private static final long serialVersionUID = 6593888482737721940L;

    public List<Deadline> deadlines;

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    public static String getSyncPath() {
        return "sla";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<SLACode>>() {}.getType();
    }

    public static SLACode getInstance(Cursor cursor) {
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, SLACode.class);
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stmt) {
        stmt = super.bindStatement(stmt);
        if (!isDeleted())
        {
            Gson gson = Utils.getGson(true);
            String json = gson.toJson(this);
            stmt.bindString(4, json);
            stmt.bindString(5, getSyncPath());
        }
        return stmt;
    }

    public static String getTable() {
        return "codes";
    }
}
