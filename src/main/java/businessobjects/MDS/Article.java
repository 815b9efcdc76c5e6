/*
 * Holds an article and maps it onto one row of the "article" table. getInstance rebuilds the whole
 * object from the json column. getQuery with bindStatement either deletes the row by _id or writes
 * the JSON plus flat copies of price, group and usage values into their own columns. The
 * deprecated group field still feeds those group columns and toString.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.DAS.Supplier;
import businessobjects.MAS.FreeContent;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.List;

public class Article extends MDSSimpleCodeType implements Serializable {

    private static final long serialVersionUID = 7501738511158277589L;
    public String barcode;
    public BigDecimal price;
    public String comments;
    /**
     * Kept only inside the JSON column; bindStatement writes no separate column for it.
     */
    private ArticlePackaging packaging;
    @Deprecated
    private ArticleGroup group;
    /**
     * Source of the usagetype, usageunit and usageamount columns.
     */
    private ArticlePackaging usage;
    public FreeContent freecontent;

    public List<ArticleClass> classes;
    public List<Supplier> suppliers;

    /**
     * Sets only these four fields beyond what the superclass constructor does.
     */
    public Article(String externalcode, String description, String barcode, BigDecimal price) {
        super();
        this.externalcode = externalcode;
        this.description = description;
        this.barcode = barcode;
        this.price = price;
    }

    public Article(){
        super();
    }

    public static Article getInstance(Cursor cursor){
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, Article.class);
    }

    @Override
    public String getQuery(){
        if (isDeleted()){
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        } else
            return "Insert or Replace into " + getTable() + " (_id, json, externalcode, description, barcode, price, groupname, groupexternalcode, comments, usagetype, usageunit, usageamount) values(?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement sqLiteStatement) {
        // A deleted article binds only _id, matching the single placeholder of the DELETE query.
        if (isDeleted()){
            sqLiteStatement.bindString(1, _id.toString());
            return sqLiteStatement;
        }
        sqLiteStatement.bindString(1, _id.toString());

        //Create JSON for column json
        Gson gson = Utils.getGson(true);
        String json = gson.toJson(this);
        sqLiteStatement.bindString(2, json);

        // Columns 3 to 12 follow the order in getQuery; null text becomes "" because bindString
        // rejects null, and a null price or usage amount is stored as 0.
        sqLiteStatement.bindString(3, (externalcode != null ? externalcode : ""));
        sqLiteStatement.bindString(4, (description != null ? description : ""));
        sqLiteStatement.bindString(5, (barcode != null ? barcode : ""));
        sqLiteStatement.bindDouble(6, ((price != null) ? price.doubleValue() : 0));
        // Reads the group field directly, so a missing group gives empty group columns.
        sqLiteStatement.bindString(7, (group != null && group.getName() != null ? group.getName() : ""));
        sqLiteStatement.bindString(8, (group != null && group.getExternalcode() != null ? group.getExternalcode() : ""));
        sqLiteStatement.bindString(9, (comments != null ? comments : ""));
        // Without a usage, its three columns get "", "" and 0.
        if (usage != null) {
            sqLiteStatement.bindString(10, (usage.getType() != null ? usage.getType() : ""));
            sqLiteStatement.bindString(11, (usage.getUnit() != null ? usage.getUnit() : ""));
            sqLiteStatement.bindDouble(12, ((usage.getAmount() != null) ? usage.getAmount().doubleValue() : 0));
        } else {
            sqLiteStatement.bindString(10, "");
            sqLiteStatement.bindString(11, "");
            sqLiteStatement.bindDouble(12, 0);
        }
        return sqLiteStatement;
    }

    public String toString(){
        // With a group, the group text and the description are joined on separate lines; otherwise
        // only the description is returned.
        if (group != null)
            return Utils.join("\n", group.toString(), description);
        else
            return description;
    }

    public static String getTable(){return "article";}
    public static String getSyncPath(){return "article";}
    public static Type getTypeForList(){
        return new TypeToken<List<Article>>(){}.getType();
    }

    public ArticlePackaging getPackaging() {
        return packaging;
    }

    public void setPackaging(ArticlePackaging packaging) {
        this.packaging = packaging;
    }

    /**
     * Never returns null: a missing group yields a fresh empty ArticleGroup, which is not stored
     * back into the field.
     */
    public ArticleGroup getGroup() {
        if (group != null)
            return group;
        else
            return new ArticleGroup();
    }

    public void setGroup(ArticleGroup group) {
        this.group = group;
    }

    public ArticlePackaging getUsage() {
        return usage;
    }

    public void setUsage(ArticlePackaging usage) {
        this.usage = usage;
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem(){
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }
}
