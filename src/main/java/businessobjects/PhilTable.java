/*
 * Turns a JSON array of flat objects into a SQLite table and records each created table's name in
 * the philtable registry so that deleteOldTables can drop it later. createTable builds the columns
 * from the union of keys across all rows. insertData then writes each row with its own column
 * list, adding a row number as _id when the row has none. Both use the table name lowercased at
 * construction.
 */
package businessobjects;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhilTable {

    private final String mTable;
    private final JSONArray mData;

    public PhilTable(String tableName, JSONArray data) {
        mData = data;
        // The name is lowercased for Locale.US so that the philtable registry and the hasPhilTable
        // check see one spelling per table.
        mTable = tableName != null ? tableName.toLowerCase(Locale.US) : null;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public boolean createTable() {
        List<String> columnNames = new ArrayList<>();
        boolean result = false;
        boolean keysRead = false;
        StringBuilder str = new StringBuilder("CREATE TABLE ");
        if  (mData == null || mTable == null || mTable.isEmpty())
            return true;
        str.append(quoteIdentifier(mTable)).append(" (");
        try {
            for (int i = 0; i < mData.length(); i++) {
                if (!mData.isNull(i)) {
                    JSONObject jsonObject = (JSONObject) mData.get(i);
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Keys are lowercased and collected once each, so "Qty" and "qty" become
                        // one column.
                        if (!columnNames.contains(key.toLowerCase(Locale.US)))
                            columnNames.add(key.toLowerCase(Locale.US));
                    }
                }
            }
            keysRead = true;
        } catch (Exception ignore) {
        }
        // columns collected before a failure are still used, but the result is then false
        try {
            if (!columnNames.isEmpty()) {
                // An "_ID" key is already lowercased to "_id" here, so it is not added twice.
                if (!columnNames.contains("_id"))
                    columnNames.add("_id");
                // When the table is already registered, no SQL runs, but the result still reflects
                // whether the keys were read.
                if (!NemoApplication.dbHelper.hasPhilTable(mTable)) {
                    int i = 0;
                    // For keys name and qty the statement becomes CREATE TABLE "t" ("name"
                    // NVARCHAR(128) COLLATE NOCASE,"qty" NVARCHAR(128) COLLATE NOCASE,_id LONG
                    // PRIMARY KEY UNIQUE); and the last column closes it with ");".
                    do {
                        if (columnNames.get(i).equals("_id"))
                            str.append(columnNames.get(i)).append(" LONG PRIMARY KEY UNIQUE")
                                    .append(i < columnNames.size() - 1 ? "," : ");");
                        else
                            str.append(quoteIdentifier(columnNames.get(i))).append(" NVARCHAR(128) COLLATE NOCASE")
                                    .append(i < columnNames.size() - 1 ? "," : ");");
                        i++;
                    } while (i < columnNames.size());
                    LogInstrumentation.i("createTable Phil: ", str.toString());
                    NemoApplication.dbHelper.execSQL(str.toString());
                    List<String> dataList = new ArrayList<>();
                    dataList.add(mTable);
                    NemoApplication.dbHelper.insertData("insert or replace into philtable(name) values (?)",
                            dataList);
                }
                result = keysRead;
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

    /**
     * Expects createTable to have run first. Each non-null row gets its own INSERT listing only
     * its keys, with values bound as strings. An exception on any row stops the rows after it.
     */
    public void insertData() {
        StringBuilder columns, str = new StringBuilder();
        List<String> fields = new ArrayList<>();
        List<String> dataList;
        String insertSql;
        int rowNumber = 0;
        str.append("INSERT INTO ").append(quoteIdentifier(mTable)).append("(");
        if  (mData == null)
            return;
        try {
            for (int i = 0; i < mData.length(); i++) {
                if (!mData.isNull(i)) {
                    JSONObject jsonObject = (JSONObject) mData.get(i);
                    Iterator<String> iterator = jsonObject.keys();
                    fields.clear();
                    boolean hasId = false;
                    columns = new StringBuilder();
                    StringBuilder values = new StringBuilder();
                    // rowNumber counts only non-null rows, so the first object gets _id 1 even if
                    // nulls precede it. The added _id is also put into the row object itself.
                    rowNumber++;
                    while (iterator.hasNext()) {
                        fields.add(iterator.next());
                        if (fields.get(fields.size() - 1).equals("_id"))
                            hasId = true;
                        columns.append(columns.length() == 0 ? "" : ", ").
                                append(quoteIdentifier(fields.get(fields.size() - 1)));
                        values.append(values.length() == 0 ? "" : ", ").append("?");
                    }
                    if (!hasId) {
                        jsonObject.put("_id", rowNumber);
                        fields.add("_id");
                        columns.append(columns.length() == 0 ? "" : ", ").append("_id");
                        values.append(values.length() == 0 ? "" : ", ").append("?");
                    }
                    insertSql = str.toString() + columns.toString() + ") values (" +
                            values.toString() + ")";
                    dataList = getDataList(jsonObject, fields);
                    NemoApplication.dbHelper.insertData(insertSql, dataList);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so a"b becomes "a""b". A null
     * name is quoted as the text "null".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * getString turns numbers into text, such as the added _id. It stops at the first field it
     * rejects and returns the values collected so far.
     */
    private List<String> getDataList(JSONObject jsonObject, List<String> fields) {
        List<String> result = new ArrayList<>();
        try {
            for (String field : fields) {
                result.add(jsonObject.getString(field));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static void deleteOldTables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        String name;
        Cursor cursor;
        try {
            cursor = db.query(true, "philtable", null, null, null,
                    null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        name = NemoDbAdapter.getFieldString(cursor, "name");
                        tables.add(name);
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
            for (String table : tables) {
                try {
                    name = "DROP TABLE IF EXISTS " + quoteIdentifier(table);
                    db.execSQL(name);
                    name = "DELETE FROM philtable WHERE name= ?";
                    db.execSQL(name, new Object[]{table});
                } catch (Exception ignore) {

                }
            }
        } catch (Exception ex) {
            // Reached when the registry query itself fails, such as before philtable exists.
            LogInstrumentation.w("PhilTable", "Delete old tables, philtable doesn't exist." );
        }
    }
}
