/*
 * Models a message row in the "message" table and, for messages whose text starts with "$CMD:",
 * runs a device command named in the text. getQuery and bindStatement branch on the same
 * deleted/dirty test, so they must be used as a pair on an unchanged object: the insert branch
 * binds eight columns and the delete branch binds only the id. handleMessage first saves the
 * message as read and dirty through the database helper, then dispatches to update, report or
 * reboot. The read flag is recomputed from the acknowledgement list whenever that list and the
 * current user name are both present.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import businessobjects.Exclude;
import businessobjects.Registration.MASRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Message extends MASRegistration {

	private static final long serialVersionUID = -5854095878643864169L;
	private static final String TAG = Message.class.getSimpleName();

    @Exclude
    private boolean read;
    private String message;
    @Exclude
    private boolean outbound;
    public String userid;
    @Exclude
    private Date datetime;
    /**
     * User names that acknowledged the message; when present, it takes precedence over the stored
     * read flag in isRead.
     */
    private List<String> ack;

    public boolean isRead() {
        // When ack and Utils.username are both set, the stored flag is replaced by list
        // membership. With ack ["userA"] and username "userB", read becomes false even after
        // setRead(true). Otherwise the last stored or set value is returned.
        if (ack != null && Utils.username != null) {
            read = ack.contains(Utils.username);
        }
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String getQuery() {
        // A deleted row that is still dirty is kept as a row with _deleted set to 1. Only a
        // deleted row that is no longer dirty is actually removed.
        if (!isDeleted() || isDirty())
            return "Insert or Replace into " + getTable() + " (_id, message, read, _dirty, _deleted, outbound, userid, datetime) values(?,?, ?, ?, ?, ?, ?, ?)";
        else
            return "Delete FROM message WHERE _id = ? ";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement sqLiteStatement) {
        // Must take the same branch as getQuery: the insert has eight placeholders and the delete
        // has one.
        if (!isDeleted() || isDirty()) {
            sqLiteStatement.bindString(1, _id.toString());
            sqLiteStatement.bindString(2, message == null ? "" : message);
            sqLiteStatement.bindLong(3, isRead() ? 1 : 0);
            sqLiteStatement.bindLong(4, isDirty() ? 1 : 0);
            sqLiteStatement.bindLong(5, isDeleted() ? 1 : 0);
            sqLiteStatement.bindLong(6, isOutbound() ? 1 : 0);
            sqLiteStatement.bindString(7, userid == null ? "" : userid);
            // A missing timestamp, for example after a failed read in the cursor constructor, is
            // stored as the time of binding.
            sqLiteStatement.bindLong(8, datetime == null ? Time.now().getTime() : datetime.getTime());
            return sqLiteStatement;
        } else {
            sqLiteStatement.bindString(1, _id.toString());
            return sqLiteStatement;
        }
    }

    public Message(String message) {
        // A new message gets a random id and the current time; read and outbound start false.
        this._id = UUID.randomUUID();
        this.message = message;
        datetime = Time.now();
    }

    public Message(Cursor cursor) {
        this._id = NemoDbAdapter.getFieldUUID(cursor, "_id");
        this.message = NemoDbAdapter.getFieldString(cursor, "message");
        this.read = NemoDbAdapter.getFieldBool(cursor, "read");
        this._dirty = NemoDbAdapter.getFieldBool(cursor, "_dirty");
        this._deleted = NemoDbAdapter.getFieldBool(cursor, "_deleted");
        this.outbound = NemoDbAdapter.getFieldBool(cursor, "outbound");
        this.userid = NemoDbAdapter.getFieldString(cursor, "userid");
        // A failing date read is only printed, which leaves datetime null.
        try {
            this.datetime = NemoDbAdapter.getFieldDate(cursor, "datetime");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getMessage() {
        return message;
    }

    public static Message getInstance(Cursor cursor) {
        return new Message(cursor);
    }

    @Override
    public String toString() {
        return message;
    }

    public boolean isSystemMessage() {
        // The prefix check ignores case, and message must not be null.
        return message.toUpperCase(Locale.US).startsWith("$CMD:");
    }

    private String getSystemCommand() {
        // Takes the second colon-separated part, trimmed: "$CMD: update :app.apk" gives "update".
        // Callers should first confirm isSystemMessage.
        return message.split(":")[1].trim();
    }

    public String getSystemCommandIdentifier() {
        // The third part, trimmed, is the command argument. "$CMD:update:app.apk" gives "app.apk"
        // and "$CMD:report" gives "". Text after a fourth colon is dropped.
        String[] split = message.split(":");
        if (split.length > 2) {
            return split[2].trim();
        }
        return "";
    }

    public void handleMessage(Activity context) {
        // The message is saved as read and dirty before the command runs, so it is recorded as
        // handled even if the command then fails.
        setRead(true);
        setDirty(true);
        NemoApplication.dbHelper.replaceObject(this);
        // Command names match regardless of case; any other name only shows a toast.
        if (getSystemCommand().equalsIgnoreCase("update")) {
            updateApp(context);
        } else if (getSystemCommand().equalsIgnoreCase("report")) {
            report(context);
        } else if (getSystemCommand().equalsIgnoreCase("reboot")) {
            reboot(context);
        } else {
            Toast.makeText(context, "Unknown command: " + getSystemCommand().toLowerCase(), Toast.LENGTH_SHORT).show();
        }
    }

    private void reboot(Activity context) {
        Toast.makeText(context, "Reboot Now!", Toast.LENGTH_SHORT).show();
        try {
            // Needs a su binary on the device. An exception while starting the process is only
            // logged, after the toast has already been shown.
            Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
        } catch (Exception ex) {
            LogInstrumentation.e(TAG, "reboot fail");
        }
    }

    private void report(Activity context) {
        String version = "";
        int build = 0;
        try {
            // If the package lookup fails, the report shows an empty version and build 0.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            build = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The DB version is a fixed part of this text and is not read from the database.
        String verStr = "NEMOFIVEVersion: " + version + " Build: " + build + " DB Version: 126";
        Toast.makeText(context, verStr, Toast.LENGTH_LONG).show();
        LogInstrumentation.i(TAG, verStr);
    }

    private void updateApp(Activity context) {
        Toast.makeText(context, "Updating", Toast.LENGTH_SHORT).show();
        File downloadDir = new File(Environment.getExternalStorageDirectory(), "download");
        // The argument is resolved inside the external storage "download" folder. A name such as
        // "../x.apk", or an empty name, is rejected by the containment check below.
        File file = new File(downloadDir, getSystemCommandIdentifier());
        if (!isInsideFolder(downloadDir, file)) {
            LogInstrumentation.e(TAG, "update file not in download folder");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Asks the system to open the file as an Android package archive.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths resolve ".." and links. Appending the separator stops
            // "/x/downloads/a" from matching the folder "/x/download", and it makes the folder
            // itself fail, which is the empty-name case. An IOException counts as outside.
            return filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isOutbound() {
        return outbound;
    }

    public void setOutbound(boolean outbound) {
        this.outbound = outbound;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static String getTable() {
        return "message";
    }

    public static String getSyncPath() {
        return "message";
    }

    // Static Functions
    public static Type getTypeForList() {
        // Gson type used to deserialize a JSON array of messages.
        return new TypeToken<List<Message>>() {}.getType();
    }

    // <editor-fold defaultstate="collapsed" desc="sync system">
    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MAS");
    }
    // </editor-fold>
}
