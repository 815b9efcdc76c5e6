/*
 * A report code synced from the MDS collection at path "reportcode". It is stored in the "codes"
 * table, which SLACode, Skillcode, Solutioncode and SLAStatuscode also use. getInstance rebuilds
 * it from the row's JSON.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Reportcode extends MDSSimpleCodeType implements Serializable{
    private static final long serialVersionUID = -4230619162287349033L;

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    public static String getSyncPath() {
        return "reportcode";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<Reportcode>>() {}.getType();
    }

    public static String getTable() {
        return "codes";
    }

    public static Reportcode getInstance(Cursor cursor) {
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, Reportcode.class);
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
}
