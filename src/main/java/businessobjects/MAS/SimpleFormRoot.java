/*
 * Gives a lightweight, read-only view of a form: its id, its name and the task type codes it
 * applies to. It is created from a FormRoot or parsed from a cursor's "json" column. getQuery and
 * bindStatement return null and isDeleted is always false, so the object offers no statement for
 * writing itself back.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class SimpleFormRoot implements MAS.IMASObject, Comparable<SimpleFormRoot>, Serializable {
    private static final long serialVersionUID = -8132584667709131034L;
    private UUID _id;
    private final String name;
    public List<String> tasktypes;

    /**
     * Copies only id and name; tasktypes stays null, so hasTaskType returns false for any form
     * built this way.
     */
    public SimpleFormRoot(FormRoot form){
        _id = form.getId();
        name = form.getName();
    }

    public String getName() {
        return name;
    }

    public static SimpleFormRoot getInstance(Cursor cCur) {
        return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cCur, "json"), SimpleFormRoot.class);
    }

    @Override
    public UUID getId() {
        return _id;
    }

    @Override
    public void setId(UUID id) {
        _id = id;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement insertStmt) {
        return null;
    }

    @Override
    public String getQuery() {
        return null;
    }

    public static String getTable() {
        return "form";
    }

    public static String getSyncPath() {
        return "form";
    }

    /**
     * Orders forms by name, ignoring case.
     */
    @Override
    public int compareTo(SimpleFormRoot simpleFormRoot) {
        return name.compareToIgnoreCase(simpleFormRoot.name);
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        // Read only
    }

    /**
     * Matches codes case-insensitively, e.g. "REPAIR" finds "repair"; a null list gives false.
     */
    public boolean hasTaskType(String tasktype) {
        if (tasktypes != null){
            for (String code : tasktypes){
                if (code.equalsIgnoreCase(tasktype))
                    return true;
            }
        }
        return false;
    }

}
