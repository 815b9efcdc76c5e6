/*
 * Holds an article group's external code and name; getInstance reads them from the
 * groupexternalcode and groupname columns that Article.bindStatement writes into the article row,
 * not from JSON.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;

import java.io.Serializable;

public class ArticleGroup implements Serializable, Comparable<ArticleGroup> {

    private static final long serialVersionUID = -8525517908755461841L;
    public String externalcode;
    public String name;

    public static ArticleGroup getInstance(Cursor cursor){
        ArticleGroup articleGroup = new ArticleGroup();
        articleGroup.externalcode = NemoDbAdapter.getFieldString(cursor, "groupexternalcode");
        articleGroup.name = NemoDbAdapter.getFieldString(cursor, "groupname");
        return articleGroup;
    }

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
     * Orders by name; a null own name returns -1, and a null other name with a non-null own name
     * makes String.compareTo throw NullPointerException.
     */
    public int compareTo(ArticleGroup o) {
        if (name != null)
            return name.compareTo(o.name);
        else
            return -1;
    }
}
