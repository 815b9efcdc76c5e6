/*
 * Imports picked files as local documents on a background thread and reports the result to a
 * listener on the main thread. Each picked URI is hashed first. If a stored document has the same
 * hash, its external code is reused; otherwise the file is copied into document storage, described
 * and saved. After the loop, image registrations can be written for the listener's task. Then the
 * collected external codes, or a cancel, are posted back. The code list is filled only on the
 * worker thread and read on the main thread only after that post.
 */
package workers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Registration;
import businessobjects.PhotoPickedListener;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentPickWorker {
    public static final String TAG = "DocumentPickWorker";

    public static void startWorker(final Context context, final PhotoPickedListener listener,
                                   final String[] fileTmp, final Location location, final Boolean del_src) {
        // A new single-thread executor is made per call. The shutdown after execute lets the
        // submitted task finish and then frees the thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so the listener callbacks run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        service.execute(() -> {
            ContentResolver resolver = context.getApplicationContext().getContentResolver();

            final UUID taskId = listener.taskId;
            final boolean doSave = listener.doSave;
            final String objectId = listener.externalObjectId;
            // Codes are kept in the order of fileTmp. Files whose copy fails are left out.
            final List<String> pickedExternalCodes = new ArrayList<>();

            for (String filename : fileTmp) {
                Uri selectedUri = Uri.parse(filename);

                //compute document hash
                String hash = DmsDocument.getFileHash(context, selectedUri);
                // Every pick gets a fresh random id, duplicates included.
                DmsDocument dms = new DmsDocument(UUID.randomUUID().toString(), taskId);
                DmsDocument savedDms = NemoApplication.dbHelper.getDocumentByHash(hash);
                // A duplicate is neither copied nor saved. Only the existing document's external
                // code is reported.
                if (savedDms != null) {
                    dms.externalcode = savedDms.externalcode;
                    dms.hash = hash;
                    dms.location = savedDms.location;
                    dms.contenttype = savedDms.contenttype;
                    pickedExternalCodes.add(savedDms.externalcode);
                } else {
                    // Returns null on any copy failure. In that case nothing is recorded for this
                    // file, though the source is still not deleted.
                    Uri targetUri = copyFile(context, dms, resolver, selectedUri, del_src);

                    // This runs only when the copy returned a target. A failed delete is only
                    // logged and processing continues.
                    if (del_src && (targetUri != null) && (selectedUri.getPath() != null)) {
                        File sourceFile = new File(selectedUri.getPath());
                        //and delete the source file
                        try {
                            if (!sourceFile.delete()) {
                                LogInstrumentation.w(TAG, "Delete of the source file failed");
                            }
                        } catch (Exception e) {
                            LogInstrumentation.w(TAG, "Delete of the source file failed", e);
                            NewRelic.recordHandledException(e);
                        }
                    }

                    // On Android Q and later, this clears the MediaStore IS_PENDING flag on the
                    // written item so that other apps can see it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (targetUri != null) {
                            final ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.IS_PENDING, false);
                            resolver.update(targetUri, values, null, null);
                        }
                    }

                    if (targetUri != null) {
                        if (location != null) {
                            // The device location replaces whatever location the document had.
                            // With no location, the field is left as constructed.
                            dms.location = new businessobjects.MAS.Location(location.getLatitude(), location.getLongitude());
                        }
                        // Content type and hash are read again from the target, because a resized
                        // image copy differs from the source that was hashed at the top of the
                        // loop.
                        dms.setContentType(Utils.streams.getMimeType(resolver, targetUri));
                        dms.setLocation(targetUri);
                        dms.hash = DmsDocument.getFileHash(context, targetUri);
                        dms.notifyMediaStoreScanner(context);
                        // Marks the document dirty only when the listener asked for saving.
                        dms.setDirty(doSave);

                        NemoApplication.dbHelper.replaceObject(dms);
                        pickedExternalCodes.add(dms.externalcode);
                    }
                }
            }
            // Registrations are made only with both a task id and doSave. There is one per
            // collected code, reused duplicates included.
            if (taskId != null && doSave) {
                List<ImageRegistration> registrations = new ArrayList<>();
                for (String extCode : pickedExternalCodes) {
                    ImageRegistration reg = businessobjects.MAS.Registration.newImageRegistration(extCode);
                    reg.setExternalObjectId(objectId);
                    registrations.add(reg);
                }
                NemoApplication.dbHelper.saveRegistrations(registrations, taskId);
            }

            // Posted after every database write, so the listener sees saved data. An empty list,
            // for example when every copy failed or fileTmp was empty, calls onCanceled.
            handler.post(() -> {
                //when ready call our callback.
                if (!pickedExternalCodes.isEmpty()) {
                    listener.onPhotoPicked(pickedExternalCodes);
                } else {
                    listener.onCanceled();
                }
            });
        });
        service.shutdown();
    }

    //copies the input uri to the final destination of the document
    private static Uri copyFile(final Context context, final DmsDocument dms, final ContentResolver resolver, final Uri uri, final Boolean del_src) {
        // Gives a 15-character name stem of date digits, an underscore and time digits.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timestamp = simpleDateFormat.format(Time.now());
        long copyresult;

        // The content type is set from the source before isImage is checked, so the branch depends
        // on the source's MIME type.
        dms.setContentType(Utils.streams.getMimeType(resolver, uri));

        if (dms.isImage()) {
            //save image file in the image size configured in the settings
            int imageSize = NemoApplication.getSettings().getImageSize();
            // When the source will be deleted, an image is always re-encoded through copyImage at
            // the configured size and named .jpg. It gets a "dd-MM-yy HH:mm" stamp only if the
            // setting is on.
            if (del_src) {
                String timestampimage = null;
                if (NemoApplication.getSettings().imageTimeStamp()) {
                    SimpleDateFormat stampFormat = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.US);
                    timestampimage = stampFormat.format(Time.now());
                }
                dms.setName(timestamp + ".jpg");
                Uri targetUri = dms.getUri(context);
                // Returns null when no target URI could be made; otherwise it returns whatever
                // copyImage returns.
                return targetUri == null ? null : Utils.Image.copyImage(context, uri, targetUri, imageSize, timestampimage);
            } else {
                // A positive size resizes the image. Zero or a negative size copies the bytes
                // unchanged.
                if (imageSize > 0) {
                    //copy image locally with a different resolution
                    dms.setName(timestamp + ".jpg");
                    Uri targetUri = dms.getUri(context);
                    return targetUri == null ? null : Utils.Image.copyImage(context, uri, targetUri, imageSize, null);
                } else {
                    //copy image locally as-is
                    String ext = Utils.streams.getFileExtension(resolver, uri);
                    // With no known extension, the name is just the timestamp.
                    if (ext != null)
                        ext = "." + ext;
                    else
                        ext = "";
                    dms.setName(timestamp + ext);
                    Uri targetUri = dms.getUri(context);
                    if (targetUri != null) {
                        copyresult = Utils.streams.copyFile(resolver, uri, targetUri);
                    } else
                        return null;
                    // Only a positive copy result counts as success; zero or less returns null.
                    if (copyresult > 0)
                        return targetUri;
                    return null;
                }
            }
        } else {
            //copy document file just as-is
            String ext = Utils.streams.getFileExtension(resolver, uri);
            if (ext != null)
                ext = "." + ext;
            else
                ext = "";
            dms.setName(timestamp + ext);
            Uri targetUri = dms.getUri(context);
            if (targetUri != null) {
                copyresult = Utils.streams.copyFile(resolver, uri, targetUri);
            } else
                return null;
            if (copyresult > 0)
                return targetUri;
            return null;
        }
    }
}
