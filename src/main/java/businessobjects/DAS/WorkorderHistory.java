/*
 * Carries a list of HistoryWorkorder entries and an external code as a serializable
 * MASRegistration. The two static methods name where it syncs: the "task" path of the "DAS"
 * collection system.
 */
package businessobjects.DAS;

import android.database.sqlite.SQLiteStatement;

import businessobjects.Registration.MASRegistration;
import businessobjects.Utils;

import java.io.Serializable;
import java.util.List;

public class WorkorderHistory extends MASRegistration implements Serializable {


    private static final long serialVersionUID = -5820208657037257703L;

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        return null;
    }

    @Override
    public String getQuery() {
        return null;
    }

    public List<HistoryWorkorder> workorders;

    public String externalcode;

    /**
     * Same static shape as DmsDocument.getSyncPath, which returns "document" for the DMS system
     * instead.
     */
    public static String getSyncPath() {
        return "task";
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("DAS");
    }
}
