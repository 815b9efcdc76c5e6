package businessobjects.DMS;

import adapters.NemoDbAdapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import businessobjects.Exclude;
import businessobjects.MAS.CodeType;
import businessobjects.MAS.Location;
import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import helpers.GlideApp;
import helpers.GlideRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.UUID;

import workers.BitmapDownloadTask;

public class DmsDocument extends CodeType implements MAS.IMASObject {

    /**
     * Subfolder placed under the public Movies, Pictures or Downloads directory, used both as the
     * MediaStore RELATIVE_PATH on Android 10+ and as a real directory on older versions.
     */
    public static final String NEMODIRECTORY = "NeMO5";

    /**
     * Links the document to a task; it is bound as its string form, or as an empty string when
     * null.
     */
    @Exclude
    public UUID taskid;

    /**
     * Set only by the setting constructor or the Cursor; a non-empty value makes
     * isSettingsDocument true.
     */
    @Exclude
    private String settingname;

    /**
     * Kept in the filehash column; getFileHash produces a 64-character lowercase hex SHA-256
     * string of this form.
     */
    @Exclude
    public String hash;

    /**
     * While true, getQuery and bindStatement switch to the one-parameter delete by _id instead of
     * the insert.
     */
    @Exclude
    public boolean _deleted;

    /**
     * Saved as 1 or 0 in the _dirty column and restored by the Cursor constructor;
     * getDocumentByExternalCode sets it on placeholder rows.
     */
    @Exclude
    public boolean _dirty;

    /**
     * Sync error count from the syncerrors column; a null value is written back as 0.
     */
    @Exclude
    public Integer _errors;

    /**
     * The file Uri kept as text in the location column; getLocation parses it on each call and
     * setLocation stores the Uri's toString.
     */
    @Exclude
    public String uriLocation;

    /**
     * GPS position, not the file location: saved as its toString in the gps column and rebuilt
     * from that string when a row is read.
     */
    public Location location;
    /**
     * Not read or written by the row mapping; only its getter and setter touch it.
     */
    private String contents;
    private String name;
    /**
     * Primary id; every constructor except the Cursor one assigns a fresh random UUID, and both
     * SQL forms bind it as parameter 1.
     */
    private UUID _id;
    public String contenttype;

    private static final long serialVersionUID = 1898406659521845465L;

    private static final String TAG = NemoDbAdapter.class.getSimpleName();

    public DmsDocument()
    {
        _id = UUID.randomUUID();
    }

    /**
     * Each call gets a new random id, so two documents made with the same code and task are still
     * distinct objects.
     */
    public DmsDocument(String externalCode, UUID taskId) {
        _id = UUID.randomUUID();
        this.externalcode  = externalCode;
        this.taskid = taskId;
    }

    /**
     * Used by getDocumentByExternalCode to build placeholder rows for setting documents.
     */
    public DmsDocument(String externalCode, String settingName) {
        _id = UUID.randomUUID();
        this.externalcode  = externalCode;
        this.settingname = settingName;
    }

    /**
     * The _deleted column is not read, so loaded objects always start undeleted.
     */
    public DmsDocument(Cursor c)
    {
        _id = NemoDbAdapter.getFieldUUID(c, "_id");
        description = NemoDbAdapter.getFieldString(c, "description");
        externalcode = NemoDbAdapter.getFieldString(c, "externalcode");
        name = NemoDbAdapter.getFieldString(c, "name");
        contenttype = NemoDbAdapter.getFieldString(c, "contenttype");
        // The location column holds the file Uri string, while the gps column below holds the
        // position.
        uriLocation = NemoDbAdapter.getFieldString(c, "location");
        taskid= NemoDbAdapter.getFieldUUID(c, "taskid");
        settingname = NemoDbAdapter.getFieldString(c,"settingname");
        hash = NemoDbAdapter.getFieldString(c, "filehash");
        _errors = NemoDbAdapter.getFieldInt(c, "syncerrors");

        // Location stays null when the gps column is null or empty, which bindStatement writes
        // back as "".
        String locationstring = NemoDbAdapter.getFieldString(c, "gps");
        if (locationstring != null && !locationstring.isEmpty()) {
            location = new Location(locationstring);
        }

        setDirty(NemoDbAdapter.getFieldBool(c, "_dirty"));
    }

    /**
     * Retrieves the hash of a specific attachment based on URI.
     * Uses streaming to prevent OutOfMemoryError on large files.
     *
     * @param context The application context to access ContentResolver.
     * @param uri The URI of the file (can be "content://" for FileProvider or "file://").
     * @return The file hash as a hexadecimal string, or null if an error occurs.
     */
    public static String getFileHash(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        MessageDigest digest = null;

        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            // Java platforms must support SHA-256, so the algorithm lookup is not the usual
            // failure path; read errors are.
            digest = MessageDigest.getInstance("SHA-256");

            // The buffer size is critical for memory and performance.
            // 8KB is a common, efficient choice (8192 bytes).
            byte[] buffer = new byte[8192];
            int bytesRead;

            // STREAM the file in chunks to avoid loading the whole file into memory
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead); // Update the digest with the bytes read
            }

            // Finalize the hash calculation
            byte[] hashBytes = digest.digest();

            // Convert the byte array to a hexadecimal string
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits, so 32 digest bytes give 64 characters; a byte of
            // -1 prints "ff" because %x treats a negative byte as unsigned.
            for (byte b : hashBytes) {
                // Format each byte to a two-digit hexadecimal number
                sb.append(String.format("%02x", b));
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException | IOException e) {
            // Failures and a null stream both yield null, so callers can't tell a missing file
            // from a read error; the finally block still closes any opened stream.
            LogInstrumentation.e(TAG, "Error calculating hash for URI: " + uri, e);
            return null;
        } finally {
            // CRITICAL: Always close the stream
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogInstrumentation.e(TAG, "Error closing input stream", e);
                }
            }
        }
    }

    @Override
    public UUID getId() {
        return _id;
    }

    @Override
    public void setId(UUID id) {
        this._id = id;
    }

    /**
     * The insert lists its 13 columns in the same order that bindStatement fills indexes 1 to 13;
     * changing one list means changing the other.
     */
    @Override
    public String getQuery() {
        if (isDeleted()) {
            return "Delete FROM " + getTable() + " WHERE _id = ? ";
        } else {
            // Insert or Replace lets one statement both create and update, replacing any existing
            // row that conflicts on a unique constraint.
            return "Insert or Replace into " + getTable() + " (_id, externalcode, description, name, contenttype, location, _dirty, _deleted, gps, taskid, settingname, filehash, syncerrors) " +
                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }
    }

    /**
     * Nulls are bound as "" or 0 rather than SQL NULL, so the row holds those values in place of
     * null; in the delete case only index 1 is bound, matching its single placeholder.
     */
    @Override
    public SQLiteStatement bindStatement(SQLiteStatement statement) {
        if (isDeleted()) {
            statement.bindString(1, _id.toString());
        } else {
            statement.bindString(1, _id.toString());
            statement.bindString(2, this.externalcode != null? this.externalcode : "");
            statement.bindString(3, this.description != null? this.description : "");
            statement.bindString(4, this.name != null? this.name : "");
            statement.bindString(5, this.contenttype != null? this.contenttype : "");
            statement.bindString(6, this.uriLocation != null? this.uriLocation : "");
            // Flags are stored as 1 for true and 0 for false.
            statement.bindLong(  7, this.isDirty()? 1 : 0);
            statement.bindLong(  8, this.isDeleted()? 1 : 0);
            statement.bindString(9, this.location != null? location.toString() : "");
            statement.bindString(10, this.taskid != null? this.taskid.toString() : "");
            statement.bindString(11, this.settingname != null? this.settingname : "");
            statement.bindString(12, this.hash != null? this.hash : "");
            statement.bindLong(  13, this._errors != null? this._errors : 0);
        }
        return statement;
    }

    public boolean exists(ContentResolver resolver) {
        Uri fileLocation = getLocation();
        // 1. Null or Empty Check
        if (fileLocation == null || fileLocation.getPath() == null || fileLocation.getPath().isEmpty()) {
            return false;
        }

        // 2. Prioritize file path existence check
        String filepath = Utils.Image.getFilePathByUri(fileLocation);
        if (filepath != null) {
            File privateFile = new File(filepath);
            return privateFile.exists();
        }

        // 3. Fallback to ContentResolver Check (Only for genuine Content URIs)
        // This handles Android 10+ MediaStore/SAF file selections that are content://
        if (resolver != null && fileLocation.getScheme() != null && fileLocation.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            try {
                // Opening the stream shows the Uri is readable; it is closed at once, and any
                // exception is logged and falls through to false.
                InputStream stream = resolver.openInputStream(fileLocation);

                if (stream != null) {
                    stream.close();
                    return true;
                }
            } catch (Exception ex) {
                LogInstrumentation.w(TAG, "Error reading file", ex);
            }
        }

        // 4. If none of the above checks passed, the file is deemed non-existent or inaccessible.
        return false;
    }

    /**
     * Returns true only when something was removed; a missing location, a missing path file, a
     * non-content Uri with no path, or any exception gives false.
     */
    public boolean deleteFile(Context context) {
        Uri fileLocation = getLocation();
        if (fileLocation == null) return false;

        try {
            // FIRST: Prioritize file path deletion
            String filepath = Utils.Image.getFilePathByUri(fileLocation);
            if (filepath != null) {
                File privateFile = new File(filepath);
                // When a path is found the resolver is never tried, so a file that is already gone
                // returns false here.
                return privateFile.exists() && privateFile.delete();
            }

            // SECOND: Fallback to ContentResolver Deletion
            // This handles MediaStore/SAF files (e.g., Android 10+ content:// URIs)
            if (context.getContentResolver() != null && fileLocation.getScheme() != null && fileLocation.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                // The resolver reports the number of deleted rows; zero means nothing matched the
                // Uri.
                int rowsDeleted = context.getContentResolver().delete(fileLocation, null, null);
                // Return true if at least one row was deleted
                return rowsDeleted > 0;
            }

        } catch (Exception e) {
            LogInstrumentation.e(TAG,"Delete file error : " + e.getMessage());
            NewRelic.recordHandledException(e);
        }
        return false;
    }

    /**
     * With no name the bare externalcode is returned, which may itself be null.
     */
    private String getFileName() {
        String newFileName = getName();
        if (newFileName == null || newFileName.isEmpty()) {
            return externalcode;
        }
        // Only the last dot counts and it must be past index 0: "a.b.jpg" gives ".jpg", while
        // ".hidden" is treated as having no extension.
        String extension = newFileName.lastIndexOf(".") > 0 ? newFileName.substring(newFileName.lastIndexOf(".")) : "";
        if (externalcode != null) {
            if (!extension.isEmpty()) {
                // If an extension exists: "IMG.png" -> "IMG_EXTERNALCODE.png"
                newFileName = newFileName.substring(0, newFileName.length() - extension.length()) + Utils.join("", "_", externalcode, extension);
            } else {
                newFileName = Utils.join("_", newFileName, externalcode);
            }
        }
        return newFileName;
    }

    /**
     * On Android 10+ inserts a pending MediaStore entry and returns its content Uri, or null if
     * the insert throws; IS_PENDING keeps the item hidden from other apps until the writer clears
     * it. Older versions return a file Uri and create no file.
     */
    public Uri getUri(final Context context) {
        ContentValues values = new ContentValues();
        String fileName = getFileName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, contenttype);
            values.put(MediaStore.MediaColumns.IS_PENDING, true);
            Uri collection;
            // Video is tested first, and isImage accepts only six exact types, so for example
            // image/tiff ends up in Downloads.
            if (isVideo()) {
                collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + NEMODIRECTORY);
            } else if (isImage()){
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + NEMODIRECTORY);
            } else {
                collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + NEMODIRECTORY);
            }
            try {
                return context.getContentResolver().insert(collection, values);
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "Error inserting file", e);
                NewRelic.recordHandledException(e);
                return null;
            }
        } else {
            // Only the target path is named here; getDirectoryName may create the folder, but not
            // the file.
            File file = new File(getDirectoryName(), fileName);
            return Uri.fromFile(file);
        }
    }

    /**
     * Same file name as getUri, placed in the app's external cache dir; if that dir is null, File
     * treats the name as a relative path.
     */
    public File getFileProviderFile(final Context context) {
        String fileName = getFileName();
        return new File(context.getExternalCacheDir(), fileName);
    }

    /**
     * Returns the public folder for this document's type, falling back to Downloads if it can't be created.
     */
    private File getDirectoryName() {
        if (isVideo()) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), NEMODIRECTORY);
            // mkdirs runs only when the folder is missing; if it fails, the Downloads root itself
            // is used, without the subfolder.
            return folder.exists() || folder.mkdirs() ? folder : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else if (isImage()) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), NEMODIRECTORY);
            return folder.exists() || folder.mkdirs() ? folder : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), NEMODIRECTORY);
            return folder.exists() || folder.mkdirs() ? folder : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
    }

    /**
     * Unlike getFileName this uses the plain name without the externalcode suffix, under the
     * app-private files dir, falling back to externalcode when the name is null or empty.
     */
    public File getInternalFile(Context context)
    {
        String filename = (getName() != null && !getName().isEmpty()) ? getName() : externalcode;
        return new File(context.getFilesDir(), filename);
    }

    /**
     * Matches any content type that contains "video" in any case, such as "Video/MP4".
     */
    public boolean isVideo() {
        if (getContentType() == null || getContentType().isEmpty()) {
            return false;
        } else {
            return getContentType().toLowerCase().contains("video");
        }
    }

    /**
     * Exact, case-insensitive match against six types only; a type with parameters or another
     * subtype such as image/svg+xml returns false.
     */
    public boolean isImage() {
        if (getContentType() == null || getContentType().isEmpty()) {
            return false;
        } else {
            return getContentType().equalsIgnoreCase("image/webp") ||
                getContentType().equalsIgnoreCase("image/heic") ||
                getContentType().equalsIgnoreCase("image/jpeg") ||
                getContentType().equalsIgnoreCase("image/png") ||
                getContentType().equalsIgnoreCase("image/gif") ||
                getContentType().equalsIgnoreCase("image/bmp");
        }
    }

    /**
     * Fetches the appropriate Android system icon Drawable for this document's MIME type.
     * @param context The application context.
     * @return The Drawable of the app/system icon, or the broken link drawable if not found.
     */
    public Drawable getIconDrawable(Context context) {

        // We use the ACTION_VIEW intent against the document's URI.
        Intent intent = getIntent(context);

        Drawable toReturn = null;

        // getIntent returns null when there is no location, or when a FileProvider Uri can't be
        // made; the broken_link drawable below covers that case and the no-handler case.
        if (intent != null) {
            // Query the Package Manager for the activity that *should* handle this file
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);

            if (resolveInfo != null) {
                // ResolveInfo.loadIcon() returns the icon of the matching application.
                toReturn = resolveInfo.loadIcon(context.getPackageManager());
            }
        }

        if (toReturn == null) {
            toReturn = ContextCompat.getDrawable(context, R.drawable.broken_link);
        }

        return toReturn;
    }

    /**
     * Does nothing if the view has no context; images without a location and all non-images show
     * the handler app's icon instead.
     */
    public void loadImage(ImageView attachmentViewer) {
        if (attachmentViewer.getContext() != null) {
            if (getLocation() != null && isImage()) {
                // The thumbnail request loads the same source at 20% size (sizeMultiplier 0.2) so
                // something appears before the full image is decoded.
                GlideRequest<Drawable> thumbnailRequest = GlideApp.with(attachmentViewer.getContext())
                        .asDrawable()
                        .load(getLocation())
                        .sizeMultiplier(0.2f);

                // Load the full image, asking Glide to start with the low-res version.
                GlideApp.with(attachmentViewer.getContext())
                        .load(getLocation())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .thumbnail(thumbnailRequest)
                        .into(attachmentViewer);
            } else {
                attachmentViewer.setImageDrawable(getIconDrawable(attachmentViewer.getContext()));
            }
        }
    }

    /**
     * On Android 10+ the stored Uri is used as it is; on older versions its path is turned into a
     * File and re-exposed through FileProvider. Returns null with no location, or before Q when
     * the path is empty.
     */
    public Intent getIntent(Context context) {
        Intent intentViewDocument = new Intent(Intent.ACTION_VIEW);
        // Grants the receiving viewer temporary read access to the content Uri; setFlags replaces
        // any flags already on the intent.
        intentViewDocument.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri filelocation = getLocation();
        if (filelocation != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (getContentType() == null || getContentType().isEmpty()) {
                    return intentViewDocument.setData(getLocation());
                } else {
                    return intentViewDocument.setDataAndType(getLocation(), getContentType());
                }
            } else if (filelocation.getPath() != null && !filelocation.getPath().isEmpty()) {
                return getIntent(context, new File(filelocation.getPath()));
            }
        }
        return null;
    }

    /**
     * The authority must match a FileProvider the app declares; getUriForFile throws when the file
     * lies outside the provider's configured paths, and that case yields null.
     */
    private Intent getIntent(Context context, File file) {
        Intent intentViewDocument = new Intent(Intent.ACTION_VIEW);
        intentViewDocument.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Uri uriFile = FileProvider.getUriForFile(context, "com.mivalin.nemofive.provider", file);
            if (getContentType() == null || getContentType().isEmpty()) {
                return intentViewDocument.setData(uriFile);
            } else {
                return intentViewDocument.setDataAndType(uriFile, getContentType());
            }
        } catch (Exception e) {
            LogInstrumentation.w(TAG, "Error getting intent", e);
            return null;
        }
    }

    /**
     * Runs only when a file path can be derived, so documents known only by a content Uri are
     * never scanned; errors are logged and swallowed.
     */
    public void notifyMediaStoreScanner(final Context context)
    {
        if (getLocation() != null) {
            try {
                // Only existing images and videos are handed to the media scanner
                if (exists(context.getContentResolver()) && (isImage() || isVideo())) {
                    String filepath = Utils.Image.getFilePathByUri(getLocation());
                    if (filepath != null) {
                        // The scanner indexes the path so that galleries and other media apps can
                        // list the file.
                        MediaScannerConnection.scanFile(context, new String[]{ filepath },null, null);
                    }
                }
            } catch (Exception e) {
                LogInstrumentation.w(TAG, "Error notifying to media scanner", e);
            }
        }
    }

    public boolean isDirty() {
        return _dirty;
    }

    public void setDirty(boolean dirty) {
        this._dirty = dirty;
    }

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this._deleted = deleted;
    }

    public String getContentType() {
        return contenttype;
    }

    public void setContentType(String contentType) {
        this.contenttype = contentType;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String mContents) {
        this.contents = mContents;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Parses a new Uri on every call; Uri.parse does not validate, so a malformed string still
     * gives a Uri.
     */
    public Uri getLocation() {
        if(uriLocation != null){
            return Uri.parse(uriLocation);
        }
        return null;
    }

    /**
     * Calls toString on the argument, so a null Uri throws here.
     */
    public void setLocation(Uri location) {
        this.uriLocation = location.toString();
    }

    /**
     * Table name used by getQuery for both the delete and the insert forms.
     */
    public static String getTable() {
        return "documents";
    }

    public static String getSyncPath() {
        return "document";
    }

    /**
     * The anonymous TypeToken subclass captures the generic List<DmsDocument> type, which a plain
     * class literal can't express, for Gson list deserialisation.
     */
    public static Type getTypeForList() {
        return new TypeToken<List<DmsDocument>>() {}.getType();
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("DMS");
    }

    public String getSettingName() {
        return settingname;
    }

    /**
     * The file is removed only when the database call reports at least one row and deleteDocument
     * is true; deleteFile acts on this instance's own location, whatever codes are passed.
     */
    public void deleteSettingDocument(Context context, String externalCode, String settingName, boolean deleteDocument) {
        int rows = NemoApplication.dbHelper.deleteSettingDocument(externalCode, settingName);
        if(rows>0 && deleteDocument)
            deleteFile(context);
    }

    /**
     * A null code returns null with no lookup; an unknown empty code returns null and stores
     * nothing.
     */
    public static DmsDocument getDocumentByExternalCode(String externalCode, final String settingName)
    {
        DmsDocument doc = null;
        if(externalCode != null) {
            doc = NemoApplication.dbHelper.getDocumentByExternalCode(externalCode, settingName);
            if (doc == null && !externalCode.isEmpty()) {
                // Store a dirty placeholder to be synced; nothing is returned yet
                DmsDocument newDoc = new DmsDocument(externalCode, settingName);
                newDoc.setDirty(true);
                NemoApplication.dbHelper.replaceObject(newDoc);
            }
        }
        return doc;
    }

    /**
     * Hands the view and placeholder to BitmapDownloadTask, which fetches the document by its
     * external code.
     */
    public static void downLoadImage(String externalCode, ImageView image, int placeholder) {
        new BitmapDownloadTask(null, null, image, placeholder).getDocument(externalCode);
    }

    /**
     * Prefers description, then name, then externalcode, skipping empty strings: description ""
     * with name "scan.pdf" gives "scan.pdf".
     */
    @Override
    public String toString() {
        if (description != null && !description.isEmpty()) {
            return description;
        } else if (name != null && !name.isEmpty()) {
            return name;
        }
        return externalcode;
    }

    public boolean isSettingsDocument() {
        return (getSettingName()!= null && !getSettingName().isEmpty());
    }

    /**
     * Yields "<base>/<path>/binary/A1?maxsize=1024" for externalcode "A1"; a null externalcode
     * appears as the text "null".
     */
    public String getUrl() {
        String path = Utils.getSyncPath(getClass());
        return Utils.UrlBuilder.constructBaseRestUrl(Utils.UrlBuilder.getSystem(getClass()).system) + "/" + path + "/binary/" + externalcode + "?maxsize=1024";
    }
}
