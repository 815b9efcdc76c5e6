/*
 * Completed form answer kept as JSON in the SQLite "formanswer" table and synchronised under the
 * "formanswer" path of the "MAS" collection system. The constructor sets only the inherited name,
 * and getInstance rebuilds an object from the json column of the current cursor row.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;

import businessobjects.Registration.FormsRegistrationBase;
import businessobjects.Utils;

import java.io.Serializable;

public class FormAnswer extends FormsRegistrationBase implements Serializable
{
    private static final long serialVersionUID = 7232690355665561902L;
    
    public FormAnswer(String formname)
    {
        this.name = formname;
    }
    
    public static FormAnswer getInstance(Cursor c)
    {
        return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(c, "json"), FormAnswer.class);
    }
    
    public static String getTable()
    {
        return "formanswer";
    }
    
    public static String getSyncPath()
    {
        return "formanswer";
    }
    public static Utils.UrlBuilder.collectionSystem getSyncSystem()
    {
        return new Utils.UrlBuilder.collectionSystem("MAS");
    }

}
