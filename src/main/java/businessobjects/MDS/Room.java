/*
 * A room synced from the MDS collection at path "room" and stored in its own "room" table. The
 * table has separate columns for externalcode, name, description and parentroom next to the full
 * JSON. getInstance reads back only the JSON. compareTo orders rooms by sequencenr and then by
 * display text.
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
import java.util.Objects;

public class Room extends MDSSimpleCodeType implements Comparable<Object>, Serializable {

    private static final long serialVersionUID = -7983532707830722718L;

    public String name;
    public String parentroom;

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    public static String getSyncPath() {
        return "room";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<Room>>() {}.getType();
    }

    public static Room getInstance(Cursor cursor) {
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, Room.class);
    }

    /**
     * The delete form has one placeholder and the insert form six, matching the two branches of
     * bindStatement. Both depend on isDeleted() reading the same at both calls.
     */
    @Override
    public String getQuery() {
        if (isDeleted())
        {
            return "Delete FROM " + Room.getTable() + " WHERE _id = ? ";
        }
        else
        {
            return "Insert or Replace into " + getTable() + " (_id, json, externalcode, name, description, parentroom)"
                    + " values(?,?,?,?,?,?)";
        }
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stmt)
    {
        if (isDeleted())
        {
            stmt.bindString(1, _id.toString());
        }
        else
        {
            stmt.bindString(1, _id.toString());
            Gson gson = Utils.getGson(true);
            String json = gson.toJson(this);
            stmt.bindString(2, json);
            // Null fields are stored as "" because bindString rejects null. The JSON column still
            // keeps the real nulls.
            stmt.bindString(3, externalcode != null ? externalcode : "");
            stmt.bindString(4, name != null ? name : "");
            stmt.bindString(5, description != null ? description : "");
            stmt.bindString(6, parentroom != null ? parentroom : "");
        }
        return stmt;
    }

    public static String getTable() {
        return "room";
    }

    /**
     * Falls back to description when name is null, and the result may still be null.
     */
    public String toString() {
        if (name != null) {
            return name;
        } else {
            return description;
        }
    }

    /**
     * The argument must be a Room, or the cast throws. A room without sequencenr sorts before one
     * that has it. Two rooms without one compare by display text, ignoring case.
     */
    @Override
    public int compareTo(Object object) {
        Room comparisonresource = (Room) object;
        //check if sequencenr is set
        if (sequencenr != null && comparisonresource.sequencenr != null) {
            return sequencenr.compareTo(comparisonresource.sequencenr);
        } else if (sequencenr == null && comparisonresource.sequencenr != null) {
            //Resources without sequencenr should be placed on top.
            return -1;
        } else if (sequencenr == null && comparisonresource.sequencenr == null) {
            // A null display text counts as "", so a room with neither name nor description sorts
            // before "Kitchen".
            return Objects.toString(this.toString(), "").compareToIgnoreCase(Objects.toString(comparisonresource.toString(), ""));
        } else {
            //Resources without sequencenr should be placed on top.
            return 1;
        }
    }
}
