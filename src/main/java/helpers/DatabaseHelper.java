/*
 * Owns the app's SQLite database file NEMO5. It holds the CREATE statement for each table, builds
 * the tables on a fresh install and migrates older files step by step when the stored schema
 * version differs from DATABASE_VERSION. Callers get the shared helper from getInstance and then
 * call open. Its getWritableDatabase call is what makes the Android framework run onCreate,
 * onUpgrade or onDowngrade before it hands back the connection. Files at version 111 or later are
 * migrated table by table and have their sync rows cleared, while older files are wiped by
 * cleanDatabase and rebuilt through onCreate.
 */
package helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import businessobjects.PhilTable;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Being a SQLiteOpenHelper subclass, the framework compares DATABASE_VERSION with the version
 * stored in the file and calls the matching lifecycle method the first time a connection is
 * requested.
 */
@SuppressWarnings("unused")
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The shared helper, set by the first getInstance call that passes a non-null Context. open
	 * reads this field rather than this, so open returns null until getInstance has succeeded,
	 * even when called on a separately constructed helper.
	 */
	private static DatabaseHelper mInstance = null;

	/**
	 * Log tag for the info messages written by open, onCreate and onUpgrade.
	 */
	private static final String TAG = "DatabaseHelper";

	/**
	 * Passes a null CursorFactory, so default cursors are used. Constructing the helper does not
	 * open or create the file; that waits for the first getWritableDatabase call. Because the
	 * constructor is public, helpers other than the shared one can also exist.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the shared helper lazily under the class lock, so two threads racing on the first
	 * call still end up with one instance. Once the helper exists, the Context argument is
	 * ignored. Example: getInstance(null) before any other call returns null; getInstance(ctx)
	 * then creates the helper; a later getInstance(null) returns that same helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context ctx) {

		if (mInstance == null) {
			if (ctx != null) {
				mInstance = new DatabaseHelper(ctx);
			}
		}
		return mInstance;
	}

	/**
	 * Returns the shared writable connection, or null on failure, so every caller must check for
	 * null. Any exception is caught here and reported to New Relic as a handled exception. That
	 * includes the NullPointerException raised when getInstance has never produced a helper.
	 */
	public SQLiteDatabase open() {
		try {
			com.newrelic.agent.android.instrumentation.LogInstrumentation.i(TAG, "Open db");
			// getWritableDatabase opens or creates the file. When the file is new or its stored
			// version differs, it first runs onCreate, onUpgrade or onDowngrade. An exception
			// thrown during a migration therefore lands in the catch below and makes open return
			// null.
			return mInstance.getWritableDatabase();
		} catch (Exception e) {
			// Some exceptions carry no message, so logging is skipped for them, but the New Relic
			// report below still happens.
			if(e.getMessage() != null) {
				LogInstrumentation.e("NemoDbAdapter open", e.getMessage());
			}
			NewRelic.recordHandledException(e);
			return null;
		}
	}

	/**
	 * Schema version written into the file after a successful create or migration. onUpgrade
	 * compares its thresholds with the old stored value. For example, the filehash step guarded by
	 * oldVersion <= 125 runs for a file at 125 but not for one already at 126.
	 */
	public static final int DATABASE_VERSION = 126;
	/**
	 * File name handed to SQLiteOpenHelper. Changing it points the app at a new, empty database
	 * instead of migrating the existing one.
	 */
	public static final String DATABASE_NAME = "NEMO5";

	/**
	 * Column types are SQLite affinity hints. NVARCHAR lengths are not enforced, LONG and BIT(1)
	 * get NUMERIC affinity, and DOUBLE gets REAL. The same column list is repeated in onUpgrade's
	 * rebuild for files at 116 or below, so fresh and upgraded files end up with identical task
	 * columns, including userallocation.
	 */
	private static final String TASK_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS task ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, _dirty BIT(1), _new BIT(1), "
			+ "workorderid NVARCHAR(64), "
			+ "taskid NVARCHAR(64), "
			+ "companyid NVARCHAR(128), "
			+ "state NVARCHAR(64), "
			+ "taskclass NVARCHAR(128),"
			+ "tasktype NVARCHAR(128),"
			+ "changedappointment TEXT,"
			+ "statetimestamp LONG , "
			+ "statenewtimestamp LONG , "
			+ "latitude DOUBLE,"
			+ "longitude DOUBLE,"
			+ "projectnumber NVARCHAR(128),"
			+ "projectpart NVARCHAR(128),"
			+ "allocations TEXT , "
			+ "unapproved LONG , "
			+ "description1 TEXT,"
			+ "description2 TEXT,"
			+ "comments TEXT,"
			+ "externalworkorderid NVARCHAR(64), "
			+ "externaltaskid NVARCHAR(64), "
			+ "name NVARCHAR(128), "
			+ "street NVARCHAR(128), "
			+ "number NVARCHAR(128), "
			+ "addition NVARCHAR(28), "
			+ "city NVARCHAR(128), "
			+ "zipcode NVARCHAR(128), "
			+ "bundlecode NVARCHAR(64), "
			+ "priority NVARCHAR(10), "
			+ "object BLOB, "
			+ "userallocation LONG );";

	/**
	 * historyactivity below repeats this column set without _dirty, startmileage and stopmileage.
	 * Rows moved between the two tables must leave out those three columns.
	 */
	private static final String ACTIVITY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS activity ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "_dirty BIT(1), "
			+ "starttimestamp LONG, "
			+ "stoptimestamp LONG , "
			+ "startmileage INTEGER , "
			+ "stopmileage INTEGER , "
			+ "codeinternalcode NVARCHAR(64) , "
			+ "codeexternalcode NVARCHAR(64) , "
			+ "codedescription NVARCHAR(128) , "
			+ "codeisbillable BIT(1) , "
			+ "codeiswork BIT(1) , "
			+ "indirecthourexternalcode NVARCHAR(64) , "
			+ "indirecthourdescription NVARCHAR(128), "
			+ "workorderid NVARCHAR(64), "
			+ "taskid NVARCHAR(64), "
			+ "location NVARCHAR(100)"
			+ ");";

	/**
	 * PRIMARY KEY UNIQUE on _id declares the same constraint twice. Like every other table keyed
	 * on _id here, a second plain INSERT with an existing _id fails unless the insert names a
	 * conflict clause such as REPLACE.
	 */
	private static final String ARTICLE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "article ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "json TEXT, "
			+ "externalcode NVARCHAR(64), "
			+ "description NVARCHAR(128), "
			+ "barcode NVARCHAR(64), "
			+ "groupname NVARCHAR(128), "
			+ "groupexternalcode NVARCHAR(64), "
			+ "usagetype NVARCHAR(10), "
			+ "usageunit NVARCHAR(10), "
			+ "usageamount DOUBLE, comments TEXT, price DOUBLE"
			+ " ); ";
	/**
	 * The table-level UNIQUE(internalcode, collection) ON CONFLICT REPLACE makes even a plain
	 * INSERT delete a clashing row first. Example: a second row with internalcode A in collection
	 * X replaces the first one, while A in collection Y sits beside it.
	 */
	private static final String CODES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "codes ("
			+ "_id NVARCHAR(64) PRIMARY KEY, "
			+ "json TEXT, "
			+ "internalcode NVARCHAR(64), "
			+ "externalcode NVARCHAR(64), "
			+ "description NVARCHAR(128), "
			+ "collection NVARCHAR(64), "
			+ " UNIQUE( internalcode, collection) ON CONFLICT REPLACE" + ");";

	/**
	 * One row per synced table, keyed by the lower-case table name. Whenever onUpgrade drops and
	 * recreates a table, it deletes that table's row here, so the new empty table has no stored
	 * lastsyncdate or LMM value.
	 */
	private static final String SYNC_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "sync (" + "synctable NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "LMM NVARCHAR(64) , " + "lastsyncdate LONG " + ");";

	/**
	 * number is LONG here but NVARCHAR(128) in task. In this table a house number therefore gets
	 * NUMERIC affinity: '12' is stored as the integer 12, while '12a' stays text.
	 */
	private static final String CUSTOMER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "customer ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "json TEXT, "
			+ "name NVARCHAR(100), "
			+ "addressname NVARCHAR(100), "
			+ "street NVARCHAR(100), "
			+ "city NVARCHAR(100), "
			+ "number LONG, "
			+ "zipcode NVARCHAR(15), "
			+ "addition NVARCHAR(20), "
			+ "debtornr NVARCHAR(64), "
			+ "externalcode NVARCHAR(64) " + ");";

	/**
	 * _id is not the key here. Rows are keyed by (externalcode, taskid, settingname), so one
	 * externalcode can appear once per task and setting. filehash is also added by the ALTER step
	 * for files at 125 or below, and both declare it as TEXT.
	 */
	private static final String DOCUMENTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "documents (" 
					+ "_id NVARCHAR(64) , " 
					+ "_dirty BIT(1), "
					+ "_deleted BIT(1), "
					+ "externalcode NVARCHAR(64), "
					+ "description NVARCHAR(128), "
					+ "contenttype NVARCHAR(64), "
					+ "name NVARCHAR(64), "
					+ "location NVARCHAR(512),"
					+ "gps NVARCHAR(100), "
					+ "taskid NVARCHAR(64), "
					+ "settingname NVARCHAR(128), "
					+ "filehash TEXT, "
					+ "syncerrors LONG, " 
					+ "PRIMARY KEY (externalcode, taskid, settingname));";

	/**
	 * Of all the upgrade steps, the one for files at 115 or below only clears this table's sync
	 * row; the rows themselves are kept.
	 */
	private static final String SETTINGS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "settings (" 
					+ "_id NVARCHAR(64) PRIMARY KEY, " 
					+ "_dirty BIT(1), " 
					+ "json TEXT " 
					+ ");";

	/**
	 * This is the only CREATE statement in the class without IF NOT EXISTS, so it throws if a
	 * message table is already present. That cannot happen on the two paths that reach it: a fresh
	 * file, and a rebuild right after cleanDatabase has dropped message.
	 */
	private static final String MESSAGE_TABLE_CREATE = "CREATE TABLE message ("
			+ "_id NVARCHAR(64) PRIMARY KEY, " + "datetime LONG, "
			+ "read BIT(1), " + "_dirty BIT(1), " + "_deleted BIT(1),"
			+ "outbound BIT(1), " + "userid NVARCHAR(64), " + "message TEXT " + ");";

	/**
	 * Keyed by username, with no _id column, so there is at most one row per username.
	 */
	private static final String USER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "user ("
			+ "username NVARCHAR(64) PRIMARY KEY, "
			+ "firstname NVARCHAR(64), "
			+ "lastname NVARCHAR(64), "
			+ "language NVARCHAR(64), "
			+ "active BIT(1) " + ");";

	/**
	 * The table is named orders because ORDER is a reserved SQL keyword and would need quoting as
	 * a table name.
	 */
	private static final String ORDER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "orders ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "_dirty BIT(1), "
			+ "json TEXT, "
			+ "customerid NVARCHAR(64) , "
			+ "taskid NVARCHAR(64) " + ");";

	/**
	 * toexpend is a REAL-affinity amount stored beside the task and work order ids of the row; the
	 * rest of the row lives in json.
	 */
	private static final String MATERIAL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "material ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "toexpend DOUBLE, "
			+ "taskid NVARCHAR(64), "
			+ "workorderid NVARCHAR(64), "
			+ "json TEXT " + ");";
	private static final String WAREHOUSE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "warehouse ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "json TEXT, "
			+ "name NVARCHAR(100), "
			+ "externalcode NVARCHAR(64) " + ");";

	private static final String OWNWAREHOUSE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "ownwarehouse ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "json TEXT "
			+ ");";

	/**
	 * The constant's name differs from the table it creates, logisticstransaction; that table name
	 * is the one cleanDatabase drops.
	 */
	private static final String TRANSACTION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "logisticstransaction ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "_dirty BIT(1), " 
				+ "json TEXT " 
				+ ");";

	private static final String TRANSLATION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "translation (" 
					+ "_id NVARCHAR(64) PRIMARY KEY, " 
					+ "language NVARCHAR(64), "
					+ "json TEXT " 
					+ ");";

	/**
	 * Keyed by the triple (warehouse, warehouselocation, article), with no _id column. The upgrade
	 * step for files at 118 or below recreates the table from the same statement text, so the two
	 * must stay identical.
	 */
	private static final String INVENTORY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "inventory ("
			+ "json TEXT, "
			+ "amount DOUBLE, "
			+ "warehouse NVARCHAR(64), "
			+ "warehouselocation NVARCHAR(64), "
			+ "article NVARCHAR(64), "
			+ "pendingorder TEXT, PRIMARY KEY (warehouse, warehouselocation, article) " + ");";

	private static final String FORM_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "form (" 
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
				+ "name NVARCHAR(100), "
				+ "formtype NVARCHAR(200),"
			+ "json TEXT " 
			+ ");";

	/**
	 * Holds only a name column, which is also its key. cleanDatabase calls
	 * PhilTable.deleteOldTables before it drops this table.
	 */
	private static final String PHIL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "philtable ("
			+ "name NVARCHAR(100) PRIMARY KEY UNIQUE "
			+ ");";

	private static final String RESOURCE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "resource ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "json TEXT, "
				+ "externalresourceid NVARCHAR(254), "
				+ "loginname NVARCHAR(254) " + ");";

	private static final String HISTORYACTIVITY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "historyactivity ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "starttimestamp LONG, "
			+ "stoptimestamp LONG , "
			+ "codeinternalcode NVARCHAR(64) , "
			+ "codeexternalcode NVARCHAR(64) , "
			+ "codedescription NVARCHAR(128) , "
			+ "codeisbillable BIT(1) , "
			+ "codeiswork BIT(1) , "
			+ "indirecthourexternalcode NVARCHAR(64) , "
			+ "indirecthourdescription NVARCHAR(128), "
			+ "workorderid NVARCHAR(64), "
			+ "taskid NVARCHAR(64), "
			+ "location NVARCHAR(100) "
			+ ");";

	/**
	 * Keyed by taskid itself rather than _id, so there is at most one temporary status row per
	 * task.
	 */
	private static final String TASKTEMPSTATUS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "tasktempstatus ("
			+ "taskid NVARCHAR(64)  PRIMARY KEY UNIQUE, "
			+ "deferredsignature BIT(1), "
			+ "bundlecode NVARCHAR(64), "
			+ "json TEXT " + ");";

	/**
	 * Name and setting pairs keyed by name, so there is at most one setting per name.
	 */
	private static final String PREFERENCES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "preferences (" 
					+ "name NVARCHAR(64)  PRIMARY KEY UNIQUE, " 
					+ "setting NVARCHAR(128) " 
					+ ");";

	/**
	 * object is a BLOB next to plain text ids for the order, warehouse and article, so those ids
	 * can be read without decoding the blob.
	 */
	private static final String NOTDELIVERED_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "notdelivered ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "_dirty BIT(1), "
			+ "object BLOB, "
			+ "orderid NVARCHAR(64) , "
			+ "warehouse NVARCHAR(64) , " 
			+ "article NVARCHAR(64) " 
			+ ");";

	/**
	 * Only in this table is json declared BLOB. That gives it BLOB affinity, so values are kept
	 * exactly as inserted, while object has TEXT affinity. The upgrade step for files at 111 to
	 * 113 recreates the table from this same column list.
	 */
	private static final String NOTE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "note ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "_dirty BIT(1), "
			+ "category NVARCHAR(250),"
			+ "object NVARCHAR(1024),"
			+ "json BLOB " 
			+ ");";

	private static final String COORDINATES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "coordinates ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "_dirty BIT(1), "
			+ "json TEXT " 
			+ ");";

	private static final String FORMANSWER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "formanswer ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "_dirty BIT(1), "
			+ "formname NVARCHAR(100),"
			+ "formtype NVARCHAR(200),"
			+ "json TEXT " 
			+ ");";

	private static final String HISTORYTASK_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "historytask (" 
					+ "_id NVARCHAR(64)  PRIMARY KEY UNIQUE, "
					+ "workorderid NVARCHAR(64), " 
					+ "taskid NVARCHAR(64), " 
					+ "statetimestamp LONG , " 
					+ "project NVARCHAR(128), "
					+ "customer  NVARCHAR(128), " 
					+ "address  NVARCHAR(512), "
					+ "installation  NVARCHAR(128), " 
					+ "object BLOB " + ");";

	/**
	 * The table name is taskprogress, not progress; cleanDatabase drops it under that name.
	 */
	private static final String PROGRESS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "taskprogress (" 
					+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, " 
					+ "_dirty BIT(1), "
					+ "taskid NVARCHAR(128), " 
					+ "projectid NVARCHAR(128), " 
					+ "unit NVARCHAR(50), "
					+ "remark NVARCHAR(1024), " 
					+ "timestamp LONG, " 
					+ "progress DOUBLE " 
					+ ");";

	/**
	 * The upgrade steps for files at 121, 122 and 123 each recreate this table with the same five
	 * columns.
	 */
	private static final String MDSCUSTOMERTEMP_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "mdscustomertemp ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "weeknumber INTEGER, "
			+ "externalcode NVARCHAR(64), "
			+ "json TEXT, "
			+ "_dirty BIT(1) "
			+ ");";

	/**
	 * The upgrade step for files at 111 or 112 recreates this table with these same columns.
	 */
	private static final String MASCUSTOMER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "mascustomer ("
			+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "taskid NVARCHAR(128), "
			+ "json TEXT, "
			+ "_dirty BIT(1), "
			+ "_new BIT(1), "
			+ "externalcode NVARCHAR(64) "
			+ ");";

	/**
	 * The table name is plannedequipment, written without the underscore the constant name has.
	 */
	private static final String PLANNED_EQUIPMENT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "plannedequipment (_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
			+ "taskid NVARCHAR(64), " 
			+ "workorderid NVARCHAR(64), "
			+ "json TEXT );";

	private static final String INSTALLATION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "installation (_id NVARCHAR(64) PRIMARY KEY UNIQUE, " 
			+ "customerid NVARCHAR(64), "
			+ "barcode NVARCHAR(64), " 
			+ "externalcode NVARCHAR(64), " 
			+ "serial NVARCHAR(64), "
			+ "json TEXT );";

	/**
	 * room rows may point at a parent room, component rows at a roomid and defect rows at a
	 * componentid. No foreign keys are declared, so SQLite does not check any of these links.
	 */
	private static final String ROOM_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "room (" 
				+ "_id NVARCHAR(64) PRIMARY KEY, " 
				+ "json TEXT, "
				+ "externalcode NVARCHAR(64), " 
				+ "name NVARCHAR(128), "
				+ "description NVARCHAR(128), " 
				+ "parentroom NVARCHAR(64) " 
				+ ");";

	private static final String COMPONENT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "component ("
			+ "_id NVARCHAR(64) PRIMARY KEY, "
			+ "json TEXT, "
			+ "externalcode NVARCHAR(64), "
			+ "name NVARCHAR(128), "
			+ "description NVARCHAR(128), "
			+ "roomid NVARCHAR(64) "
			+ ");";

	private static final String DEFECT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "defect (" 
				+ "_id NVARCHAR(64) PRIMARY KEY, " 
				+ "json TEXT, "
				+ "externalcode NVARCHAR(64), " 
				+ "name NVARCHAR(128), "
				+ "description NVARCHAR(128), " 
				+ "componentid NVARCHAR(64) " 
				+ ");";

	/**
	 * Links a defectid to a tasktypecodeid; nothing at the table level prevents the same pair from
	 * appearing under two different _id values.
	 */
	private static final String TASKTYPEDEFECT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "tasktypedefect (" 
				+ "_id NVARCHAR(64) PRIMARY KEY, "
				+ "json TEXT, " 
				+ "defectid NVARCHAR(64), " 
				+ "tasktypecodeid NVARCHAR(64) " 
				+ ");";

	private static final String TASKTYPERESOLUTION_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "tasktyperesolution (" 
				+ "_id NVARCHAR(64) PRIMARY KEY, " 
				+ "json TEXT, "
				+ "externalcode NVARCHAR(64), " 
				+ "description NVARCHAR(128), "
				+ "name NVARCHAR(128), " 
				+ "tasktypecodeid NVARCHAR(64) " 
				+ ");";

	private static final String NORMSET_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "normset (" 
				+ "_id NVARCHAR(64) PRIMARY KEY, " 
				+ "json TEXT, " 
				+ "externalcode NVARCHAR(64), "
				+ "description NVARCHAR(128), " 
				+ "name NVARCHAR(128), " 
				+ "active BIT(1), " 
				+ "timestamp LONG " + ");";

	/**
	 * Keyed by (taskid, timestamp), so one task may have several copy rows as long as their
	 * timestamps differ. Two rows with the same taskid and timestamp collide.
	 */
	private static final String TASKCOPY_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "taskcopy (" 
				+ "taskid NVARCHAR(64), " 
				+ "type NVARCHAR(20), " 
				+ "timestamp LONG, " 
				+ "PRIMARY KEY (taskid, timestamp)" 
				+ ");";

	/**
	 * Keyed by (articleid, tasktype), giving each article at most one class per task type.
	 */
	private static final String ARTICLECLASS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "articleclass (" 
				+ "articleid NVARCHAR(64), "
				+ "tasktype NVARCHAR(35), " 
				+ "articleclass TEXT, " 
				+ "articleclassexternal NVARCHAR(35), "
				+ "PRIMARY KEY (articleid, tasktype)" 
				+ ");";

	private static final String SUPPLIER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "supplier (" 
				+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, " 
				+ "json TEXT, "
				+ "name NVARCHAR(100), " 
				+ "externalcode NVARCHAR(64) " 
				+ ");";

	/**
	 * Keyed by (articleid, externalcode), so one article may list several suppliers, but each
	 * supplier only once.
	 */
	private static final String ARTICLESUPPLIER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "articlesupplier ("
			+ "articleid NVARCHAR(64), " 
			+ "externalcode NVARCHAR(35), "
			+ "barcode NVARCHAR(35), " 
			+ "articlecode NVARCHAR(38), "
			+ "PRIMARY KEY (articleid, externalcode)" 
			+ ");";

	/**
	 * The json column has no declared type, which SQLite allows. It gets BLOB affinity, so each
	 * value is stored in the form it was inserted.
	 */
	private static final String CUSTOMDATA_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "customdata (" 
			+ "name NVARCHAR(100) PRIMARY KEY UNIQUE, "
				+ "json "
			+ ");";

	/**
	 * There is no declared key, so rows are told apart only by SQLite's implicit rowid and
	 * identical messages may be stored more than once.
	 */
	private static final String SENDTEXT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "sendtext (" 
				+ "message TEXT " 
				+ ");";

	private static final String REPORT_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "report ("
				+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, " 
				+ "name NVARCHAR(100), "
				+ "json TEXT " 
				+ ");";

	/**
	 * The upgrade step for files at 120 or below recreates this table with the same columns.
	 */
	private static final String VERIFIEDHOURS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ "verifiedhours ("
				+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, " 
				+ "taskid NVARCHAR(64), "
				+ "workorderid NVARCHAR(64), "
				+ "_dirty BIT(1), "
				+ "_deleted BIT(1), " 
				+ "json TEXT " 
				+ ");";

	/**
	 * The framework calls this only when the file has no schema version yet. onUpgrade also calls
	 * it directly after cleanDatabase has wiped a file older than 111.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogInstrumentation.i(TAG, "onCreate");
		createTables(db);
	}

	/**
	 * Sends downgrades through onUpgrade instead of the framework default, which throws. With an
	 * old version above 126, such as 127, none of the <= thresholds in onUpgrade match. The tables
	 * stay as they are and only the stored version is lowered to 126.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Each step is a separate if-block rather than an else-if, so every step whose threshold
	 * covers the old version runs, newest first. A file at 118 runs the 125, 124, 123, 122, 121,
	 * 120 and 118 steps; one at 119 stops after the 120 step. The framework wraps this call in a
	 * transaction, so an exception rolls back every step and leaves the stored version unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String table;
		String sql;

		LogInstrumentation.i(TAG, "onUpgrade: to new version " + newVersion);

		// Adds filehash to an existing documents table. DOCUMENTS_TABLE_CREATE already declares
		// the column, so fresh and upgraded files end up with the same documents columns.
		if (oldVersion <= 125) {
			sql = "ALTER TABLE documents ADD filehash TEXT";
			// instanceof is false only for a null reference, so any open connection takes the else
			// branch and runs the statement through New Relic's SQLiteInstrumentation.execSQL.
			// Every execSQL call in this class follows this pattern.
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// Adds userallocation to task. For files at 116 or below, the task rebuild further down
		// drops the table anyway, and the column then comes from the recreate statement.
		if (oldVersion <= 124) {
			sql = "ALTER TABLE task ADD userallocation LONG";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// Drops mdscustomertemp, clears its sync row and recreates it empty. The 122 and 121 steps
		// repeat these three statements, so a file at 121 runs them three times. It still ends
		// with one empty table, because of IF EXISTS and IF NOT EXISTS.
		if (oldVersion <= 123) {
			sql = "DROP TABLE IF EXISTS mdscustomertemp";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			// toLowerCase turns MDSCustomerTemp into mdscustomertemp, because sync rows are keyed
			// by the lower-case table name.
			table = "MDSCustomerTemp";
			sql = "DELETE FROM sync WHERE synctable = '"
					+ table.toLowerCase() + "'";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			sql = "CREATE TABLE IF NOT EXISTS "
					+ "mdscustomertemp (_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
					+ "weeknumber INTEGER, "
					+ "externalcode NVARCHAR(64), "
					+ "json TEXT, "
					+ "_dirty BIT(1) "
					+ ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}
		// For files at 122 or below, the 123 step has just recreated the table, so this drop
		// removes that freshly made empty table before building it once more.
		if (oldVersion <= 122) {
			sql = "DROP TABLE IF EXISTS mdscustomertemp";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			table = "MDSCustomerTemp";
			sql = "DELETE FROM sync WHERE synctable = '"
					+ table.toLowerCase() + "'";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			sql = "CREATE TABLE IF NOT EXISTS "
					+ "mdscustomertemp (_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
					+ "weeknumber INTEGER, "
					+ "externalcode NVARCHAR(64), "
					+ "json TEXT, "
					+ "_dirty BIT(1) "
					+ ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}
		// For a file at 121 this is the third rebuild of mdscustomertemp in a row. The end state
		// is the same single empty table with no sync row.
		if (oldVersion <= 121) {
			sql = "DROP TABLE IF EXISTS mdscustomertemp";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			table = "MDSCustomerTemp";
			sql = "DELETE FROM sync WHERE synctable = '"
					+ table.toLowerCase() + "'";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			sql = "CREATE TABLE IF NOT EXISTS "
					+ "mdscustomertemp (_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
					+ "weeknumber INTEGER, "
					+ "externalcode NVARCHAR(64), "
					+ "json TEXT, "
					+ "_dirty BIT(1) "
					+ ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}
		// Drops verifiedhours and its sync row, then recreates the table with the same columns as
		// VERIFIEDHOURS_TABLE_CREATE. Every local row in it is discarded, including rows flagged
		// _dirty or _deleted.
		if (oldVersion <= 120) {
			sql = "DROP TABLE IF EXISTS verifiedhours";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			table = "VerifiedHours";
			sql = "DELETE FROM sync WHERE synctable = '"
					+ table.toLowerCase() + "'";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			sql = "CREATE TABLE IF NOT EXISTS "
					+ "verifiedhours ("
					+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
					+ "taskid NVARCHAR(64), "
					+ "workorderid NVARCHAR(64), "
					+ "_dirty BIT(1), "
					+ "_deleted BIT(1), "
					+ "json TEXT "
					+ ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// Rebuilds inventory for files at 118 or below. No step is keyed to 119, so a file at 119
		// keeps its inventory rows.
		if (oldVersion <= 118) {
			sql = "DROP TABLE IF EXISTS inventory";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			table = "Inventory";
			sql = "DELETE FROM sync WHERE synctable = '"
					+ table.toLowerCase() + "'";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			sql = "CREATE TABLE IF NOT EXISTS "
					+ "inventory ("
					+ "json TEXT, "
					+ "amount DOUBLE, "
					+ "warehouse NVARCHAR(64), "
					+ "warehouselocation NVARCHAR(64), "
					+ "article NVARCHAR(64), "
					+ "pendingorder TEXT, PRIMARY KEY (warehouse, warehouselocation, article) " + ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// Rebuilds task for files at 116 or below, discarding all its rows, including any flagged
		// _dirty or _new, and clearing the task sync row. The inline column list must match
		// TASK_TABLE_CREATE, which is why it already ends with userallocation even though the 124
		// step added that column with ALTER.
		if (oldVersion <= 116) {
			sql = "DROP TABLE IF EXISTS task";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			table = "Task";
			sql = "DELETE FROM sync WHERE synctable = '"
					+ table.toLowerCase() + "'";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			sql = "CREATE TABLE IF NOT EXISTS "
					+ "task ("
					+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
					+ "_dirty BIT(1), "
					+ "_new BIT(1), "
					+ "workorderid NVARCHAR(64), "
					+ "taskid NVARCHAR(64), "
					+ "companyid NVARCHAR(128), "
					+ "state NVARCHAR(64), "
					+ "taskclass NVARCHAR(128),"
					+ "tasktype NVARCHAR(128),"
					+ "changedappointment TEXT,"
					+ "statetimestamp LONG , "
					+ "statenewtimestamp LONG , "
					+ "latitude DOUBLE,"
					+ "longitude DOUBLE,"
					+ "projectnumber NVARCHAR(128),"
					+ "projectpart NVARCHAR(128),"
					+ "allocations TEXT , "
					+ "unapproved LONG , "
					+ "description1 TEXT,"
					+ "description2 TEXT,"
					+ "comments TEXT,"
					+ "externalworkorderid NVARCHAR(64), "
					+ "externaltaskid NVARCHAR(64), "
					+ "name NVARCHAR(128), "
					+ "street NVARCHAR(128), "
					+ "number NVARCHAR(128), "
					+ "addition NVARCHAR(28), "
					+ "city NVARCHAR(128), "
					+ "zipcode NVARCHAR(128), "
					+ "bundlecode NVARCHAR(64), "
					+ "priority NVARCHAR(10), "
					+ "object BLOB, "
					+ "userallocation LONG " + ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// For files at 115 or below, only the settings sync row is removed. The settings table and
		// its rows are kept.
		if (oldVersion <= 115) {
			table = "Settings";
			sql = "DELETE FROM sync WHERE synctable = '"
					+ table.toLowerCase() + "'";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// Creates report for files at 114 or below. IF NOT EXISTS turns this into a no-op where a
		// report table already exists.
		if (oldVersion <= 114) {
			sql = "CREATE TABLE IF NOT EXISTS "
					+ "report ("
					+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
					+ "name NVARCHAR(100), "
					+ "json TEXT "
					+ ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// The lower bound limits this step to files at 111, 112 or 113. Older files get note from
		// the full rebuild at the end instead. Unlike the rebuilds above, this one leaves the sync
		// table untouched.
		if (oldVersion <= 113 && oldVersion >= 111) {
			sql = "DROP TABLE IF EXISTS note";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			sql = "CREATE TABLE IF NOT EXISTS "
					+ "note ("
					+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
					+ "_dirty BIT(1), "
					+ "category NVARCHAR(250),"
					+ "object NVARCHAR(1024),"
					+ "json BLOB " 
					+ ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// Applies only to files at 111 or 112. mascustomer is dropped and recreated without any
		// sync row being cleared.
		if (oldVersion <= 112 && oldVersion >= 111) {
			sql = "DROP TABLE IF EXISTS mascustomer";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}

			sql = "CREATE TABLE IF NOT EXISTS "
					+ "mascustomer ("
					+ "_id NVARCHAR(64) PRIMARY KEY UNIQUE, "
					+ "taskid NVARCHAR(128), "
					+ "json TEXT, "
					+ "_dirty BIT(1), "
					+ "_new BIT(1), "
					+ "externalcode NVARCHAR(64) "
					+ ");";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// Only a file at exactly 111 clears the sync row keyed mdsresource. No table of that name
		// is created or dropped in this class.
		if (oldVersion == 111) {
			table = "MDSResource";
			sql = "DELETE FROM sync WHERE synctable = '"
					+ table.toLowerCase() + "'";
			if(!(db instanceof SQLiteDatabase)) {
				db.execSQL(sql);
			} else {
				SQLiteInstrumentation.execSQL(db, sql);
			}
		}

		// Versions older than 111 are rebuilt from scratch
		if (oldVersion < 111) {
			// Every step above whose threshold covers the old version has already run by now.
			// cleanDatabase must come before onCreate: the message CREATE would otherwise throw,
			// and every other old table would be kept with its old columns, since IF NOT EXISTS
			// leaves an existing table untouched.
			cleanDatabase(db);
			onCreate(db);
		}
	}

	/**
	 * Drops each table named in this class, and also pms and pendingorder, which createTables
	 * never creates. Each drop uses IF EXISTS, so a file that lacks some tables is handled without
	 * error.
	 */
	private static void cleanDatabase(SQLiteDatabase db) {
    	// Runs before any drop below, so it sees the database as it stood when the upgrade reached
    	// this point, philtable included.
    	PhilTable.deleteOldTables(db);

		String sql = "DROP TABLE IF EXISTS task";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS activity";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS article";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS codes";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		// Dropping sync removes every stored lastsyncdate and LMM value at once, so this path
		// needs no per-table sync deletes.
		sql = "DROP TABLE IF EXISTS sync";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS customer";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		// pms has no CREATE statement in this class, so the rebuild that follows does not bring it
		// back.
		sql = "DROP TABLE IF EXISTS pms";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS documents";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS settings";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS message";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS user";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS material";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS orders";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS warehouse";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS ownwarehouse";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS logisticstransaction";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS translation";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS inventory";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		// pendingorder has no CREATE statement in this class. inventory carries a pendingorder
		// column instead.
		sql = "DROP TABLE IF EXISTS pendingorder";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS form";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS philtable";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS resource";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS historyactivity";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS tasktempstatus";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS preferences";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS notdelivered";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS note";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS coordinates";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		}else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS formanswer";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		}else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS historytask";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS taskprogress";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS mascustomer";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS plannedequipment";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS installation";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS room";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
		sql = "DROP TABLE IF EXISTS component";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		}else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS defect";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS tasktypedefect";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS tasktyperesolution";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS normset";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS taskcopy";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS articleclass";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS supplier";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS articlesupplier";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS customdata";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS sendtext";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS report";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS verifiedhours";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}

		sql = "DROP TABLE IF EXISTS mdscustomertemp";
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(sql);
		} else {
			SQLiteInstrumentation.execSQL(db, sql);
		}
	}

	/**
	 * Runs each CREATE constant once in a fixed order. No table declares foreign keys, so the
	 * order does not matter to SQLite. Apart from message, each statement uses IF NOT EXISTS, so a
	 * table that is already present keeps its existing columns.
	 */
	private static void createTables(SQLiteDatabase db) {
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(TASK_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, TASK_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(ACTIVITY_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, ACTIVITY_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(ARTICLE_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, ARTICLE_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(CODES_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, CODES_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(SYNC_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, SYNC_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(CUSTOMER_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, CUSTOMER_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(DOCUMENTS_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, DOCUMENTS_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(SETTINGS_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, SETTINGS_TABLE_CREATE);
		}

		// The one statement here that throws when its table already exists, so createTables relies
		// on being called on a fresh file or right after cleanDatabase.
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(MESSAGE_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, MESSAGE_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(USER_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, USER_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(ORDER_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, ORDER_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(WAREHOUSE_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, WAREHOUSE_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(OWNWAREHOUSE_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, OWNWAREHOUSE_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(TRANSACTION_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, TRANSACTION_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(TRANSLATION_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, TRANSLATION_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(MATERIAL_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, MATERIAL_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(INVENTORY_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, INVENTORY_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(FORM_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, FORM_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(PHIL_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, PHIL_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(RESOURCE_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, RESOURCE_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(HISTORYACTIVITY_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, HISTORYACTIVITY_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(TASKTEMPSTATUS_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, TASKTEMPSTATUS_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(PREFERENCES_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, PREFERENCES_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(NOTDELIVERED_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, NOTDELIVERED_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(NOTE_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, NOTE_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(COORDINATES_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, COORDINATES_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(FORMANSWER_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, FORMANSWER_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(HISTORYTASK_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, HISTORYTASK_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(PROGRESS_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, PROGRESS_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(MASCUSTOMER_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, MASCUSTOMER_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(PLANNED_EQUIPMENT_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, PLANNED_EQUIPMENT_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(INSTALLATION_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, INSTALLATION_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(ROOM_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, ROOM_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(COMPONENT_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, COMPONENT_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(DEFECT_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, DEFECT_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(TASKTYPEDEFECT_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, TASKTYPEDEFECT_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(TASKTYPERESOLUTION_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, TASKTYPERESOLUTION_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(NORMSET_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, NORMSET_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(TASKCOPY_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, TASKCOPY_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(ARTICLECLASS_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, ARTICLECLASS_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(SUPPLIER_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, SUPPLIER_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(ARTICLESUPPLIER_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, ARTICLESUPPLIER_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(CUSTOMDATA_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, CUSTOMDATA_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(SENDTEXT_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, SENDTEXT_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(REPORT_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, REPORT_TABLE_CREATE);
		}

		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(VERIFIEDHOURS_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, VERIFIEDHOURS_TABLE_CREATE);
		}

		// Added last, matching the order in which cleanDatabase drops tables, where
		// mdscustomertemp is also last.
		if(!(db instanceof SQLiteDatabase)) {
			db.execSQL(MDSCUSTOMERTEMP_TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL(db, MDSCUSTOMERTEMP_TABLE_CREATE);
		}
	}
}
