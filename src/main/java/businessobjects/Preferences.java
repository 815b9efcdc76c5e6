/*
 * Static helpers turn strings, booleans and dates into stored text through
 * NemoApplication.dbHelper and back again. A getter returns the caller's default when no value is
 * stored for the key.
 */
package businessobjects;

import com.mivalin.nemofive.NemoApplication;

import java.util.Date;

/* Stores preferences as key/value pairs in the local database.
   Every read queries the database for the key.
 */
public class Preferences {
    public final static String LOGINFORM = "loginform";
    public final static String TASKLIST_TIMESTAMP = "tasklisttimestamp";
    public final static String DRIVERNAME = "drivername";
    public final static String MILEAGE = "mileage";
    public final static String WAREHOUSE = "warehouse";
    public final static String LICENSE = "license";
    public final static String DEVICE_ID = "devID";
    public final static String DATABASE_INITIALIZED = "dbInitialized";
    public final static String PRINTER_MAC = "printer_mac";

    private final static String TRUE = "true";
    private final static String FALSE = "false";

    /**
     * Returns defaultValue as well when dbHelper has not been created yet.
     */
    public static String getString(String key, String defaultValue) {
        String value=null;
        if (NemoApplication.dbHelper!=null)
            value = NemoApplication.dbHelper.getPreference(key);
        if (value != null)
            return value;
        else
            return defaultValue;
    }

    /**
     * Only the exact text "true" counts as true; any other stored text reads as false.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = NemoApplication.dbHelper.getPreference(key);
        if (value != null)
            return value.equals("true");
        else
            return defaultValue;
    }

    /**
     * Dates are stored as milliseconds since the epoch, so "86400000" reads back as one day after
     * the epoch. Text that is not a long makes parseLong throw.
     */
    public static Date getDate(String key, Date defaultValue) {
        String value=null;
        if (NemoApplication.dbHelper != null)
            value = NemoApplication.dbHelper.getPreference(key);
        if (value != null)
            return new Date(Long.parseLong(value));
        else
            return defaultValue;
    }


    /**
     * Writes the TRUE and FALSE constants so that getBoolean's comparison matches.
     */
    public static void setBoolean(String key, boolean value) {
        NemoApplication.dbHelper.setPreference(key, value ? TRUE : FALSE);
    }

    public static void setString(String key, String value) {
        NemoApplication.dbHelper.setPreference(key, value);
    }

    public static void setDate(String key, Date date) {
        NemoApplication.dbHelper.setPreference(key, Long.toString(date.getTime()));
    }

    public static void removePreference(String key) {
        NemoApplication.dbHelper.removePreference(key);
    }
}
