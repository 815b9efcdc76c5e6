/*
 * Wraps the app's SQLite database for the sync, task, inventory, document and master-data code,
 * turning rows into business objects and objects back into rows. Every query or write first checks
 * that the shared handle is open and otherwise returns an empty, zero, false or default result
 * rather than failing. Objects that implement IMASObject write themselves: getQuery supplies the
 * SQL and bindStatement fills it, while reads go through each class's static getInstance(Cursor),
 * found by reflection or called directly. Writes run in a non-exclusive transaction that commits
 * only when setTransactionSuccessful is reached before endTransaction. Some writers log and
 * swallow failures; others let them propagate after the rollback. Two static caches hold the
 * current activity and task across adapter instances, and saving a task or its registrations also
 * rewrites the matching inventory rows.
 */
package adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import businessobjects.DAS.Inventory;
import businessobjects.DAS.Note;
import businessobjects.DAS.PendingOrder;
import businessobjects.DAS.PendingOrderItem;
import businessobjects.DAS.Supplier;
import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Allocation;
import businessobjects.MAS.Appointment;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS.IMASObject;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.MinimalTask;
import businessobjects.MAS.OwnWarehouse;
import businessobjects.MAS.PlannedEquipment;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.PlannedTaskWorkorders;
import businessobjects.MAS.Registration;
import businessobjects.MAS.SendText;
import businessobjects.MAS.Task;
import businessobjects.MAS.TaskTempStatus;
import businessobjects.MAS.TransactionRegistration;
import businessobjects.MDS.Actionstatuscode;
import businessobjects.MDS.Article;
import businessobjects.MDS.ArticleClass;
import businessobjects.MDS.ArticleGroup;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.MDSCustomerTemp;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.ReportSetting;
import businessobjects.MDS.Settings.Settings;
import businessobjects.MDS.Statuscode;
import businessobjects.MDS.TaskTypeCode;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.Marlin.MarlinProgress;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.MASRegistration;
import businessobjects.Registration.StateRegistration;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;

import helpers.DatabaseHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances share the database through DatabaseHelper.getInstance, so several adapters can reach
 * the same file. The current-activity and current-task caches are static, so changing them through
 * one instance is seen by all others.
 */
public class NemoDbAdapter {

    private static final String TAG = "NemoDbAdapter";

    /**
     * Null until open() succeeds and set back to null by close(). Query and write methods check it
     * for null and isOpen first and return an empty or default result instead of failing.
     */
    private SQLiteDatabase mDb;
    /**
     * Obtained once from the helper's shared instance. close() sets it to null, and after that
     * open() can no longer get a handle and keeps returning false for this adapter.
     */
    private DatabaseHelper mDbHelper;

    //used as backup for queries used frequently
    private static MASActivity currentActivity;
    /**
     * Filled lazily by getCurrentTask and cleared by taskChanged and resetCurrentTask.
     * saveRegistrations and deleteRegistrations replace it with the freshly saved task when the
     * ids match, so readers see the new registrations without another query. Both caches outlive a
     * single adapter because they are static.
     */
    private static Task currentTask;


    /**
     * Only fetches the helper. The database is not opened here, so callers must call open() before
     * any query or write succeeds.
     */
    public NemoDbAdapter(Context ctx) {
        if (mDbHelper == null)
            mDbHelper = DatabaseHelper.getInstance(ctx);
    }

    /**
     * Opens the database if it is not open yet.
     *
     * @return true when the database is open
     */
    public boolean open() {

        // A handle that has been closed elsewhere is dropped, so the next step asks the helper for
        // a fresh one instead of keeping a dead reference.
        if (mDb != null && !mDb.isOpen())
            mDb = null;

        // A new handle is requested only when none is held and the helper is still present. After
        // close() the helper is null, so this step is skipped and the method returns false.
        if (mDb == null && mDbHelper != null)
            mDb = mDbHelper.open();

        if (mDb != null)
            return true;
        return false;
    }

    /**
     * Closes through the helper and forgets both references. The adapter cannot be reopened
     * afterwards, because open() needs mDbHelper to get a new handle.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDb = null;
        }
    }

    /**
     * Hands out the raw handle without any check. It can be null before open() or after close(),
     * and callers must handle that themselves.
     */
    public SQLiteDatabase getSQLiteDatabase(){
        return mDb;
    }

    /**
     * Runs one parameterised statement inside its own transaction. Every argument is bound as a
     * string, so numeric columns receive text unless the column's type affinity converts it. There
     * is no catch: a failing insert rolls back in the finally block and the exception reaches the
     * caller.
     */
    public void insertData(String sql, List<String> args) {
        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement(sql);

            // Placeholders are numbered from 1, so args.get(0) fills the first '?'. For example,
            // with two args the values go to positions 1 and 2. The list must have exactly as many
            // entries as the SQL has placeholders.
            for (int i = 0; i < args.size(); ++i)
                stmt.bindString(i + 1, args.get(i));

            stmt.executeInsert();
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Will try to replace objects into the database.
     *
     * @param objects           objects which need to be inserted into the database.
     * @param <T>               type of Nemo objects.
     */
    public <T extends IMASObject> void replaceObjects(List<T> objects) {
        // A closed or missing handle makes the whole batch a silent no-op, with no exception and
        // no log entry.
        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            // With a null or empty list nothing runs and setTransactionSuccessful is never called,
            // so endTransaction ends an empty transaction.
            if (objects != null && !objects.isEmpty()) {
                SQLiteStatement stmt = null;
                String prevQuery = null;

                for (T obj : objects) {
                    String query = obj.getQuery();
                    // Objects that provide no SQL are skipped without touching prevQuery, so the
                    // next object can still reuse the statement compiled before it.
                    if (query == null)
                        continue;

                    // A statement is compiled again only when the SQL text changes. For example,
                    // objects with queries q1, q1, q2, q1 cause three compilations, because reuse
                    // needs the same query as the object just before. Sorting a batch by type
                    // therefore means fewer compilations.
                    if (stmt == null || !query.equals(prevQuery))
                        stmt = mDb.compileStatement(query);

                    // A reused statement keeps the values bound for the previous object. Clearing
                    // them first stops any placeholder this object leaves unbound from carrying
                    // over the last object's data.
                    stmt.clearBindings();
                    stmt = obj.bindStatement(stmt);
                    stmt.execute();
                    prevQuery = query;
                }
                // The commit marker is set only after every object has executed, so the batch is
                // written all or nothing.
                mDb.setTransactionSuccessful();
            }
        }
        catch (Exception ex) {
            // Any failure, for example a constraint violation on the fifth of ten objects, skips
            // the commit marker. endTransaction then rolls back all ten, and the error is only
            // reported to NewRelic, never rethrown.
            NewRelic.recordHandledException(ex);
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Will try to replace a Nemo object into the database.
     *
     * @param object            the object which needs to inserted into the database.
     * @param <T>               type of Nemo object.
     */
    public <T extends IMASObject> void replaceObject(T object) {

        if (mDb == null || !mDb.isOpen())
            return;

        // The object itself must not be null; only a null query is tolerated, and in that case
        // nothing is written.
        String query = object.getQuery();

        if (query != null) {
            //Start a transaction
            mDb.beginTransactionNonExclusive();
            try {
                //Compile an SQLite statement into a program that can be executed multiple times with different arguments.
                SQLiteStatement stmt = mDb.compileStatement(query);
                // bindStatement returns the statement to execute, which is used instead of the
                // compiled one. This lets an object hand back a different or re-bound statement.
                stmt = object.bindStatement(stmt);
                stmt.execute();

                // Inventory is adjusted only for TransactionRegistration objects, after the
                // object's own write. Those inventory writes run in the same transaction, and
                // endTransaction commits them together with the object.
                if (object instanceof TransactionRegistration)
                    adjustInventory((TransactionRegistration) object);
                // Reached only when both the object write and any inventory adjustment succeeded.
                // A failure in either rolls back both.
                mDb.setTransactionSuccessful();
            }
            catch (Exception ex) {
                // Errors are logged to NewRelic and swallowed, so callers cannot tell a failed
                // save from a successful one.
                NewRelic.recordHandledException(ex);
            }
            finally {
                mDb.endTransaction();
            }
        }
    }

    /**
     * Called from replaceObject while its transaction is open, so every inventory statement
     * compiled here commits or rolls back together with the registration itself.
     */
    private void adjustInventory(TransactionRegistration registration) {
        // Only a registration with unsaved changes that is not marked deleted moves stock. Saving
        // an unchanged or deleted registration leaves the inventory as it is.
        if (!registration._dirty || registration._deleted)
            return;

        // Without an article there is no inventory row to match, so nothing is adjusted.
        if (registration.article == null)
            return;

        //Transfer => add inventory to warehouse in
        if (registration.warehousein != null) {

            // Both sides are lowercased so that, for example, article ABC-1 in warehouse Main
            // matches a stored row with abc-1 and main. The external codes of the article and the
            // receiving warehouse must not be null, because toLowerCase is called on them.
            String selection = "lower(article) = ? AND lower(warehouse) = ?";
            String[] selection_args = new String[]{
                    registration.article.externalcode.toLowerCase(),
                    registration.warehousein.getExternalcode().toLowerCase()};

            // This reads through the same handle inside the open transaction, so it sees rows
            // already written in it.
            List<Inventory> inventories = getAllObjects(Inventory.class, selection, selection_args);

            // Each matching row decides for itself, through calculateInventory, whether the
            // transaction changes it. Only rows that report a change get a freshly compiled write.
            for (Inventory inventory : inventories) {
                if (inventory.calculateInventory(registration)) {
                    inventory.bindStatement(mDb.compileStatement(inventory.getQuery())).execute();
                }
            }
        }
        //Transfer => adjust inventory of warehouse out

        if (registration.warehouseout != null) {

            // Same case-insensitive match as for the receiving side, now against the issuing
            // warehouse. A transfer that has both warehouses adjusts two sets of rows.
            String selection = "lower(article) = ? AND lower(warehouse) = ?";
            String[] selection_args = new String[]{
                    registration.article.externalcode.toLowerCase(),
                    registration.warehouseout.getExternalcode().toLowerCase()};

            List<Inventory> inventories = getAllObjects(Inventory.class, selection, selection_args);

            // With no inventory rows for the issuing warehouse the method simply stops. Nothing is
            // created for it.
            if (inventories.isEmpty())
                return;

            for (Inventory inventory : inventories) {
                if (inventory.calculateInventory(registration)) {
                    inventory.bindStatement(mDb.compileStatement(inventory.getQuery())).execute();
                }
            }
        }
    }



    /**
     * Called from saveRegistrations and deleteRegistrations for each article registration. Rows
     * are rewritten through NemoApplication.dbHelper.replaceObjects, in its own batch and not
     * inside the later task save.
     */
    private void adjustInventory(ArticleRegistration registration) {

        String warehouseid = null;
        OwnWarehouse ownwarehouse = getOwnWarehouse();

        //use the warehouse of the registration, or the own warehouse
        if (registration.warehouseid != null)
            warehouseid = registration.warehouseid;
        else if (ownwarehouse != null)
            warehouseid = ownwarehouse.getExternalwarehouseid();

        if (warehouseid != null) {
            String selection = "lower(article) = ? AND lower(warehouse) = ?";
            String[] selection_args = new String[]{
                    registration.article.externalcode.toLowerCase(),
                    warehouseid.toLowerCase()};

            // Reads go through the application-wide adapter rather than this instance's handle, so
            // both must point at the same database for the later write to hit these rows.
            List<Inventory> inventories = NemoApplication.dbHelper.getAllObjects(Inventory.class, selection, selection_args);
            // A separate list is needed so that rows from the previous warehouse can be appended
            // without losing the rows of the new one.
            List<Inventory> updates = new ArrayList<>(inventories);

            // The previous warehouse also needs correcting only when an earlier amount was
            // recorded and the warehouse really changed. For example, moving a registration from
            // W1 to w2 triggers it, but W1 to w1 does not, because the comparison ignores case.
            if (registration.oldAmount != null && registration.warehouseid != null) {
                if (!registration.warehouseid.equalsIgnoreCase(registration.oldWarehouseId)) {
                    //the warehouse changed, we need to adjust inventory of "old" warehouse
                    warehouseid = null;
                    // A null previous warehouse means the earlier amount was booked on the own
                    // warehouse, so its rows are corrected instead.
                    if (registration.oldWarehouseId != null)
                        warehouseid = registration.oldWarehouseId;
                    else if (ownwarehouse != null)
                        warehouseid = ownwarehouse.getExternalwarehouseid();

                    if (warehouseid != null) {
                        String[] oldselection_args = new String[]{
                                registration.article.externalcode.toLowerCase(),
                                warehouseid.toLowerCase()};

                        // The same selection text is reused with new arguments, so only the
                        // warehouse part of the match differs from the first query.
                        inventories = NemoApplication.dbHelper.getAllObjects(Inventory.class, selection, oldselection_args);

                        updates.addAll(inventories);
                    }
                }
            }

            // Every collected row gets the registration and the own warehouse. calculateInventory
            // decides which rows change; unlike the transaction variant, all rows are written back
            // whether or not they changed.
            for (Inventory inventory : updates) {
                inventory.calculateInventory(registration, ownwarehouse);
            }
            NemoApplication.dbHelper.replaceObjects(updates);
        }
        // The remembered previous amount, warehouse and location are cleared after each
        // adjustment. The next save of the same registration then starts from a clean state and
        // the old warehouse is not corrected twice.
        registration.oldAmount = null;
        registration.oldWarehouseId = null;
        registration.oldWarehouseLocation = null;


    }


    /**
     * Creates a task row with the task's own insert SQL and JSON binding instead of the getQuery
     * and bindStatement pair used by replaceObject. Failures are logged to NewRelic and rolled
     * back.
     */
    public void newTask(Task task) {
        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            //Compile an SQLite statement into a program that can be executed multiple times with different arguments.
            SQLiteStatement statement = mDb.compileStatement(task.newTaskQuery());
            task.bindJsonStatement(statement).executeInsert();
            mDb.setTransactionSuccessful();
        }
        catch(Exception ex) {
            NewRelic.recordHandledException(ex);
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }


    /**
     * Records the last-modified marker for one synced collection. Null or empty input is ignored,
     * so an empty collection name never creates a sync row.
     */
    public void updateSyncTime(String collection, String timestamp){
        if (mDb == null || !mDb.isOpen())
            return;

        if (collection == null || collection.isEmpty() || timestamp == null)
            return;
        //creates content value,
        ContentValues values = new ContentValues();
        // Lowercasing with Locale.US gives the same key regardless of the device language,
        // matching the lowercase lookups in isCollectionSynced and getLastSyncLMM.
        values.put("synctable", collection.toLowerCase(Locale.US));
        values.put("LMM", timestamp);

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            // replace inserts the row, or replaces an existing one when the table's unique key on
            // synctable conflicts. Failures propagate after the rollback in finally.
            mDb.replace("sync", null, values);
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }




    }

    /**
     * A collection counts as synced once its sync row holds a non-empty marker or a lastsyncdate
     * value. With no row at all the answer is false.
     */
    public boolean isCollectionSynced(String collection) {
        if (mDb == null || !mDb.isOpen())
            return false;

        if (collection == null)
            return false;

        Cursor cursor = mDb.query("sync", null, "synctable = ?", new String[]{collection.toLowerCase(Locale.US)}, null, null, null);

        try {
            if (!cursor.moveToFirst())
                return false;

            // getFieldDate returns null only when the column is absent, so whenever the table has
            // a lastsyncdate column this value is non-null and the row counts as synced even with
            // an empty marker.
            Date lastSyncDate = getFieldDate(cursor, "lastsyncdate");

            String lmm = getFieldString(cursor, "LMM");
            if (lmm != null && !lmm.isEmpty())
                return true;

            if (lastSyncDate != null)
                return true;

            return false;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Returns the cached activity when present; otherwise it loads the newest activity that has
     * not been stopped and caches it. A miss leaves the cache empty, so the next call queries
     * again.
     */
    public MASActivity getCurrentActivity() {
        if (currentActivity != null)
            return currentActivity;

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor;
        // A stoptimestamp of "0" marks an activity that is still running. Ordering by
        // starttimestamp DESC with limit "0,1" picks only the most recently started one when
        // several are open.
        cursor = mDb.query("activity", null, "stoptimestamp = ?", new String[]{"0"}, null, null, "starttimestamp DESC", "0,1");

        try {
            if (cursor.moveToFirst()) {
                UUID activityId = getFieldUUID(cursor, "_id");
                // An empty _id makes getFieldUUID return null. The cache then stays as it was and
                // that cached value, possibly null, is returned.
                if (activityId != null)
                    currentActivity = getMASObject(activityId, MASActivity.class);
                return currentActivity;
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Will get the previous task from the db. The previous task will be returned from the db if the current one can't be retrieved
     *
     * @return The previous task
     */
    private Task getPreviousTask(){

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor;
        // Only tasks in state Interrupted qualify, and the one whose state changed most recently
        // wins.
        cursor = mDb.query("task", null, "state = ?", new String[]{"Interrupted"}, null, null, "statetimestamp DESC", "0,1");

        try {
            if (cursor.moveToFirst())
                return getMASObjectFromCursor(cursor, Task.class);
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Clears the cached task and rebuilds it right away, which also pushes the new task to the
     * activity's tile updater.
     */
    public void taskChanged(MainActivity activity){
        currentTask = null;
        getCurrentTask(activity);
    }

    public void resetCurrentTask(){
        currentTask = null;
    }

    public void resetCurrentActivity(){
        currentActivity = null;
    }

    /**
     * Resolves the current task in a fixed order: the task of the running activity, then any task
     * in state Started or Travel, and finally the most recently interrupted task. The result is
     * cached until reset.
     */
    public Task getCurrentTask(MainActivity activity) {

        if (currentTask == null) {
            if (currentActivity == null)
                getCurrentActivity();

            // When the running activity names a task, that lookup is final. If the row is missing,
            // currentTask stays null and the Started/Travel and Interrupted fallbacks are not
            // tried.
            if (currentActivity != null && currentActivity.task_id != null) {
                currentTask = getMASObject(currentActivity.task_id, Task.class);
            }
            else if (mDb != null && mDb.isOpen()){
                //select the task with state Started or Travel
                String selection = "state = ? OR state = ?";
                // Without an ORDER BY, SQLite decides which Started or Travel task comes first
                // when several exist.
                Cursor cursor = mDb.query("task", null, selection, new String[]{"Started", "Travel"}, null, null, null, "0,1");
                try {
                    if (cursor.moveToFirst()) {
                        currentTask = getMASObjectFromCursor(cursor, Task.class);
                    }
                }
                finally {
                    cursor.close();
                }
                //if we can't find a Started or Travel task.. get previous task.
                if (currentTask == null){
                    LogInstrumentation.i("getCurrentTask", "get previous task");
                    currentTask = getPreviousTask();
                }
            }

            // The tile update runs only when the task was recomputed. A cache hit returns without
            // refreshing the tile, and the tile can also receive null.
            if (activity != null)
                activity.tileUpdater.forceTaskUpdate(currentTask);
        }
        return currentTask;
    }


    /**
     * Returns null when the column is not in the cursor. These static readers work on any cursor,
     * including ones returned by raw queries.
     */
    public static String getFieldString(Cursor cursor, String fieldName){
        int col = cursor.getColumnIndex(fieldName);
        if (col <= -1)
            return null;
        return cursor.getString(col);
    }
    /**
     * Returns null when the column is not in the cursor.
     */
    public static byte[] getFieldBlob(Cursor cursor, String fieldName){
        int col = cursor.getColumnIndex(fieldName);
        if (col <= -1)
            return null;
        return cursor.getBlob(col);
    }
    /**
     * An empty stored string becomes null, so rows without an id produce no UUID. A string that is
     * not in UUID form makes UUID.fromString throw.
     */
    public static UUID getFieldUUID(Cursor cursor, String fieldName) {
        int col = cursor.getColumnIndex(fieldName);
        if(col <= -1)
            return null;

        String fieldValue = cursor.getString(col);
        if (!fieldValue.isEmpty())
            return UUID.fromString(fieldValue);
        else
            return null;
    }

    /**
     * A missing column reads as 0, which cannot be told apart from a stored 0.
     */
    public static int getFieldInt(Cursor cursor, String fieldName){
        int col = cursor.getColumnIndex(fieldName);
        if(col <= -1)
            return 0;
        return cursor.getInt(col);
    }
    /**
     * A missing column reads as 0, which cannot be told apart from a stored 0.
     */
    public static long getFieldLong(Cursor cursor, String fieldName){
        int col = cursor.getColumnIndex(fieldName);
        if(col <= -1)
            return 0;
        return cursor.getLong(col);
    }
    /**
     * A missing column reads as 0.
     */
    public static double getFieldDouble(Cursor cursor, String fieldName){
        int col = cursor.getColumnIndex(fieldName);
        if (cursor.getColumnIndex(fieldName) == -1) return 0;
        return cursor.getDouble(col);
    }

    /**
     * Only the stored value 1 counts as true. A missing column, 0 or any other number such as 2
     * reads as false.
     */
    public static boolean getFieldBool(Cursor cursor,String fieldName){
        int col = cursor.getColumnIndex(fieldName);
        if (col != -1)
            return cursor.getInt(col) == 1 ? true : false;
        return false;
    }

    /**
     * The column is read as milliseconds since the epoch. For example, 86400000 becomes one day
     * after 1 January 1970 UTC. A missing column gives null.
     */
    public static Date getFieldDate(Cursor cursor,String fieldName){
        int col = cursor.getColumnIndex(fieldName);

        if(col <= -1)
            return null;

        long millis = cursor.getLong(col);
        return new Date(millis);
    }

    /**
     * Never returns null. When the handle is closed or no row matches, a Statuscode is returned
     * whose internal code, external code and description all equal the requested code, so callers
     * can still show something.
     */
    public Statuscode getStatusCode(String code) {

        Statuscode statuscode = new Statuscode();

        if (mDb == null || !mDb.isOpen())
            return statuscode;

        Cursor cursor;
        // Status codes live in the shared codes table and are told apart from other code types by
        // the collection value from Statuscode.getSyncPath().
        cursor = mDb.query("codes", null, "internalcode = ? AND collection = ?", new String[]{code, Statuscode.getSyncPath()}, null, null, null);

        try {
            if (cursor.moveToFirst())
                statuscode = Statuscode.getInstance(cursor);
        }
        finally {
            cursor.close();
        }

        // A null internal code means no row filled the object, so the requested code is used for
        // all three fields. For example, asking for "X1" with no row gives a code showing "X1"
        // everywhere.
        if(statuscode.internalcode == null) {
            statuscode.internalcode = code;
            statuscode.externalcode = code;
            statuscode.description = code;
        }

        return statuscode;
    }

    /**
     * Unlike getStatusCode, this returns null when the handle is closed or no matching action
     * status code exists, so callers must check the result.
     */
    public Actionstatuscode getActionStatusCode(String code) {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor;
        cursor = mDb.query("codes", null, "internalcode = ? AND collection = ?", new String[]{code, Actionstatuscode.getSyncPath()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return Actionstatuscode.getInstance(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the stored marker for the collection, or null when there is no handle, no collection
     * name, no row or no LMM column. The result is logged in every case.
     */
    public String getLastSyncLMM(String collection) {

        String lastSyncDate = null;

        if (mDb != null && mDb.isOpen() && collection != null) {

            Cursor cursor = mDb.query("sync", null, "synctable = ?", new String[]{collection.toLowerCase(Locale.US)}, null, null, null);


            try {
                if (cursor.moveToFirst()) {
                    int i = cursor.getColumnIndex("LMM");
                    if (i > -1)
                        lastSyncDate =  cursor.getString(i);

                }
            }
            finally {
                cursor.close();
            }
        }
        LogInstrumentation.i("getLastSyncLMM", "syncClass: " + collection + ", lastSyncDate: " + lastSyncDate);
        return lastSyncDate;
    }


    /**
     * Returns tasks whose temporary status has a deferredsignature value of 1 or more, joined on
     * the task id. The caller must close the cursor.
     */
    public Cursor fetchDeferredSignatureTasks() {
        if (mDb == null || !mDb.isOpen())
            return null;

        return mDb.rawQuery("select tsk.* from tasktempstatus st, task tsk where st.taskid = tsk._id and deferredsignature >= 1" , null);
    }

    /**
     * The retry limit is read from the settings before the handle check, so it is fetched even
     * when the method then returns null.
     */
    public Cursor fetchNewRecords(String table){

        int retryCount = NemoApplication.getSettings().getRetryCount();

        if (mDb == null || !mDb.isOpen())
            return null;

        // Rows whose _new counter lies from 1 to the retry limit are returned. For example, with a
        // limit of 3, values 1, 2 and 3 are fetched, while 0 and 4 are not. addRecordNew
        // increments this counter, so a row leaves this result once it passes the limit.
        String selection = "_new BETWEEN 1 AND " + retryCount;

        return mDb.query(table, null, selection, null, null, null, null);
    }

    public Cursor fetchDirtyRecords(String table, String order, boolean fetchNew) {
        return fetchDirtyRecords(table, order, fetchNew, null);
    }

    /**
     * Returns rows whose _dirty counter lies from 1 to the retry limit, optionally restricted to
     * rows that are not pending creation. The caller owns and must close the cursor.
     */
    public Cursor fetchDirtyRecords(String table, String order, boolean fetchNew, Integer limit) {

        if (mDb == null || !mDb.isOpen())
            return null;

        int retryCount = NemoApplication.getSettings().getRetryCount();

        String offset = "0";
        String queryLimit = null;
        if (limit != null){
            // A limit becomes "0,N". For example, a limit of 1 gives "0,1", which is the first row
            // only.
            queryLimit = String.format(Locale.US, "%s,%s", offset, limit);
        }

        if (fetchNew) {
            // With fetchNew, rows whose _new is 0 or NULL are included. Rows still waiting to be
            // created (_new of 1 or more) are left for fetchNewRecords.
            String selection = "(_new = ? OR _new is NULL) AND _dirty BETWEEN ? AND ?";
            return mDb.query(table, null, selection, new String[]{"0","1",Integer.toString(retryCount)}, null, null, order, queryLimit);
        }

        else {

            String selection = "_dirty BETWEEN ? AND ?";
            // addRecordDirty raises _dirty by one, so for example with a retry limit of 3 a row
            // that reaches 4 drops out of this selection.
            return mDb.query(table, null, selection, new String[]{"1",Integer.toString(retryCount)}, null, null, order, queryLimit);
        }

    }



    /**
     * A limit of 1 keeps the check cheap, since only whether a row exists matters. The query goes
     * through NemoApplication.dbHelper, not this instance's handle.
     */
    public boolean hasDirtyRecords(String table) {

        Cursor dirtyObjects = NemoApplication.dbHelper.fetchDirtyRecords(table, null, false, 1);
        if(dirtyObjects != null) {
            try {
                if(dirtyObjects.getCount() > 0) {
                    return true;
                }
            }
            finally {
                dirtyObjects.close();
            }
        }

        return false;
    }

    /**
     * The cursor is already moved to its first row, so callers must not expect it to start before
     * the first row. The caller must close it.
     */
    public Cursor fetchAllCustomers(String order) {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query("customer", null, null, null, null, null, order);

        if( cursor != null )
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Only form answers whose _dirty flag is 0 are returned.
     */
    public List<FormsRegistration> fetchAllFormAnswers(String formtype) {
        String selection = "formtype = ? AND _dirty = 0";
        return getAllObjects(FormsRegistration.class, selection, new String[]{formtype});
    }

    /**
     * When several stored answers have the same form name and type, the last row the query returns
     * is kept. There is no ORDER BY, so which row that is depends on SQLite.
     */
    public FormsRegistration fetchFormAnswers(String formName, String formtype) {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query("formanswer", null, "formname = ? AND formtype = ? AND _dirty = 0", new String[]{formName, formtype}, null, null, null);

        FormsRegistration formRegistration = null;
        // looping through all rows, the last one is kept
        try {
            if (cursor.moveToFirst()) {

                do {
                    formRegistration = getMASObjectFromCursor(cursor, FormsRegistration.class);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return formRegistration;
    }


    /**
     * The type is matched as a substring. For example, combineType "task" also matches a stored
     * formtype "task,install".
     */
    public Cursor fetchAllForms(String combineType) {

        if (mDb == null || !mDb.isOpen())
            return null;

        return mDb.query("form", null, "formtype like ?", new String[]{"%" + combineType + "%"}, null, null,null);
    }

    /**
     * Uses the same substring match as fetchAllForms, so both agree on which forms belong to a
     * type.
     */
    public int countFormsByFormType(String formtype){

        if (mDb == null || !mDb.isOpen())
            return 0;
        if (formtype == null)
            return 0;

        //match the formtype anywhere in the column
        formtype = "%" + formtype + "%";
        String query = "select count(*) from form where formtype like ?";

        //raw query
        Cursor cursor = mDb.rawQuery(query, new String[]{formtype});
        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0);

            return 0;
        }
        finally {
            cursor.close();
        }

    }

    /**
     * Select from database
     *
     * @param rawquery String of sql query
     * @return Cursor including the result of the query
     */
    public Cursor selectRawQuery(String rawquery){
        if (mDb == null || !mDb.isOpen())
            return null;

        // A failing statement is logged with its SQL text and turned into a null result, so
        // callers cannot tell it apart from a closed database.
        try {
            //raw query
            return mDb.rawQuery(rawquery, null);
        }
        catch (Exception e) {
            LogInstrumentation.w("selectRawQuery", "Exception: " + rawquery);
            return null;
        }
    }

    /**
     * Marks the activity dirty so the sync picks it up. An activity without a stop time becomes
     * the cached current activity. Stopping one leaves the cache untouched; only
     * resetCurrentActivity clears it.
     */
    public void saveActivity(MASActivity activity){
        activity.setDirty(true);

        if (activity.stoptimestamp != null)
            LogInstrumentation.i("saveActivity", "Activity: " + activity._id + " stop");
        else {
            LogInstrumentation.i("saveActivity", "Activity: " + activity._id + " start");
            currentActivity = activity;
        }

        replaceObject(activity);
    }

    /**
     * Wraps one registration in a list so the single and batch paths run the same state checks and
     * inventory updates. A null registration saves nothing and returns null.
     */
    public <T extends MASRegistration> Task saveRegistration(T registration, UUID taskId) {

        if (registration != null) {
            List<T> list = new ArrayList<>();
            list.add(registration);
            return saveRegistrations(list, taskId);
        }

        return null;
    }

    /**
     * Loads the task through the application-wide adapter. A task id with no row leads to a null
     * task, which the overload below rejects.
     */
    public <T extends MASRegistration> Task saveRegistrations(List<T> registrations, UUID taskId) {
        return saveRegistrations(registrations, NemoApplication.dbHelper.getMASObject(taskId, Task.class));
    }

    /**
     * Adds the registrations to the task and saves it. Nothing is saved when the list or the task
     * is null, when the task has no current state, or when its state is Finished or Unfinished. In
     * those cases the given task, possibly null, is returned unchanged.
     */
    public <T extends MASRegistration> Task saveRegistrations(List<T> registrations, Task task) {

        StateRegistration stateRegistration = null;
        if (task != null)
            stateRegistration = task.currentState();

        LogInstrumentation.i(TAG, "Save registrations");

        //task Finished
        if (registrations == null || task == null || stateRegistration == null ||
                stateRegistration.code.internalcode.equals("Finished") ||
                stateRegistration.code.internalcode.equals("Unfinished")){

            LogInstrumentation.e(TAG, "Save registrations failed, task is null or Finished");
            return task;
        }

        // Each registration is added to the task before the task row is saved. Article
        // registrations also adjust inventory, and those rows are written before the task itself.
        for (T registration : registrations) {
            task.addRegistration(registration);
            if (registration instanceof ArticleRegistration)
                adjustInventory((ArticleRegistration)registration);
        }

        // Setting dirty before the save ensures the sync sends the changed task.
        task.setDirty(true);

        replaceObject(task);

        // The cached current task is swapped only when it is the same task, so the cache never
        // switches to a different task here.
        if (currentTask != null && task._id.equals(currentTask._id))
            currentTask = task;

        return task;
    }


    /**
     * Wraps one registration in a list. A null registration does nothing.
     */
    public <T extends IMASObject> void deleteRegistration(T registration, UUID taskId) {

        if (registration != null) {
            List<T> list = new ArrayList<>();
            list.add(registration);
            deleteRegistrations(list, taskId);
        }
    }

    /**
     * Mirrors saveRegistrations: nothing is removed when the task is missing, has no state, or is
     * Finished or Unfinished. Inventory is recalculated for removed article registrations before
     * the task is rewritten.
     */
    public <T extends IMASObject> void deleteRegistrations(List<T> registrations, UUID taskId) {

        Task task = NemoApplication.dbHelper.getMASObject(taskId, Task.class);
        StateRegistration stateRegistration = null;
        if (task != null)
            stateRegistration = task.currentState();

        //task Finished
        if (registrations == null || task == null || stateRegistration == null ||
                stateRegistration.code.internalcode.equals("Finished") ||
                stateRegistration.code.internalcode.equals("Unfinished"))
            return;

        for (T registration : registrations) {
            task.deleteRegistration(registration);
            if (registration instanceof ArticleRegistration)
                adjustInventory((ArticleRegistration)registration);
        }

        task.setDirty(true);

        replaceObject(task);

        if (currentTask != null && task._id.equals(currentTask._id))
            currentTask = task;
    }


    /**
     * Adds one to the syncerrors counter of the row with this id. The table name is pasted into
     * the SQL, so it must be a known table name.
     */
    public void setRecordError(UUID objectid, String table) {
        String updateTableSync = "update " + table + " set syncerrors = syncerrors + 1 where _id = ?";

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = mDb.compileStatement(updateTableSync);
            stmt.bindString(1, objectid.toString());
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            mDb.endTransaction();
        }
    }

    /**
     * Sets the dirty flag to 0 or 1 and overwrites the error counter in one update. This
     * flag-style write resets any counter that addRecordDirty had increased.
     */
    public void setRecordDirty(UUID objectid, String table, boolean dirty, int errors) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_dirty", dirty ? 1 : 0);
        initialValues.put("syncerrors", errors);

        if (mDb == null || !mDb.isOpen())
            return;

        mDb.update(table, initialValues, "_id = ? ", new String[]{objectid.toString()});


    }

    /**
     * Sets only the dirty flag to 0 or 1. The error counter is left as it is.
     */
    public void setRecordDirty(UUID objectid, String table, boolean dirty) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_dirty", dirty ? 1 : 0);

        if (mDb == null || !mDb.isOpen())
            return;

        mDb.update(table, initialValues, "_id = ? ", new String[]{objectid.toString()});

    }

    /**
     * The extra column narrows the update to one row, for example one line of a multi-part record.
     * A null identifier value is bound as an empty string, so it only matches rows that store an
     * empty string.
     */
    public void setRecordDirty(UUID objectid, String table, boolean dirty, String identifierColumn, String identifierValue) {
        String where;
        String[] whereValues;
        ContentValues initialValues = new ContentValues();
        initialValues.put("_dirty", dirty ? 1 : 0);

        if (identifierColumn != null) {
            where = "_id = ?  AND " + identifierColumn + " = ?";
            whereValues = new String[]{objectid.toString(), identifierValue == null ? "" : identifierValue};
        }
        else {
            where = "_id = ? ";
            whereValues = new String[]{objectid.toString()};
        }

        if (mDb == null || !mDb.isOpen())
            return;

        mDb.update(table, initialValues, where , whereValues);
    }

    /**
     * Writes 1 or 0 into _new. Writing 0 takes the row out of fetchNewRecords; writing 1 restarts
     * its retry count at the first attempt.
     */
    public void setRecordNew(UUID objectid, String table, boolean set) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_new", set?1:0);

        if (mDb == null || !mDb.isOpen())
            return;

        mDb.update(table, initialValues, "_id = ? ", new String[]{objectid.toString()});
    }


    /**
     * Raises the _new counter by one per call, which moves a row toward the retry limit used by
     * fetchNewRecords.
     */
    public void addRecordNew(UUID objectid, String table) {
        String updateTableSync = "update " + table + " set _new = _new + 1 where _id = ?";

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = mDb.compileStatement(updateTableSync);
            stmt.bindString(1, objectid.toString());
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            mDb.endTransaction();
        }
    }

    /**
     * Raises _dirty by one per call, which moves a row toward the retry limit used by
     * fetchDirtyRecords and getDirtyTaskActivities.
     */
    public void addRecordDirty(UUID objectid, String table) {
        String updateTableSync = "update " + table + " set _dirty = _dirty + 1 where _id = ?";

        if (mDb == null || !mDb.isOpen())
            return;

        mDb.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = mDb.compileStatement(updateTableSync);
            stmt.bindString(1, objectid.toString());
            stmt.executeUpdateDelete();

            mDb.setTransactionSuccessful();
        }
        finally { //end transaction
            mDb.endTransaction();
        }

    }

    /**
     * Removes only customers that belong to no task, meaning a null or empty taskid. A customer
     * copied for a task with the same external code stays.
     */
    public void deleteMASCustomer(String externalcode) {
        if (mDb == null || !mDb.isOpen())
            return;

        if (externalcode == null)
            return;

        //insure that only not taskspecific customers are removed
        String where = "externalcode = ? AND (taskid is null OR taskid = '')";

        mDb.delete("mascustomer", where, new String[]{externalcode});

    }

    /**
     * Removes every customer copy linked to the given task.
     */
    public void deleteMASCustomer(UUID taskId) {
        if (mDb == null || !mDb.isOpen())
            return;
        if (taskId == null)
            return;

        mDb.delete("mascustomer", "taskid = ?", new String[]{taskId.toString()});
    }

    /**
     * Returns the first customer row linked to the task, or null when there is none.
     */
    public MASCustomer getMASCustomerByTaskId(UUID taskId) {
        if (mDb == null || !mDb.isOpen())
            return null;
        if(taskId == null)
            return null;
        MASCustomer customer = null;

        Cursor cursor = mDb.query(true, "mascustomer", null, "taskid = ?", new String[]{taskId.toString()}, null, null, null, null);
        try {

            if (cursor.moveToFirst())
                customer = MASCustomer.getInstance(cursor);
        }
        finally {
            cursor.close();
        }
        return customer;
    }

    /**
     * Matches every mascustomer row with this code, task-bound or not, and returns the first one
     * the query yields.
     */
    public MASCustomer getMASCustomerByExternalCode(String externalcode) {
        if (mDb == null || !mDb.isOpen())
            return null;
        if(externalcode == null)
            return null;
        MASCustomer customer = null;

        String query = "externalcode = ?";
        String[] args = new String[]{externalcode};

        Cursor cursor = mDb.query(true, "mascustomer", null, query, args, null, null, null, null);
        try {
            if (cursor.moveToFirst())
                customer = MASCustomer.getInstance(cursor);
        }
        finally {
            cursor.close();
        }

        return customer;
    }

    /**
     * Reads the master-data customer table, not the task-side mascustomer table.
     */
    public MDSCustomer getMDSCustomerByExternalCode(String externalcode) {
        if (mDb == null || !mDb.isOpen())
            return null;
        if(externalcode == null)
            return null;
        MDSCustomer customer = null;

        Cursor cursor = mDb.query(true, "customer", null, "externalcode = ?", new String[]{externalcode},null, null, null, null);
        try {
            if (cursor.moveToFirst())
                customer = MDSCustomer.getInstance(cursor);
        }
        finally {
            cursor.close();
        }
        return customer;
    }

    public MDSCustomerTemp getMDSCustomerTempByExternalCode(String externalcode) {
        if (mDb == null || !mDb.isOpen())
            return null;
        if(externalcode == null)
            return null;
        MDSCustomerTemp customer = null;

        Cursor cursor = mDb.query(true, "mdscustomertemp", null, "externalcode = ?", new String[]{externalcode},null, null, null, null);
        try {
            if (cursor.moveToFirst())
                customer = MDSCustomerTemp.getInstance(cursor);
        }
        finally {
            cursor.close();
        }
        return customer;
    }


    /**
     * Every whitespace-separated word must appear in at least one of eight customer columns. For
     * example, "main 12" becomes two groups joined with AND, needing 16 arguments. The caller must
     * close the cursor.
     */
    public Cursor filterCustomers(String filter, String order) {
        if (mDb == null || !mDb.isOpen())
            return null;

        // A filter with leading whitespace yields an empty first word. Its pattern "%%" matches
        // any non-null value, so that group does not narrow the result.
        String[] filterArray = filter.split("\\s+");

        List<String> arguments = new ArrayList<>();
        StringBuilder filterQuery = new StringBuilder();
        filterQuery.append("( name LIKE ? OR addressname LIKE ? OR city LIKE ? OR street LIKE ?  OR number LIKE ? OR zipcode LIKE ? OR externalcode LIKE ? OR debtornr LIKE ?)");

        // Each word adds one placeholder group and eight identical arguments, so placeholders and
        // arguments stay in step.
        for (int i = 0; i < filterArray.length; i++) {
            if (i > 0)
                filterQuery.append(" AND ( name LIKE ? OR addressname LIKE ? OR city LIKE ? OR street LIKE ?  OR number LIKE ? OR zipcode LIKE ? OR externalcode LIKE ? OR debtornr LIKE ?)");

            arguments.addAll(Arrays.asList(
                    new String[]{"%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%"})
            );
        }

        return  mDb.query("customer", null, filterQuery.toString(), arguments.toArray(new String[0]), null, null, order);
    }

    /**
     * Works like filterCustomers but matches installation barcode, serial or external code. One
     * row is returned per matching installation, so a customer with two matching installations
     * appears twice.
     */
    public Cursor filterCustomersByInstallation(String filter) {
        if (mDb == null || !mDb.isOpen())
            return null;

        String[] filterArray = filter.split("\\s+");

        List<String> arguments = new ArrayList<>();
        StringBuilder filterQuery = new StringBuilder();
        filterQuery.append("( installation.barcode LIKE ? OR installation.serial LIKE ? OR installation.externalcode LIKE ? )");
        for (int i = 0; i < filterArray.length; i++) {
            if (i > 0)
                filterQuery.append(" AND ( installation.barcode LIKE ? OR installation.serial LIKE ? OR installation.externalcode LIKE ? )");

            arguments.addAll(Arrays.asList(
                    new String[]{"%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%",
                            "%" + filterArray[i] + "%"})
            );
        }

        // Each row holds only the customer id and the installation JSON, not a full customer.
        String query = "SELECT customer._id, installation.json FROM customer, installation WHERE customer._id = installation.customerid AND " + filterQuery.toString();

        return mDb.rawQuery(query, arguments.toArray(new String[0]));
    }


    /**
     * Builds the list of article groups from the article table, one entry per group name.
     */
    public List<ArticleGroup> getArticleGroups() {

        List<ArticleGroup> groups = new ArrayList<>();

        if (mDb == null || !mDb.isOpen())
            return groups;

        // Distinct code and name pairs are grouped by name. Groups with a null or empty name are
        // dropped in the loop below.
        Cursor cursor = mDb.query(true, "article", new String[]{"groupexternalcode", "groupname"}, null, null, "groupname", null, null, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    ArticleGroup group = ArticleGroup.getInstance(cursor);
                    if (group.getName() != null && !group.getName().isEmpty())
                        groups.add(group);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return groups;
    }

    /**
     * @param filter Key to filter description and externalcode of articles
     * @param warehouse Filter articles on the given warehouse, or the aviable stock if null
     * @param group Filter articles on the given groupname, or all if null
     * @param supplier Filter articles on the given supplier, or all if null
     * @param jobTypeCode Filter articles on the given tasktype, or all if null
     * @param order Sort articles, or randomly if null
     * @param zeroAmount Adds an "article IS NOT NULL" condition to the inventory join
     * @return All filtered articles in the selected warehouse
     */
    public Cursor filterArticles(String filter, String warehouse, String group, String supplier, String jobTypeCode, String order, boolean zeroAmount) {

        // Inner whitespace becomes a wildcard. For example, "red  pipe" becomes "red%pipe", and
        // with the surrounding % it matches any text containing "red" followed later by "pipe".
        String newfilter = null;
        if(filter != null)
            newfilter = filter.replaceAll("\\s+", "%");

        if (mDb == null || !mDb.isOpen())
            return null;
        // Arguments are added in the same order as their placeholders appear in the SQL:
        // warehouse, supplier, task type, then group and filter terms. Adding a clause out of this
        // order would shift every later binding.
        List<String> arguments = new ArrayList<>();
        StringBuilder filterQuery = new StringBuilder();
        filterQuery.append("SELECT DISTINCT A._id, A.externalcode, A.description, A.barcode, A.price, A.comments, ");

        // With a warehouse, amounts from several inventory rows for the same article are summed.
        // The GROUP BY near the end is needed for that.
        if (warehouse != null)
            filterQuery.append("SUM(I.amount) AS amount ");
        else
            filterQuery.append("'' AS amount ");

        filterQuery.append("FROM article A ");

        //amount
        if (warehouse != null) {
            // A left join keeps articles without stock in that warehouse. Their summed amount is
            // NULL.
            filterQuery.append("LEFT JOIN inventory I ON A.externalcode = I.article AND I.warehouse = ? ");
            if (zeroAmount)
                filterQuery.append("AND I.article IS NOT NULL ");

            arguments.add(warehouse);
        }


        //supplier
        if (supplier != null) {
            // The supplier narrows the result to articles linked to that supplier code, with each
            // article counted once.
            filterQuery.append("INNER JOIN (SELECT DISTINCT articleid FROM articlesupplier WHERE externalcode = ? ) AS S ON A._id = S.articleid");
            arguments.add(supplier);
        }

        //jobtypecode
        if (jobTypeCode != null) {
            boolean allowEmptyTaskType = NemoApplication.getSettings().masterdataAllowNull();

            // The task type limits articles to those classified for it. When the settings allow
            // empty master data, unclassified articles and classes with no task type also pass.
            filterQuery.append(" INNER JOIN (SELECT DISTINCT articleid FROM articleclass WHERE tasktype = ? ");
            if (allowEmptyTaskType)
                filterQuery.append("OR tasktype IS NULL UNION SELECT _id FROM article WHERE _id NOT IN (SELECT articleid FROM articleclass) ");
            filterQuery.append(") AS C ON A._id = C.articleid ");

            arguments.add(jobTypeCode);
        }

        //where clause
        if (group != null && newfilter != null && !newfilter.isEmpty()) {
            // With both a group and a filter text, the group must match and at least one of the
            // article fields or a supplier code or barcode must contain the text.
            filterQuery.append(" WHERE groupname = ?  AND (A.barcode LIKE ?  OR A.externalcode LIKE ?  OR A.description LIKE ?  OR EXISTS (SELECT 1 FROM articlesupplier WHERE articleid = A._id AND (articlecode LIKE ? OR barcode LIKE ?))) ");
            arguments.addAll(Arrays.asList(new String[]{group, "%" + newfilter + "%", "%" + newfilter + "%", "%" + newfilter + "%", "%" + newfilter + "%", "%" + newfilter + "%"}));
        }
        else if (group != null) {
            filterQuery.append(" WHERE groupname = ? ");
            arguments.add(group);
        } else if (newfilter != null && !newfilter.isEmpty()) {
            filterQuery.append(" WHERE A.barcode LIKE ?  OR A.externalcode LIKE ?  OR A.description LIKE ?  OR EXISTS (SELECT 1 FROM articlesupplier WHERE articleid = A._id AND (articlecode LIKE ? OR barcode LIKE ?)) ");
            arguments.addAll(Arrays.asList(new String[]{"%" + newfilter + "%", "%" + newfilter + "%", "%" + newfilter + "%", "%" + newfilter + "%", "%" + newfilter + "%"}));
        }
        //group by
        if (warehouse != null)
            filterQuery.append(" GROUP BY A._id");

        // Order
        if( order !=null && !order.isEmpty()) {
            // The order value is appended as a column name of the article alias without binding.
            // For example, "description" sorts by A.description.
            filterQuery.append( " ORDER BY A.").append(order);
        }

        return mDb.rawQuery(filterQuery.toString(), arguments.toArray(new String[0]));
    }

    /**
     * @param filter Key to filter barcodes and externalcodes of articles
     * @param supplier Filter articles on the given supplier, or all if null
     * @param warehouse Filter articles on the given warehouse, or the aviable stock if null
     * @param taskType Filter articles on the given tasktype, or all if null
     * @return All filtered articles in the selected warehouse
     */
    public Cursor getArticlesByBarcode(String filter, String supplier, String warehouse, String taskType) {

        if (mDb == null || !mDb.isOpen())
            return null;

        List<String> arguments = new ArrayList<>();
        StringBuilder filterQuery = new StringBuilder();
        filterQuery.append("SELECT DISTINCT A.*, ");

        // MAX over a subquery that already sums per article just returns that sum. For example,
        // rows of 2 and 3 in the warehouse give an amount of 5.
        if (warehouse != null)
            filterQuery.append("MAX(I.amount) AS amount ");
        else
            filterQuery.append("'' AS amount ");

        filterQuery.append("FROM article A ");

        //amount
        if (warehouse != null) {
            // An inner join leaves out articles with no inventory row in the given warehouse,
            // unlike filterArticles.
            filterQuery.append(" INNER JOIN (SELECT article, SUM(amount) AS amount FROM inventory WHERE warehouse = ? GROUP BY article) I ON A.externalcode = I.article ");
            arguments.add(warehouse);
        }
        // The supplier table is always left-joined so that its article codes and barcodes can be
        // matched. A supplier filter only narrows which supplier rows join.
        filterQuery.append(" LEFT JOIN articlesupplier S ON A._id = S.articleid");
        if (supplier != null) {
            filterQuery.append(" AND S.externalcode = ? ");
            arguments.add(supplier);
        }

        if (taskType != null) {
            boolean allowEmptyTaskType = NemoApplication.getSettings().masterdataAllowNull();

            filterQuery.append(" INNER JOIN (SELECT DISTINCT articleid FROM articleclass WHERE tasktype = ? ");
            if (allowEmptyTaskType)
                filterQuery.append("OR tasktype IS NULL UNION SELECT _id FROM article WHERE _id NOT IN (SELECT articleid FROM articleclass) ");
            filterQuery.append(") AS C ON A._id = C.articleid ");

            arguments.add(taskType);
        }
        // Matching is exact. The same code is compared with the article barcode, the article code,
        // and the supplier article code and barcode, so one scan can hit any of them.
        filterQuery.append(" WHERE A.barcode = ?  OR A.externalcode = ?  OR S.articlecode = ?  OR S.barcode = ? ");
        arguments.addAll(Arrays.asList(new String[]{filter, filter, filter, filter}));

        //group by
        if (warehouse != null)
            filterQuery.append(" GROUP BY A._id");

        return mDb.rawQuery(filterQuery.toString(), arguments.toArray(new String[0]));
    }

    /**
     * @param loginname Loginname to get the connected resource
     * @return the connected resource, or null if not found
     */
    public MDSResource getResourceByLoginName(String loginname) {

        if (mDb == null || !mDb.isOpen())
            return null;
        // The comparison ignores case on both sides, so for example "JDoe" finds a row stored as
        // "jdoe". A null login name throws on toLowerCase.
        Cursor cursor = mDb.query("resource", null, "LOWER(loginname) = ?", new String[]{loginname.toLowerCase()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return MDSResource.getInstance(cursor);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Returns the resource's external id, or null when the login name matches no resource.
     */
    public String getResourceExternalByLoginName(String loginname) {

        MDSResource resource = getResourceByLoginName(loginname);
        if (resource != null)
            return resource.externalresourceid;

        return null;
    }


    /**
     * Uses the resource's toString, or returns the fallback text when no resource matches.
     */
    public String getUserByUsername(String username, String nofound) {

        MDSResource resource = getResourceByLoginName(username);
        if (resource != null) {
            return resource.toString();
        }
        else {
            return nofound;
        }

    }

    /**
     * Will get an resource from the resources masterdata, and format the string according to the given strings and the given pattern (fieldname, formatsign(number)) If desired field doesn't fit, input will be the input that you gave, then format will be ignored
     *
     * @param username Loginname of the user
     * @param nofound Return string when there is no user found
     * @param formatStrings String to describe in which order you want what from the resource
     * @return formatted string of the formatStrings with resource information inserted
     */
    public String getUserByUsernameFormatted(String username, String nofound, String[] formatStrings) {

        MDSResource resource = getResourceByLoginName(username);
        if (resource != null) {
            String result = "";

            // Each entry adds one piece. A field name, optionally followed by [n], is replaced by
            // that field's value cut to n characters. For example, "name[3]" with a name field of
            // "abcdef" adds "abc". Empty entries are skipped.
            for (String currentFormat : formatStrings) {
                if (currentFormat.isEmpty()) {
                    continue;
                }

                int startOfTag = currentFormat.indexOf("[");
                String copy = currentFormat;
                if (startOfTag > -1) {
                    copy = currentFormat.substring(0, startOfTag);
                }
                // Text before the bracket that is not blank is always looked up as a field name.
                // Non-blank text that names no field becomes empty, so only whitespace-only
                // entries such as " " pass through as literal separators.
                if (!copy.trim().isEmpty()) {
                    copy = getValueFromField(copy.trim(), resource).trim();
                }

                // The length limit only cuts text, never pads it. For example, "name[10]" with
                // "abc" stays "abc".
                if (isNumberBetweenSquareBrackets(currentFormat)) {
                    int sizeRequired = getNumber(currentFormat);
                    if (sizeRequired < copy.length()) {
                        copy = copy.substring(0, sizeRequired);
                    }
                }
                result += copy;
            }
            return result;

        }
        else {
            return nofound;
        }
    }

    /**
     * Reads a public field by reflection, using the lowercased name. A missing or inaccessible
     * field, or a null value, gives an empty string. Non-string values are turned into text with
     * toString.
     */
    String getValueFromField(String fieldname, Object object) {
        try {
            Field field = object.getClass().getField(fieldname.toLowerCase());
            Class<?> type = field.getType();
            Object value  = field.get(object);
            if (value != null) {
                if (type.isInstance("")) {
                    return (String) value;
                }
                else {
                    return value.toString();
                }
            }
        }catch (IllegalAccessException | NoSuchFieldException ignored){

        }

        return "";
    }

    /**
     * True when the text contains a number in square brackets anywhere, for example "name[5]", but
     * not "name[]" or "name[x]".
     */
    boolean isNumberBetweenSquareBrackets(String string) {
        return string.matches(".*\\[\\d+\\].*");
    }

    /**
     * Returns the first bracketed number. For example, "a[3]b[7]" gives 3. It returns -1 when
     * there is none.
     */
    int getNumber(String string) {
        Pattern pattern = Pattern.compile("\\[(\\d+)\\]");
        Matcher matcher = pattern.matcher(string);

        if(matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return -1;
    }

    /**
     * Unlike getNumber, the loop keeps the last match. For example, "a[x]b[y]" gives "y". It
     * returns an empty string when there are no brackets.
     */
    static String getStringBetweenSquareBrackets(String string) {
        String result = "";
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(string);
        while (matcher.find())
            result = matcher.group(1);
        return result;
    }

    /**
     * @param collection Collection the code belongs to
     * @param internalcode internalcode of the selected code
     * @return a cursor with the result of the selection
     */
    @SuppressWarnings("unused")
    public Cursor getCodeByInternalCode(String collection, String internalcode) {

        // The caller owns the returned cursor and must close it.
        if (mDb == null || !mDb.isOpen())
            return null;

        //creates filter query
        String selection = "collection = ? AND internalcode = ?";
        return mDb.query("codes", null, selection, new String[]{collection, internalcode}, null, null, null);
    }

    /**
     * @param collection Collection the code belongs to
     * @param externalcode externalcode of the selected code
     * @return a cursor with the result of the selection
     */
    @SuppressWarnings("unused")
    public Cursor getCodeByExternalCode(String collection, String externalcode) {

        // The caller owns the returned cursor and must close it.
        if (mDb == null || !mDb.isOpen())
            return null;

        //creates filter query
        String where = "collection = ? AND externalcode = ?";

        return mDb.query("codes", null, where, new String[]{collection, externalcode}, null, null, null);
    }


    /**
     * Converts every code of the collection with the class's static getInstance. Rows that fail to
     * convert are skipped rather than stopping the list.
     */
    public <T extends IMASObject> List<T> fetchAllCodes(Class<T> c, String collection) {

        List<T> objects = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return objects;

        Cursor cursor = mDb.query("codes", null, "collection = ?", new String[]{collection}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    T object = getMASObjectFromCursor(cursor, c);
                    if (object != null)
                        objects.add(object);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return objects;

    }

    /**
     * @param collection Collection name of the objects
     * @return Number of fetched objects
     */
    public int countAllCodes(String collection) {

        // Counts in SQL with count(*) instead of loading rows.
        if (mDb == null || !mDb.isOpen())
            return 0;

        String query = "select count(*) from codes where collection = ?";

        String[] args = new String[]{collection};
        //raw query
        Cursor cursor = mDb.rawQuery(query, args);

        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0);

            return 0;
        }
        finally {
            cursor.close();
        }

    }


    /**
     * The filter is raw SQL placed after WHERE. It must be non-empty, and its placeholders must
     * match args in number and order. The table comes from Utils.getMASObjectTable for the class.
     */
    public <T extends IMASObject> List<T> fetchAllFromCollection(Class<T> c, String filter, String[] args) {
        List<T> objects = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return objects;

        String sqllite_table = Utils.getMASObjectTable(c);

        String query = "select * from " + sqllite_table + " WHERE " + filter;


        Cursor cursor = mDb.rawQuery(query, args);

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    T object = getMASObjectFromCursor(cursor, c);
                    if (object != null)
                        objects.add(object);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return objects;
    }


    /**
     * Counts non-timesheet tasks in the given states. With a date, only tasks that have an
     * allocation on that calendar day are counted. A task with two allocations on that day still
     * counts once.
     */
    public int countTasksByStatus(Date date, String... status) {

        String[] statusIn = new String[status.length];
        List<String> arguments = new ArrayList<>();

        if (mDb == null || !mDb.isOpen())
            return 0;

        for (int i = 0; i < status.length; i++) {
            statusIn[i] = "state = ? ";
            arguments.add(status[i]);
        }

        // The states are ORed inside parentheses. For example, "New" and "Started" give "(state =
        // ? OR state = ?)", so the exclusion added next applies to both.
        String filter = "(" + TextUtils.join(" OR ", statusIn) + ")";

        // When an indirect timesheet task type is configured, tasks of that type are left out.
        // Otherwise every task of class Timesheet is left out.
        if(NemoApplication.getSettings().indirectTimesheetTypeCode() != null && !NemoApplication.getSettings().indirectTimesheetTypeCode().isEmpty())
        {
            filter += " AND tasktype != ?";
            arguments.add(NemoApplication.getSettings().indirectTimesheetTypeCode());
        }
        else
        {
            filter += " AND taskclass != ?";
            arguments.add("Timesheet");

        }

        // The day filter cannot be done in SQL because allocations are stored as JSON. Each
        // matching task is parsed here and checked allocation by allocation.
        if (date != null) {

            String[] args = new String[arguments.size()];
            arguments.toArray(args);

            String query = "select allocations from task where " + filter;

            Cursor cursor = mDb.rawQuery(query, args);
            Calendar tempStartCal = Calendar.getInstance();
            Calendar filterCal = Calendar.getInstance();
            filterCal.setTime(date);

            int count = 0;
            try {
                if (cursor.moveToFirst()) {

                    while (!cursor.isAfterLast()) {
                        // The inner break stops at the first allocation on the requested day, so
                        // each task adds at most one to the count.
                        for (Allocation allocation : MinimalTask.getAllocationsFromJson(cursor.getString(0))) {
                            tempStartCal.setTime(allocation.timestamp);
                            if (Utils.DateUtils.isSameDay(tempStartCal, filterCal)) {
                                count++;
                                break;
                            }
                        }
                        cursor.moveToNext();
                    }
                }
            }
            finally {
                cursor.close();
            }

            return count;
        }
        else
        {

            String[] args = new String[arguments.size()];
            arguments.toArray(args);

            String query = "select count(*) from task where " + filter;

            //raw query
            Cursor cursor = mDb.rawQuery(query, args);

            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(0);

                return 0;
            }
            finally {
                cursor.close();
            }

        }

    }

    /**
     * Counts tasks that share the workorder. When taskid is given, the task with that internal id
     * is not counted.
     */
    private int countTasksByWorkOrder(String workordernr, UUID taskid) {

        if (mDb == null || !mDb.isOpen())
            return 0;

        Cursor cursor;
        // Leaving the given task out of the count lets removePlanned see whether any other task
        // still uses the workorder.
        if (taskid != null) {

            String query = "select count(*) from task where workorderid = ?  AND _id != ?";
            //raw query
            cursor = mDb.rawQuery(query, new String[]{workordernr, taskid.toString()});
        }
        else {
            String query = "select count(*) from task where workorderid = ? ";

            //raw query
            cursor = mDb.rawQuery(query, new String[]{workordernr});
        }
        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0);

            return 0;
        }
        finally {
            cursor.close();
        }

    }

    /**
     * Returns the internal id of the task with this workorder and task number, or null when there
     * is no match.
     */
    public UUID getTaskInternalId(String workordernr, String taskid) {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query("task", new String[]{"_id"}, "workorderid = ? AND taskid = ?", new String[]{workordernr, taskid}, null, null, null);
        try {
            if (cursor.moveToFirst())
                return getFieldUUID(cursor, "_id");
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Same match as getTaskInternalId but returns the whole task.
     */
    public Task getTaskByTaskIdAndWorkorderID(String workordernr, String taskid) {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query("task", null, "workorderid = ? AND taskid = ?", new String[]{workordernr, taskid}, null, null, null);
        try {

            if (cursor.moveToFirst())
                return Task.getInstance(cursor);
        }
        finally {
            cursor.close();
        }
        return null;
    }


    /**
     * Returns one row per task and planned-item pair, linked by workorder or by task id. Ordering
     * by task id keeps all rows of one task together. The table name is pasted in, so it must be a
     * known planned table.
     */
    public Cursor fetchAllTasksWithPlanned(String plannedType) {

        if (mDb == null || !mDb.isOpen())
            return null;

        String selectQuery = "select tsk._id, tsk.allocations, plnd.json from task tsk, "+ plannedType +" plnd WHERE tsk.workorderid = plnd.workorderid OR plnd.taskid = tsk._id ORDER BY tsk._id";

        return mDb.rawQuery(selectQuery, null);
    }

    /**
     * The active states are New, Available, Interrupted, Started and Travel. Finished and
     * Unfinished tasks are left out.
     */
    public Cursor fetchAllTasks(String excludeTaskType, String[] columns) {

        if (mDb == null || !mDb.isOpen())
            return null;

        return fetchAllTasksByStatus(null, excludeTaskType, columns, null, "New", "Available", "Interrupted", "Started", "Travel");
    }

    public Cursor fetchAllTasks(String excludeTaskType, String[] columns,String[] filters) {
        return fetchAllTasksByStatus(null, excludeTaskType, columns, filters, "New", "Available", "Interrupted", "Started", "Travel");
    }

    /**
     * Builds an ORed state filter and then applies one exclusion: ids to skip if given, otherwise
     * a task type if given, otherwise the Timesheet class. Up to five search words can narrow the
     * result further. The caller must close the cursor.
     */
    public Cursor fetchAllTasksByStatus(UUID[] excludeIds, String excludeTaskType, String[] columns, String[] filters, String... status) {

        String[] statusIn = new String[status.length];
        List<String> arguments = new ArrayList<>();

        if (mDb == null || !mDb.isOpen())
            return null;

        for (int i = 0; i < status.length; i++) {
            statusIn[i] = "state = ? ";
            arguments.add(status[i]);
        }

        StringBuilder filter = new StringBuilder(TextUtils.join(" OR ", statusIn));

        // Excluded ids take priority. When ids are given, neither the task type nor the Timesheet
        // class is excluded, so timesheet tasks can appear in the result.
        if (excludeIds != null && excludeIds.length > 0) {
            filter = new StringBuilder("(" + filter + ") AND _id != ?");
            arguments.add(excludeIds[0].toString());

            for (int i = 1; i < excludeIds.length; i++) {
                filter.append("AND _id != ?");
                arguments.add(excludeIds[i].toString());
            }
        } else if (excludeTaskType != null && !excludeTaskType.isEmpty()) {
            // An excluded task type replaces the default Timesheet class exclusion rather than
            // adding to it.
            filter = new StringBuilder("(" + filter + ") AND tasktype != ?");
            arguments.add(excludeTaskType);
        } else {
            filter = new StringBuilder("(" + filter + ") AND taskclass != ?");
            arguments.add("Timesheet");
        }

        //add filter query
        if (filters != null && filters.length > 0) {
            StringBuilder filterQuery = new StringBuilder(" AND (");

            // Words beyond the fifth are ignored. For example, with seven words only the first
            // five narrow the result.
            int maxFilterWords = 5;

            for (int i=0;filters.length > i && i<maxFilterWords;i++){
                String filterString = filters[i];
                // Each word forms its own group of ten ORed columns, and the groups are ANDed. For
                // example, two words give " AND (…) AND (…)" with 20 arguments.
                if (!filterQuery.toString().equals(" AND ("))
                    filterQuery.append(") AND (");
                filterQuery.append("description1 LIKE ? OR description2 LIKE ? OR comments LIKE ? OR externalworkorderid LIKE ? OR externaltaskid LIKE ? OR name LIKE ? OR street LIKE ? OR number LIKE ? OR city LIKE ? OR zipcode LIKE ?");

                arguments.addAll(Arrays.asList(new String[]{"%"+filterString+"%","%"+filterString+"%","%"+filterString+"%","%"+filterString+"%","%"+filterString+"%","%"+filterString+"%","%"+filterString+"%","%"+filterString+"%","%"+filterString+"%","%"+filterString+"%"}));
            }
            filterQuery.append(")");
            filter.append(filterQuery);
        }

        String[] args = new String[arguments.size()];
        arguments.toArray(args);

        return mDb.query("task", columns, filter.toString(), args, null, null, null);


    }

    /**
     * The values are compared against taskclass and joined with OR.
     */
    public Cursor fetchTasksByClass(String[] columns, String... taskClasses) {

        List<String> arguments = new ArrayList<>();
        String[] taskClassIn = new String[taskClasses.length];

        if (mDb == null || !mDb.isOpen())
            return null;

        // Each class adds one placeholder and one argument, so the ORed filter and the argument
        // array stay the same length.
        for (int i = 0; i < taskClasses.length; i++) {
            taskClassIn[i] = "taskclass = ? ";
            arguments.add(taskClasses[i]);
        }
        String filter = TextUtils.join(" OR ", taskClassIn);

        String[] args = new String[arguments.size()];
        arguments.toArray(args);

        return mDb.query("task", columns, filter, args, null, null, null);

    }


    public Cursor fetchIndirectTasks(String[] columns) {

        //fetch all indirect tasks
        if (mDb == null || !mDb.isOpen())
            return null;

        // With an indirect timesheet type configured, only timesheet tasks of that type are
        // returned. Otherwise all Timesheet-class tasks are returned.
        if(NemoApplication.getSettings().indirectTimesheetTypeCode() != null && !NemoApplication.getSettings().indirectTimesheetTypeCode().isEmpty())
            return mDb.query("task", columns, "taskclass = ? AND tasktype = ?", new String[]{"Timesheet", NemoApplication.getSettings().indirectTimesheetTypeCode()}, null, null, null);

        return mDb.query("task", columns, "taskclass = ?", new String[]{"Timesheet"}, null, null, null);

    }

    /**
     * Return a Cursor positioned at the object that matches the given id
     *
     * @param id id of Object to retrieve
     * @param table the table name
     * @return Cursor positioned to matching Object, if found
     */
    public Cursor fetchObjectById(UUID id, String table) throws SQLException {

        if (id == null)
            return null;

        if (mDb == null || !mDb.isOpen())
            return null;

        // A distinct query on the unique id, so at most one row is expected.
        Cursor cursor = mDb.query(true,table, null, "_id = ?", new String[]{id.toString()}, null, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
        }
        catch (Exception e) {
            NewRelic.recordHandledException(e);
        }
        // The cursor is returned open and positioned on its row when one exists. Callers such as
        // getMASObject must check getCount and close it.
        return cursor;
    }

    /**
     * Looks for any task other than the given one that is Started, Travel or Interrupted. When an
     * id is passed, the id exclusion in fetchAllTasksByStatus takes the place of the indirect
     * task-type exclusion.
     */
    public boolean isThereAnActiveTask(UUID idTask) {
        UUID[] excludeTasks = null;
        if (idTask != null)
            excludeTasks = new UUID[]{idTask};

        boolean activeTask = false;
        Cursor cursor = fetchAllTasksByStatus(excludeTasks,
                NemoApplication.getSettings().indirectTimesheetTypeCode(),
                new String[]{"_id"},
                null,
                "Started",
                "Travel",
                "Interrupted");

        if (cursor != null) {
            try {
                activeTask = cursor.moveToFirst();
            }
            finally {
                cursor.close();
            }
        }
        return activeTask;

    }

    public DmsDocument getDocumentByExternalCode(String externalcode) {
        return getDocumentByExternalCode(externalcode, null, null);
    }

    public DmsDocument getDocumentByExternalCode(String externalcode, UUID taskId) {
        return getDocumentByExternalCode(externalcode, taskId , null);
    }

    public DmsDocument getDocumentByExternalCode(String externalcode, String settingName) {
        return getDocumentByExternalCode(externalcode, null , settingName);
    }

    /**
     * Picks the lookup by what is supplied. A setting name wins over a task id, and with neither
     * only the external code is matched.
     */
    private DmsDocument getDocumentByExternalCode(String externalcode, UUID taskId, String settingName) {

        if (mDb == null || !mDb.isOpen())
            return null;

        DmsDocument document = null;
        if (externalcode == null || externalcode.isEmpty())
            return null;

        Cursor cursor = null;
        if (settingName != null)
            cursor = mDb.query(true, "documents", null, "externalcode = ? AND settingname = ?", new String[]{externalcode, settingName}, null, null, null, null);
        else if (taskId != null)
            cursor = mDb.query(true, "documents", null, "externalcode = ? AND taskid = ?", new String[]{externalcode, taskId.toString()}, null, null, null, null);
        else
            cursor = mDb.query(true, "documents", null, "externalcode = ?", new String[]{externalcode}, null, null, null, null);

        if (cursor == null)
            return null;
        try {

            // A missing row is turned into an exception so that the catch below logs the same
            // warning as a failed read. The method then returns null.
            if (cursor.moveToFirst())
                return new DmsDocument(cursor);
            else
                throw new Exception("Document with external code " + externalcode + " not found.");
        }
        catch (Exception e) {
            LogInstrumentation.w(TAG, "Document exception " + e.getMessage());
        }
        finally {
            cursor.close();
        }

        return document;
    }

    /**
     * Looks a document up by its file hash. It returns null when the hash is null, no row matches
     * or the row cannot be read.
     */
    public DmsDocument getDocumentByHash(String hash) {
        if (mDb == null || !mDb.isOpen())
            return null;

        DmsDocument document = null;

        if (hash != null) {
            Cursor cursor = mDb.query(true, "documents", null, "filehash = ?", new String[]{hash}, null, null, null, null);

            if (cursor == null)
                return null;

            try {
                if (cursor.moveToFirst())
                    document = new DmsDocument(cursor);
            }
            catch (Exception e) {
                LogInstrumentation.w(TAG, "Document exception " + e.getMessage());
            }
            finally {
                cursor.close();
            }

        }

        return document;
    }

    /**
     * Returns the task's documents whose content type contains "image", optionally restricted to
     * the listed external codes. It returns an empty list when the handle is closed or the task id
     * is null.
     */
    public List<DmsDocument> getImagesByTaskId(UUID taskId, List<String> externalcodes) {

        List<DmsDocument> documents = new ArrayList<>();

        String where = "taskid = ? AND contenttype LIKE ?";
        String[] whereArgs = null;

        //filter on taskid
        Cursor cursor = null;
        if (mDb != null && mDb.isOpen() && taskId != null) {

            List<String> args = new ArrayList<>();
            args.add(taskId.toString());
            args.add("%image%");

            // Each listed code adds an ORed equality inside one parenthesised group. For example,
            // two codes give " AND (externalcode = ? OR externalcode = ?)", keeping the task and
            // type filters ANDed around them.
            if (externalcodes != null && !externalcodes.isEmpty()) {

                where += " AND (";

                for (int i =0; externalcodes.size() > i; i++){
                    if (i > 0)
                        where += " OR ";
                    where += "externalcode = ?";
                    args.add(externalcodes.get(i));
                }

                where += ")";

            }

            whereArgs = new String[args.size()];
            args.toArray(whereArgs);

            cursor = mDb.query(true, "documents", null, where,whereArgs,null,null,null,null);
        }

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0)
                    documents = getDmsObject(cursor, DmsDocument.class);
            }
            finally {
                cursor.close();
            }
        }

        return documents;
    }

    public List<DmsDocument> getDocumentsByTaskId(UUID taskId) {
        return getDocumentsByTaskId(taskId, null);
    }

    /**
     * Same construction as getImagesByTaskId without the content-type filter, so every document of
     * the task is returned.
     */
    public List<DmsDocument> getDocumentsByTaskId(UUID taskId, List<String> externalcodes) {

        List<DmsDocument> documents = new ArrayList<>();

        String where = "taskid = ?";
        String[] whereArgs = null;

        //filter on taskid
        Cursor cursor = null;
        if (mDb != null && mDb.isOpen() && taskId != null) {

            List<String> args = new ArrayList<>();
            args.add(taskId.toString());

            if (externalcodes != null && !externalcodes.isEmpty()) {

                where += " AND (";

                for (int i =0; externalcodes.size() > i; i++){
                    if (i > 0)
                        where += " OR ";
                    where += "externalcode = ?";
                    args.add(externalcodes.get(i));
                }

                where += ")";

            }

            whereArgs = new String[args.size()];
            args.toArray(whereArgs);

            cursor = mDb.query(true, "documents", null, where,whereArgs,null,null,null,null);
        }

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0)
                    documents = getDmsObject(cursor, DmsDocument.class);
            }
            finally {
                cursor.close();
            }
        }

        return documents;
    }

    /**
     * Documents marked deleted are not counted.
     */
    public int countDocumentsByExternalCode(String externalcode) {

        Cursor cursor = null;
        if (mDb != null && mDb.isOpen() && externalcode != null) {
            String query = "select count(*) from documents WHERE externalcode = ? AND _deleted = 0";
            cursor = mDb.rawQuery(query, new String[]{externalcode});
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(0);

                return 0;
            }
            finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Documents marked deleted are not counted.
     */
    public int countDocumentsByTaskId(UUID taskId) {

        Cursor cursor = null;
        if (mDb != null && mDb.isOpen() && taskId != null) {
            String query = "select count(*) from documents WHERE taskid = ? AND _deleted = 0";
            cursor = mDb.rawQuery(query, new String[]{taskId.toString()});
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(0);

                return 0;
            }
            finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the first document stored for the setting, or null.
     */
    public DmsDocument getDocumentBySettingName(String settingName) {

        Cursor cursor = null;
        if (mDb != null && mDb.isOpen() && settingName != null)
            cursor = mDb.query(true, "documents", null, "settingname = ?", new String[]{settingName}, null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return new DmsDocument(cursor);
            }
            finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Removes every document of the setting except the one with the given external code and
     * returns how many rows were deleted. Exceptions propagate after the rollback.
     */
    public int deleteSettingDocument(String externalcode, String settingname) {

        int affectedRows = 0;

        if (mDb == null || !mDb.isOpen())
            return affectedRows;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("DELETE FROM documents WHERE settingname = ? AND externalcode != ?");
            stmt.bindString(1, settingname);
            stmt.bindString(2, externalcode);

            affectedRows = stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        } finally {
            //End the transaction
            mDb.endTransaction();
        }

        return affectedRows;

    }

    /**
     * Walks the whole cursor from the first row. Only DmsDocument is built; any other class gives
     * an empty list. The caller keeps ownership of the cursor.
     */
    public <T extends IMASObject> List<T> getDmsObject(Cursor cursor, Class<T> classType) {
        List<T> objects = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    if (classType == DmsDocument.class)
                        objects.add( (T) new DmsDocument(cursor));

                    cursor.moveToNext();
                }

            }
        }

        return objects;
    }

    /**
     * Calls the static getInstance(Cursor) declared on the class itself. getDeclaredMethod does
     * not find inherited methods, so each class needs its own. Any failure, including an exception
     * thrown inside getInstance, is logged with the same message and gives null.
     */
    public <T  extends IMASObject> T getMASObjectFromCursor(Cursor cursor, Class<T> classType){

        try {
            Method instanceMethod = classType.getDeclaredMethod("getInstance", Cursor.class);
            return (T)instanceMethod.invoke(classType, cursor);
        } catch (Exception e) {
            LogInstrumentation.e("getObjFromCursor", classType.getSimpleName() + " has no static method getInstance(Cursor)!");
            return null;
        }
    }

    /**
     * Returns the task's activities whose _dirty counter lies from 1 to the retry limit, using the
     * same bounds as fetchDirtyRecords.
     */
    public Cursor getDirtyTaskActivities(String taskid) {
        int retryCount = NemoApplication.getSettings().getRetryCount();

        if (mDb == null || !mDb.isOpen())
            return null;

        String selection = "_dirty BETWEEN ? AND ? AND taskid = ?";

        return mDb.query("activity", null, selection, new String[]{"1",Integer.toString(retryCount), taskid}, null, null, null);

    }

    /**
     * Counts by loading the _id column and taking the cursor size, with the usual selection and
     * arguments.
     */
    public <T extends IMASObject> int countAllObjects(Class<T> c, String selection, String[] selection_args) {

        String SQL_TABLE_NAME = Utils.getMASObjectTable(c);

        if (mDb == null || !mDb.isOpen())
            return 0;

        Cursor cursor = mDb.query(SQL_TABLE_NAME, new String[]{"_id"}, selection, selection_args, null, null, null);
        try {
            return cursor.getCount();
        }
        finally {
            cursor.close();
        }

    }

    /**
     * The condition is raw SQL after WHERE, so it must be non-empty and its placeholders must
     * match selection_args.
     */
    public <T extends IMASObject> int countRecords(Class<T> c, String query, String[] selection_args) {

        String SQL_TABLE_NAME = Utils.getMASObjectTable(c);

        if (mDb == null || !mDb.isOpen())
            return 0;

        query = "select count(*) from " + SQL_TABLE_NAME + " WHERE " + query;

        //raw query
        Cursor cursor = mDb.rawQuery(query, selection_args);
        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0);

            return 0;
        }
        finally {
            cursor.close();
        }
    }

    public <T extends IMASObject> List<T> getAllObjects(Class<T> c, String selection, String[] selection_args) {
        return getAllObjects(c, selection, selection_args, null);
    }

    /**
     * A null selection returns every row of the class's table, in the given order or SQLite's own
     * order when that is null.
     */
    public <T extends IMASObject> List<T> getAllObjects(Class<T> c, String selection, String[] selection_args, String order) {

        String SQL_TABLE_NAME = Utils.getMASObjectTable(c);

        List<T> objects = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return objects;

        Cursor cursor = mDb.query(SQL_TABLE_NAME, null, selection, selection_args, null, null, order);
        try {

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    T object = getMASObjectFromCursor(cursor, c);
                    if (object != null)
                        objects.add(object);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return objects;

    }

    public <T extends IMASObject> List<T> getObjects(Class<T> c, String selection, String[] selection_args, Integer offset, Integer limit, String order) {

        String SQL_TABLE_NAME = Utils.getMASObjectTable(c);

        String queryLimit = null;
        // Paging applies only when both offset and limit are given. For example, offset 20 and
        // limit 10 give "20,10", which is rows 21 to 30. With only one of them, every matching row
        // is returned.
        if (offset != null && limit != null){
            queryLimit = String.format(Locale.US, "%d,%d", offset, limit);
        }

        List<T> objects = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return objects;

        Cursor cursor = mDb.query(SQL_TABLE_NAME, null, selection, selection_args, null, null, order , queryLimit);

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    T object = getMASObjectFromCursor(cursor, c);
                    if (object != null)
                        objects.add(object);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return objects;

    }

    /**
     * Returns null for a null id, a closed handle, no matching row or a class without
     * getInstance(Cursor). The cursor from fetchObjectById is always closed here.
     */
    public <T extends IMASObject> T getMASObject(UUID id, Class<T> c) {

        String SQL_TABLE_NAME = Utils.getMASObjectTable(c);

        Cursor cursor = fetchObjectById(id, SQL_TABLE_NAME);
        if (cursor != null) {

            try {
                if (cursor.getCount() > 0)
                    return getMASObjectFromCursor(cursor, c);
            }
            finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first temporary status row for the task, or null. The task id must not be null.
     */
    public TaskTempStatus getTaskTempStatus(UUID taskid) {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query(true,TaskTempStatus.getTable(), null, "taskid = ?", new String[]{taskid.toString()}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return TaskTempStatus.getInstance(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Never returns null. When there is no handle or no settings row, a freshly constructed
     * Settings is returned instead.
     */
    public Settings getSettings() {

        Settings settings = null;
        if (mDb == null || !mDb.isOpen())
            return new Settings();

        Cursor cursor = mDb.query(true,"settings", null, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                settings = Settings.getInstance(cursor);
            }
        }
        finally {
            cursor.close();
        }
        if (settings == null)
            return new Settings();
        return settings;
    }

    public Translation getTranslations() {

        Translation translation = null;
        if (mDb == null || !mDb.isOpen())
            return new Translation();

        // A missing translation table makes the query throw. That failure is logged and treated
        // like an empty table, giving a fresh Translation.
        try {
            Cursor cursor = mDb.query(true, "translation", null, null, null, null, null, null, null);
            try {
                if (cursor.moveToFirst())
                    translation = Translation.getInstance(cursor);
            }
            finally {
                cursor.close();
            }
        }
        catch (Exception e) {
            LogInstrumentation.w(TAG, "No such table translation");
        }

        if (translation == null)
            return new Translation();

        return translation;
    }

    /**
     * Exact match on the external code. The first matching article or null is returned.
     */
    public Article getArticle(String externalcode) {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query(true,"article", null, "externalcode = ?", new String[]{externalcode}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return Article.getInstance(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    public Article getArticle(UUID id) {
        return getMASObject(id, Article.class);
    }

    /**
     * Returns the first row of the ownwarehouse table, or null when it is empty.
     */
    public OwnWarehouse getOwnWarehouse() {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query(true,"ownwarehouse", null, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new OwnWarehouse(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Exact match on the external code. The first matching warehouse or null is returned.
     */
    public Warehouse getWarehouseByExternalCode(String externalcode) {

        if (mDb == null || !mDb.isOpen())
            return null;

        if (externalcode == null)
            return null;

        Cursor cursor = mDb.query(true, "warehouse", null, "externalcode = ?", new String[]{externalcode}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new Warehouse(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    public Warehouse getWarehouse(UUID id) {
        return getMASObject(id,Warehouse.class);
    }


    public List<PlannedMaterial> getPlannedMaterials(String workorderid, UUID taskid) {
        // Rows with an empty task id and an empty workorder id apply to every task and are always
        // included, along with rows for this workorder or this task. The task id must not be null.
        String where = " (taskid = '' AND workorderid = '') OR workorderid = ? OR taskid = ?";
        String[] whereArgs = new String[]{workorderid, taskid.toString()};

        return getAllObjects(PlannedMaterial.class, where, whereArgs);
    }

    public List<PlannedEquipment> getPlannedEquipment(String workorderid, UUID taskid) {
        String where = " (taskid = '' AND workorderid = '') OR workorderid = ? OR taskid = ?";
        String[] whereArgs = new String[]{workorderid, taskid.toString()};

        return getAllObjects(PlannedEquipment.class, where, whereArgs);
    }


    /**
     * Deletes planned rows of the given type table. Rows keyed by the workorder go when no other
     * task uses it; otherwise only this task's rows go. The type is pasted in as a table name.
     */
    public void removePlanned(String workorderid, UUID taskid, String type) {

        // Counted before the handle check because countTasksByWorkOrder checks the handle itself
        // and returns 0 when it is closed, after which the check below stops the method.
        int tasksWithWorkOrder = countTasksByWorkOrder(workorderid, taskid);

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt;
            //no other tasks with this workorder => delete by workorder, otherwise by task
            if (tasksWithWorkOrder == 0) {
                stmt = mDb.compileStatement("delete from " + type + " WHERE workorderid = ? ");
                stmt.bindString(1, workorderid);

            } else {
                stmt = mDb.compileStatement("delete from " + type + " WHERE taskid = ? ");
                stmt.bindString(1, taskid.toString());
            }
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            mDb.endTransaction();
        }

    }

    /**
     * Counts orders whose _dirty flag is 0 that belong to the task or to no task. With a null task
     * id only unassigned orders count.
     */
    public int countOrders(UUID taskid) {

        if (mDb == null || !mDb.isOpen())
            return 0;

        Cursor cursor;
        if (taskid != null) {

            String query = "select count(*) from orders WHERE _dirty = 0 AND (taskid = ? OR taskid is null OR taskid = '')";
            //raw query
            cursor = mDb.rawQuery(query, new String[]{taskid.toString()});
        }
        else {
            String query = "select count(*) from orders WHERE _dirty = 0 AND (taskid is null OR taskid = '')";
            cursor = mDb.rawQuery(query, null);
        }

        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0);

            return 0;
        }
        finally {
            cursor.close();
        }

    }


    /**
     * Deletes every temporary status row of the task. Exceptions propagate after the rollback.
     */
    public void deleteTaskTempStatus(UUID taskid) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("delete from tasktempstatus WHERE taskid = ?");
            stmt.bindString(1, taskid.toString());
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Removes the article's class and supplier links in one transaction, so either both deletes
     * commit or neither does.
     */
    public void deleteArticleChildren(UUID internalid) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement class_stmt = mDb.compileStatement("delete from articleclass WHERE articleid = ?");
            class_stmt.bindString(1, internalid.toString());
            class_stmt.executeUpdateDelete();

            SQLiteStatement supplier_stmt = mDb.compileStatement("delete from articlesupplier WHERE articleid = ?");
            supplier_stmt.bindString(1, internalid.toString());
            supplier_stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Writes one supplier link for the article. Null supplier fields are stored as empty strings,
     * so later equality matches compare against "".
     */
    public void insertArticleSupplier(UUID internalid, Supplier supplier) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement supplier_stmt = mDb.compileStatement("Insert or Replace into articlesupplier (articleid, externalcode, barcode, articlecode) values(?,?,?,?)");
            supplier_stmt.bindString(1, internalid.toString());
            supplier_stmt.bindString(2, supplier.externalcode != null ? supplier.externalcode : "");
            supplier_stmt.bindString(3, supplier.barcode != null ? supplier.barcode : "");
            supplier_stmt.bindString(4, supplier.articlecode != null ? supplier.articlecode : "");

            supplier_stmt.executeInsert();
            mDb.setTransactionSuccessful();
        }
        catch(Exception ex){
            NewRelic.recordHandledException(ex);
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Stores the article class as JSON next to its external code and task type. Insert or Replace
     * overwrites a row that conflicts on a unique key of articleclass.
     */
    public void insertTaskType(UUID internalid, ArticleClass articleclass, String jobtype) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();
        try {
            SQLiteStatement class_stmt = mDb.compileStatement("Insert or Replace into articleclass (articleid, articleclassexternal, articleclass, tasktype) values(?,?,?,?)");
            class_stmt.bindString(1, internalid.toString());
            class_stmt.bindString(2, articleclass.externalcode); //external
            class_stmt.bindString(3, Utils.getGson(true).toJson(articleclass)); //json
            class_stmt.bindString(4, jobtype); //tasktype

            class_stmt.executeInsert();
            mDb.setTransactionSuccessful();
        }
        catch(Exception ex){
            NewRelic.recordHandledException(ex);
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Stores the changed appointment as JSON in the task row without loading the task. Exceptions
     * propagate after the rollback.
     */
    public void saveAppointment(UUID internalid, Appointment changedappointment) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement update_stmt = mDb.compileStatement("Update task set changedappointment = ? where _id = ?");

            update_stmt.bindString(1, Utils.getGson(true).toJson(changedappointment)); //json
            update_stmt.bindString(2, internalid.toString()); //task id

            update_stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }



    /**
     * Empties the named table inside one transaction. The name is pasted into the SQL.
     */
    @SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
    private void deleteTable(String table) {
        if (mDb == null || !mDb.isOpen())
            return;
        //Start a transaction
        mDb.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = mDb.compileStatement("delete from " + table);
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    public void deleteHistoryActivities() {
        deleteTable("historyactivity");
    }

    public void deleteHistoryTasks() {
        deleteTable("historytask");
    }

    /**
     * Deletes verified hours whose _dirty flag is 0, keeping rows that still wait to be sent.
     */
    public void deleteNonDirtyVerifiedHours() {
        if (mDb == null || !mDb.isOpen())
            return;
        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("delete from verifiedhours WHERE _dirty = ?");
            stmt.bindLong(1, 0);
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            mDb.endTransaction();
        }
    }

    /**
     * Returns the warehouse's inventory rows that carry a pending order value, matching the
     * warehouse case-insensitively. The warehouse must not be null.
     */
    public List<Inventory> getInventoryWithPendingOrder(String warehouse) {
        List<Inventory> inventoryPendingOrders = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return inventoryPendingOrders;

        String where = "lower(warehouse) = ? AND pendingorder IS NOT NULL AND pendingorder != ''";

        Cursor cursor = mDb.query(true,"inventory", null, where, new String[]{warehouse.toLowerCase()}, null, null,null, null);
        try {
            if (cursor.moveToFirst()) {

                while (!cursor.isAfterLast()){

                    Inventory inventory = Inventory.getInstance(cursor);
                    inventoryPendingOrders.add(inventory);
                    cursor.moveToNext();

                }
            }
        }
        finally {
            cursor.close();
        }
        return inventoryPendingOrders;
    }

    /**
     * The LIKE only pre-selects rows whose pending order text contains the number, for example
     * "12" also hits "123". The exact comparison in the loop then keeps only orders whose id
     * equals the number.
     */
    public List<PendingOrderItem> getPendingOrderItems(String warehouse, String orderNumber) {
        List<PendingOrderItem> orderItems = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return orderItems;

        String where = "pendingorder like ? and warehouse = ? ";

        Cursor cursor = mDb.query(true,"inventory", null, where, new String[]{"%" + orderNumber + "%", warehouse}, null, null,null, null);
        try {
            if (cursor.moveToFirst()) {

                while (!cursor.isAfterLast()){

                    Inventory inventory = Inventory.getInstance(cursor);
                    if (inventory.pendingorders != null) {
                        for (PendingOrder order : inventory.pendingorders) {
                            if (order.orderid != null && order.orderid.equals(orderNumber))
                                orderItems.add(new PendingOrderItem(order, inventory.article, inventory.warehouse));
                        }
                    }
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }
        return orderItems;
    }

    /**
     * True when at least one philtable row has this name. The loop only walks the rows; finding
     * the first one already decides the result.
     */
    public boolean hasPhilTable(String name) {
        boolean ispresent = false;

        if (mDb == null || !mDb.isOpen())
            return ispresent;

        String where = "name = ?";

        Cursor cursor = mDb.query(true,"philtable", null, where, new String[]{name}, null, null,null, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()){
                    cursor.moveToNext();
                    ispresent = true;
                }
            }
        }
        finally {
            cursor.close();
        }
        return ispresent;
    }

    /**
     * getFieldBool treats only 1 as true, while fetchDeferredSignatureTasks and
     * getDeferredSignatureTasksAmount select values of 1 or more. A task without a status row
     * gives false.
     */
    public boolean getDeferredSignatureByTask(UUID taskid) {

        if (mDb == null || !mDb.isOpen())
            return false;

        //creates filter query
        String where = "taskid = ?";
        Cursor cursor = mDb.query("tasktempstatus", null, where, new String[]{taskid.toString()}, null, null, null);

        try {
            if (cursor.moveToFirst())
                return getFieldBool(cursor, "deferredsignature");
        }
        finally {
            cursor.close();
        }
        return false;
    }


    /**
     * Runs the statement directly, without a transaction or a returned result. With no handle it
     * does nothing.
     */
    public void execSQL(String sql) {
        if (mDb == null || !mDb.isOpen())
            return;

        mDb.execSQL(sql);
    }


    /**
     * Returns the number of rows changed, or -1 when there is no handle.
     */
    public long execSQLAndReturnCount(String sql) {

        if (mDb == null || !mDb.isOpen())
            return -1;

        SQLiteStatement statement = mDb.compileStatement(sql);

        long affectedRows = statement.executeUpdateDelete();

        statement.close();

        return affectedRows;
    }

    /**
     * Removes the named preference. Failures are logged to NewRelic and rolled back.
     */
    public void removePreference(String key) {
        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("delete from preferences where name = ?");
            stmt.bindString(1, key);
            stmt.execute();
            mDb.setTransactionSuccessful();
        }
        catch(Exception ex){
            NewRelic.recordHandledException(ex);
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }

    }

    /**
     * Insert or Replace keeps one value per name when name is the table's unique key, so setting a
     * key twice leaves the latest value.
     */
    public void setPreference(String key, String setting) {
        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("Insert or Replace into preferences (name, setting) values(?,?)");
            stmt.bindString(1, key);
            stmt.bindString(2, setting);

            stmt.executeInsert();
            mDb.setTransactionSuccessful();
        }
        catch(Exception ex){
            NewRelic.recordHandledException(ex);
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Returns the stored value, or null when the key is missing or the query fails. Failures are
     * logged to NewRelic.
     */
    public String getPreference(String key) {
        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = null;
        String setting = null;
        try {
            cursor = mDb.query("preferences", null, "name = ?", new String[]{key}, null, null, null);

            if (cursor.moveToFirst())
                setting = getFieldString(cursor, "setting");

        }catch(Exception ex){
            NewRelic.recordHandledException(ex);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return setting;

    }

    /**
     * Returns the first form with this exact name, or null.
     */
    public FormRoot getFormByName(String formname) {

        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query("form", null, "name = ?", new String[]{formname}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return FormRoot.getInstance(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * The rows are sorted by timestamp ascending, so moving to the last row gives the task's most
     * recent progress entry.
     */
    public MarlinProgress getProgress(String taskid) {
        if (mDb == null || !mDb.isOpen())
            return null;

        Cursor cursor = mDb.query("taskprogress", null, "taskid = ?", new String[]{taskid}, null, null, "timestamp");
        try {
            if (cursor.moveToLast()) {
                return MarlinProgress.getInstance(cursor);
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Deletes only customers that are neither dirty nor new, so copies still waiting to be sent
     * stay.
     */
    public void deleteNonDirtyCustomers() {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("delete from mascustomer WHERE _dirty = ? AND _new = ?");
            stmt.bindLong(1, 0);
            stmt.bindLong(2, 0);
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            mDb.endTransaction();
        }
    }

    /**
     * Counts per task the planned rows linked by task id, by workorder when the row has no task
     * id, and the global rows with neither. Each global row therefore counts once for every task.
     */
    public Cursor getPlannedCountByTask(String table) {

        if (mDb == null || !mDb.isOpen() || table == null)
            return null;

        String query = "select count(plnd._id) as amount, tsk._id from " + table + " plnd, task tsk where plnd.taskid = tsk._id or (plnd.workorderid = tsk.workorderid and plnd.taskid = '') or (plnd.taskid = '' and plnd.workorderid = '') group by tsk._id" ;


        return mDb.rawQuery(query, null);
    }

    /**
     * Counts only rows tied to a workorder or a task. Global rows with both fields empty are left
     * out.
     */
    public int getPlannedCount(String table) {

        if (mDb == null || !mDb.isOpen() || table == null)
            return 0;

        String query = "select count(*) from " + table + " where workorderid != '' OR taskid != ''";

        Cursor cursor = mDb.rawQuery(query, null);
        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0);

            return 0;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Keeps only the settings row with the given id and deletes all others, so getSettings reads
     * that row afterwards.
     */
    public void deleteOldSettings(UUID id) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("DELETE FROM settings WHERE _id != ?");
            stmt.bindString(1, id.toString());
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();

        } finally {
            //End the transaction
            mDb.endTransaction();
        }

    }

    /**
     * Sets _dirty to 1 on every order of the task so the sync sends them again.
     */
    public void setOrdersDirty(UUID id) {
        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("Update orders set _dirty = ? where taskid = ?");
            stmt.bindLong(1,1);
            stmt.bindString(2, id.toString());
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Collects every task id and the distinct workorder ids in the order first seen. Duplicates
     * are found by a linear scan over the list so far.
     */
    public PlannedTaskWorkorders getTaskWorkOrderIds() {

        PlannedTaskWorkorders workorders = new PlannedTaskWorkorders();
        if (mDb == null || !mDb.isOpen())
            return workorders;

        Cursor cursor = mDb.query(false, "task", new String[]{"_id", "workorderid"}, null, null, null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    UUID id = getFieldUUID(cursor, "_id");
                    String woid = getFieldString(cursor, "workorderid");

                    workorders.tasks.add(id);

                    // A workorder shared by two tasks appears once. For example, tasks on W1, W1
                    // and W2 give workorders [W1, W2] but three task ids.
                    boolean found = false;
                    for (String wo : workorders.workorders) {
                        if (wo.equals(woid)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                        workorders.workorders.add(woid);

                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }
        return workorders;
    }


    /**
     * Deletes every installation of the customer. A null customer id does nothing.
     */
    public void removeInstallations(UUID customer_id) {

        if (mDb == null || !mDb.isOpen())
            return;
        if (customer_id == null)
            return;

        mDb.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = mDb.compileStatement("delete from " + Installation.getTable() + " WHERE customerid = ? ");
            stmt.bindString(1, customer_id.toString());
            stmt.executeUpdateDelete();

            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Gives all tasktypecodes that are connected to the given defect
     */
    public List<TaskTypeCode> getTaskTypeCodes(String defect_tasktype_id){
        List<TaskTypeCode> tasktypecodes = new ArrayList<>();

        if (mDb == null || !mDb.isOpen())
            return tasktypecodes;
        if (defect_tasktype_id == null)
            return tasktypecodes;

        // Joins the defect links to the codes table, keeping only codes of the tasktypecode
        // collection. One code is returned per link row.
        String sql_query = "select codes.json as json from tasktypedefect, codes where tasktypedefect.tasktypecodeid = codes.externalcode and codes.collection = 'tasktypecode' and tasktypedefect.defectid = ?";

        Cursor cursor = mDb.rawQuery(sql_query, new String[]{defect_tasktype_id});

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    tasktypecodes.add(TaskTypeCode.getInstance(cursor));

                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }

        return tasktypecodes;
    }

    /**
     * Returns the ids of tasks in the bundle that have no temporary status with that bundle code,
     * leaving out the selected task. A null selected id leaves none out.
     */
    public List<UUID> getBundledUnfinishedTasks(String bundlecode, UUID selectedTaskId) {
        List<UUID> bundledTasks = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return bundledTasks;

        String query = "select _id from " + Task.getTable() + " where bundlecode = ? and _id not in (select taskid from " + TaskTempStatus.getTable() + " where bundlecode = ?)";
        Cursor cursor = mDb.rawQuery(query, new String[]{bundlecode, bundlecode});

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Ids are compared as strings, so the selected task is matched by its text
                    // form.
                    if (selectedTaskId == null || !selectedTaskId.toString().equals(cursor.getString(0)))
                        bundledTasks.add(UUID.fromString(cursor.getString(0)));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return bundledTasks;
    }

    //Count deferred signatures
    public int getDeferredSignatureTasksAmount() {

        if (mDb == null || !mDb.isOpen())
            return 0;

        // Counts status rows with deferredsignature of 1 or more whose task still exists, matching
        // fetchDeferredSignatureTasks.
        String query = "select count(st.taskid) from tasktempstatus st, " + Task.getTable() + " tsk where st.taskid = tsk._id and deferredsignature >= 1";
        Cursor cursor = mDb.rawQuery(query, null);

        try {
            if (cursor.moveToFirst())
                return cursor.getInt(0);

            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every temporary status row that carries the bundle code.
     */
    public List<TaskTempStatus> getTempStatusByBundleCode(String bundleCode) {
        List<TaskTempStatus> tempStatusList = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return tempStatusList;

        Cursor cursor = mDb.query(true, TaskTempStatus.getTable(), null, "bundlecode = ?", new String[]{bundleCode}, null, null, null, null);

        try {
            if (cursor.moveToFirst())
                while (!cursor.isAfterLast()) {
                    tempStatusList.add(TaskTempStatus.getInstance(cursor));
                    cursor.moveToNext();
                }
        } finally {
            cursor.close();
        }
        return tempStatusList;

    }

    public List<Registration> getBundledTaskRegistrations(String bundleCode) {
        List<Registration> bundleTaskRegistration = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return bundleTaskRegistration;

        Cursor cursor = mDb.query(Task.getTable(), null, "bundlecode = ?", new String[]{bundleCode}, null, null, null);

        try {
            if (cursor.moveToFirst())
                while (!cursor.isAfterLast()) {
                    // One registration entry is collected per task in the bundle, in the order the
                    // query returns the tasks.
                    bundleTaskRegistration.add(Task.getInstance(cursor).getRegistrations());
                    cursor.moveToNext();
                }
        } finally {
            cursor.close();
        }
        return bundleTaskRegistration;
    }

    //keep track that a task is copied
    public void saveTaskCopy(UUID taskid, Date timestamp, String type) {
        if (mDb == null || !mDb.isOpen())
            return;

        mDb.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = mDb.compileStatement("Insert or Replace into taskcopy (taskid, timestamp, type) values(?, ?, ?)");
            stmt.bindString(1, taskid.toString());
            // The time is stored as milliseconds since the epoch, which getTaskCopy turns back
            // into dates.
            stmt.bindLong(2, timestamp.getTime());
            stmt.bindString(3, type);
            stmt.executeInsert();

            mDb.setTransactionSuccessful();
        }
        catch(Exception ex){
            NewRelic.recordHandledException(ex);
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    //timestamps of the copies of a task with the given type
    public List<Date> getTaskCopy(UUID taskid, String type) {
        List<Date> copies = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return copies;


        Cursor cursor = mDb.query("taskcopy", new String[]{"timestamp"}, "taskid = ? AND type = ?", new String[]{taskid.toString(), type}, null, null, null);

        try {
            if (cursor.moveToFirst())
                while (!cursor.isAfterLast()) {
                    // Each stored millisecond value becomes a Date. For example, 0 gives 1 January
                    // 1970 UTC.
                    copies.add(new Date(cursor.getLong(0)));
                    cursor.moveToNext();
                }
        } finally {
            cursor.close();
        }
        return copies;
    }

    /**
     * Deletes every copy record of the task, whatever its type.
     */
    public void deleteTaskCopy(UUID taskid) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();

        try {
            SQLiteStatement stmt = mDb.compileStatement("delete from taskcopy WHERE taskid = ?");
            stmt.bindString(1, taskid.toString());
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }

    }

    //Store a text message
    public void saveSendText(String message) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();
        try {
            // Each call adds a new row, so the same message saved twice is stored twice.
            SQLiteStatement stmt = mDb.compileStatement("Insert into sendtext (message) values(?)");
            stmt.bindString(1, message);

            stmt.executeInsert();
            mDb.setTransactionSuccessful();
        }
        catch (Exception ex) {
            NewRelic.recordHandledException(ex);
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Returns every stored message, in the order the query yields them.
     */
    public List<SendText> getSendText() {
        List<SendText> texts = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return texts;


        Cursor cursor = mDb.query("sendtext", new String[]{"message"}, null, null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    texts.add(new SendText(cursor.getString(0)));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return texts;
    }

    /**
     * Deletes every stored message. With no handle it does nothing.
     */
    public void deleteSendText() {
        if (mDb == null || !mDb.isOpen())
            return;

        mDb.delete("sendtext", null, null);

    }


    public List<TransactionRegistration> getTransactions() {
        List<TransactionRegistration> transactionRegistrations = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return transactionRegistrations;


        // Only transactions whose _dirty flag is 0 are returned.
        String query = "select * from " + TransactionRegistration.getTable() + " where _dirty = ?";
        Cursor cursor = mDb.rawQuery(query, new String[]{"0"});

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    transactionRegistrations.add(TransactionRegistration.getInstance(cursor));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return transactionRegistrations;
    }

    /**
     * Returns every note attached to the given object value.
     */
    public List<Note> getNotes(String object) {
        List<Note> notes = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return notes;


        String query = "select * from " + Note.getTable() + " where object = ?";
        Cursor cursor = mDb.rawQuery(query, new String[]{object});

        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    notes.add(Note.getInstance(cursor));
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }
        return notes;
    }

    /**
     * Deletes every note of the category. Exceptions propagate after the rollback.
     */
    public void deleteNotesByCategory(String category) {

        if (mDb == null || !mDb.isOpen())
            return;

        //Start a transaction
        mDb.beginTransactionNonExclusive();
        try {
            SQLiteStatement stmt = mDb.compileStatement("delete from " + Note.getTable() + " WHERE category = ?");
            stmt.bindString(1, category);
            stmt.executeUpdateDelete();
            mDb.setTransactionSuccessful();
        }
        finally {
            //End the transaction
            mDb.endTransaction();
        }
    }

    /**
     * Rows that fail to convert through ReportSetting's getInstance are skipped.
     */
    public List<ReportSetting> getReports() {
        List<ReportSetting> reportSettings = new ArrayList<>();
        if (mDb == null || !mDb.isOpen())
            return reportSettings;


        Cursor cursor = mDb.query("report", null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    ReportSetting reportSetting = getMASObjectFromCursor(cursor, ReportSetting.class);
                    if (reportSetting != null)
                        reportSettings.add(reportSetting);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }
        return reportSettings;
    }

    /**
     * Counts by loading every report row and taking the cursor size.
     */
    public int reportCount() {

        if (mDb == null || !mDb.isOpen())
            return 0;

        Cursor cursor = mDb.query("report", null, null, null, null, null, null);
        try {
            return cursor.getCount();
        }
        finally {
            cursor.close();
        }
    }


    public List<Warehouse> getWarehousesByInventoryArticle(String article) {

        List<Warehouse> warehouses = new ArrayList<>();
        if(mDb == null || !mDb.isOpen())
            return warehouses;

         // DISTINCT over the warehouse columns means a warehouse with several inventory rows for
         // the article appears only once.
         String query = "SELECT DISTINCT warehouse.* "+
                        " FROM warehouse, inventory "+
                        "WHERE warehouse.externalcode = inventory.warehouse AND inventory.article = ?";
        Cursor cursor = mDb.rawQuery(query, new String[]{article});
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Warehouse warehouse = getMASObjectFromCursor(cursor, Warehouse.class);
                    if (warehouse != null)
                        warehouses.add(warehouse);
                    cursor.moveToNext();
                }
            }
        }
        finally {
            cursor.close();
        }
        return warehouses;
    }
}
