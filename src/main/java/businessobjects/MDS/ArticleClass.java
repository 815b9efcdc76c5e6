/*
 * Links an article to a class and writes that link into the "articleclass" table as articleid,
 * external code and the whole object as JSON. getQuery always inserts or replaces because
 * isDeleted is fixed to false. getId returns null, and setId and setDeleted ignore their input.
 * compareTo orders classes by name.
 */
package businessobjects.MDS;

import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class ArticleClass implements MAS.IMASObject, Serializable, Comparable<ArticleClass> {

    private static final long serialVersionUID = 6334868067565052969L;
    public String externalcode;
    public String name;
    public String description;

    public UUID articleid;
    public List<String> tasktypes;

    public String getExternalcode() {
        return externalcode;
    }

    public void setExternalcode(String externalcode) {
        this.externalcode = externalcode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toString(){
        return name;
    }

    /**
     * A null name on this side returns -1 whatever the other name is; a null name only on the
     * other side makes String.compareTo throw NullPointerException.
     */
    public int compareTo(ArticleClass o) {
        if (name != null)
            return name.compareTo(o.name);
        else
            return -1;
    }

    public UUID getId() {
        return null;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean deleted) {

    }

    public void setId(UUID uuid){};

    public String getQuery(){
        return "Insert or Replace into " + getTable() + " (articleid, articleclassexternal, articleclass) values(?,?,?)";
    }

    public static String getTable(){return "articleclass";}

    public SQLiteStatement bindStatement(SQLiteStatement sqLiteStatement) {
        // articleid must be set first, and externalcode must not be null because bindString
        // rejects null.
        sqLiteStatement.bindString(1, articleid.toString());
        sqLiteStatement.bindString(2, externalcode);
        Gson gson = Utils.getGson(true);
        String json = gson.toJson(this);
        sqLiteStatement.bindString(3, json);
        return sqLiteStatement;
    }
}
