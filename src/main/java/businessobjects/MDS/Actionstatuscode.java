/*
 * Holds one action status code and moves it between the local database and memory. getInstance
 * rebuilds the object from the cursor's json column. getQuery and bindStatement form a matching
 * pair that either deletes the row by _id or inserts or replaces it with its codes, description,
 * full JSON and collection name. getColor picks a theme colour by internal code, and the static
 * helpers give the sync path, the system "MDS" and the Gson list type.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.TypedValue;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class Actionstatuscode extends MDSSimpleCodeType implements Serializable {

    private static final long serialVersionUID = -3522928588457436461L;

    public static Actionstatuscode getInstance(Cursor cursor){
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, Actionstatuscode.class);
    }

    @Override
    public String getQuery(){
        if (isDeleted()){
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        } else
            return "Insert or Replace into " + getTable() + " (_id, externalcode, internalcode, description, json, collection) values(?,?,?,?,?,?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement sqLiteStatement) {
        // Placeholder 1 is _id in both forms of getQuery; a deleted code binds nothing else
        // because the DELETE has only that one placeholder.
        sqLiteStatement.bindString(1, _id.toString());
        if (!isDeleted()){
            // bindString rejects null, so missing text fields are stored as empty strings.
            sqLiteStatement.bindString(2, (externalcode != null) ? externalcode : "");
            sqLiteStatement.bindString(3, (internalcode != null) ? internalcode : "");
            sqLiteStatement.bindString(4, (description != null) ? description : "");
            Gson gson = Utils.getGson(true);
            String json = gson.toJson(this);
            sqLiteStatement.bindString(5, json);
            // The collection column records the sync path, "actionstatuscode", for this row.
            sqLiteStatement.bindString(6, getSyncPath());
        }
        return sqLiteStatement;
    }

    public static String getSyncPath(){return "actionstatuscode";}
    public static Type getTypeForList(){
        return new TypeToken<List<Actionstatuscode>>(){}.getType();
    }

    public int getColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // A null internalcode makes this switch throw NullPointerException, and any unlisted code
        // gets the New colour. resolveAttribute runs with resolveRefs false, so typedValue.data is
        // the value stored directly on the attribute.
        switch (internalcode) {
            case "New":
            default:
                context.getTheme().resolveAttribute(R.attr.status_new_color, typedValue, false);
                break;
            case "Finished":
                context.getTheme().resolveAttribute(R.attr.status_finished_color, typedValue, false);
                break;
            case "Started":
                context.getTheme().resolveAttribute(R.attr.status_started_color, typedValue, false);
                break;
            case "Unfinished":
                context.getTheme().resolveAttribute(R.attr.status_unfinished_color, typedValue, false);
                break;
        }
        return typedValue.data;
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }
}
