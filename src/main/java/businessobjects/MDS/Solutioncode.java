/*
 * A solution code synced from the MDS collection at path "solutioncode" and stored in the shared
 * "codes" table. getInstance reads the row's "json" column back through Gson. bindStatement adds
 * the JSON and path after the inherited binding.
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

public class Solutioncode extends MDSSimpleCodeType implements Serializable {
    private static final long serialVersionUID = 2319038001833183786L;

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    public static String getSyncPath() {
        return "solutioncode";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<Solutioncode>>() {}.getType();
    }

    public static Solutioncode getInstance(Cursor cursor) {
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, Solutioncode.class);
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
