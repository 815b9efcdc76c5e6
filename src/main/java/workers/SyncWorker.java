/*
 * Pushes locally changed records to the server and then pulls whichever collections the sync
 * service reports as updated, as a WorkManager worker. doWork first checks running sync workers
 * and the device account. If the local database is initialized, it calls a fixed sequence of send
 * methods: documents, new tasks, settings and the other record types, then task registrations in
 * bulk and then one by one. After that it pulls MAS and MDS updates, publishes progress, and
 * fetches planned materials and inventory. mSyncedItems collects the names of refreshed data for
 * the progress and output Data, and a non-empty mError turns the run into a failure. Static
 * helpers schedule, cancel and observe the periodic and manual unique work and turn WorkInfo into
 * listener callbacks.
 */
package workers;

import adapters.NemoDbAdapter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import businessobjects.DAS.Inventory;
import businessobjects.DAS.NotDelivered;
import businessobjects.DAS.Note;
import businessobjects.DAS.VerifiedHours;
import businessobjects.DMS.DmsDocument;
import businessobjects.LoginFailedException;
import businessobjects.MAS.CoordinateRegistration;
import businessobjects.MAS.CustomerUpdate;
import businessobjects.MAS.FormAnswer;
import businessobjects.MAS.Installation;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.MASCustomer;
import businessobjects.MAS.Message;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.PlannedTaskWorkorders;
import businessobjects.MAS.Registration;
import businessobjects.MAS.SendText;
import businessobjects.MAS.Task;
import businessobjects.MAS.TransactionRegistration;
import businessobjects.MDS.Settings.Settings;
import businessobjects.MDS.Settings.UserSettings;
import businessobjects.Marlin.MarlinProgress;
import businessobjects.PcaAccount;
import businessobjects.Preferences;
import businessobjects.Registration.ActionAnswerRegistration;
import businessobjects.Registration.ActionStateRegistration;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Registration.CommentRegistration;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Registration.HourRegistration;
import businessobjects.Registration.ImageRegistration;
import businessobjects.Registration.LedoRegistration;
import businessobjects.Registration.MASBulkRegistration;
import businessobjects.Registration.MASRegistration;
import businessobjects.Registration.OrderRegistration;
import businessobjects.Registration.SLARegistration;
import businessobjects.Registration.SendTextRegistration;
import businessobjects.Registration.SolutionRegistration;
import businessobjects.Registration.StateRegistration;
import businessobjects.SyncWorkerListener;
import businessobjects.Utils;
import businessobjects.Utils.UrlBuilder;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.net.NetRequest;
import com.mivalin.nemofive.net.NetResponse;
import com.mivalin.nemofive.sync.PcaSync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * WorkManager builds a new instance for every run, so mSyncedItems and mError start empty on each
 * run and nothing is carried between periodic runs.
 */
public class SyncWorker extends Worker {
  private static final String TAG = SyncWorker.class.getSimpleName();
  /**
   * Serves as both the tag and the unique work name of the periodic request. workerRunning looks
   * it up as a tag, and cancelAllSyncWork and getWorkData use it as the unique name.
   */
  public static final String PERIODICSYNC = "syncData";
  /**
   * Tag and unique work name of the one-time request; it is used the same way as PERIODICSYNC but
   * with KEEP semantics.
   */
  public static final String MANUALSYNC = "syncDataManual";

  /**
   * Key of the error message in failure output Data, which workInfoHandler reads when the WorkInfo
   * state is FAILED.
   */
  private static final String SYNC_ERROR = "sync_error";
  /**
   * Key used both for the progress Data published mid-run and for the success output.
   * workInfoHandler reads it only from progress.
   */
  private static final String SYNCED_ITEMS = "synced_items";
  /**
   * Names of refreshed collections, plus "task" when registrations were sent. Every add is guarded
   * by contains, so each name appears at most once per run.
   */
  private List<String> mSyncedItems = new ArrayList<>();
  /**
   * Set only to "Credentials Failed", by the two task registration senders after a task was
   * finished. When it is null or empty, doWork reports success.
   */
  private String mError;

  public SyncWorker(
      @NonNull Context context,
      @NonNull WorkerParameters params) {
    super(context, params);
  }

  /**
   * Returns true when at least one WorkInfo carrying the tag is in RUNNING state. The query blocks
   * on the future, so it belongs on the worker thread. If the query throws, the list stays empty
   * and the answer is false.
   */
  public boolean workerRunning(String tag) {
    ListenableFuture<List<WorkInfo>> statuses;
    statuses = WorkManager.getInstance(getApplicationContext()).getWorkInfosByTag(tag);
    List<WorkInfo> workInfoList = new ArrayList<>();
    try {
      // get() waits until WorkManager has answered the tag query.
      workInfoList = statuses.get();
    } catch (Exception e){
      LogInstrumentation.w(TAG, "Is " + tag + " sync worker running error " + e);
    }
    boolean retval = false;
    for (WorkInfo workInfo : workInfoList) {
      WorkInfo.State state = workInfo.getState();
      // Once one RUNNING entry is seen, retval stays true for the rest of the loop. Example:
      // states ENQUEUED, RUNNING, SUCCEEDED give true.
      if (retval || state == WorkInfo.State.RUNNING)
        retval = true;
    }
    LogInstrumentation.i(TAG, "Is " + tag + " sync worker running: " + retval);
    return retval;
  }

  // check if android account exists.
  private boolean checkAccount(){
    // Requires PcaAccount.mManager to have been set, which doWork does just before. If no current
    // account is set, the first account of the type becomes current; an existing current account
    // is left as is.
    Account[] accounts = PcaAccount.mManager.getAccountsByType("mivalin.com");
    if (accounts.length > 0) {
      if (PcaAccount.getAccount() == null){
        PcaAccount.setAccount(accounts[0]);
      }
      return true;
    } else {
      return false;
    }
  }

  @SuppressLint("WrongThread")
  @NonNull
  @Override
  public Result doWork() {
    Result retVal;
    // Must run before checkAccount, which reads PcaAccount.mManager.
    PcaAccount.mManager = AccountManager.get(getApplicationContext());
    // The run executing this code is itself RUNNING under its own tag, so both flags are true only
    // when a worker under the other tag is running too.
    boolean periodicRunning = workerRunning(PERIODICSYNC);
    boolean oneTimeRunning = workerRunning(MANUALSYNC);
    // In that case this run does nothing and reports success with no output, leaving the sync to
    // the worker that is already running.
    if (periodicRunning && oneTimeRunning){
      return Result.success();
    } else {
      if (checkAccount()) {
        try {
          // Do sync work
          if (Preferences.getBoolean("dbInitialized", false)) {
            // Starts a fresh list, so items reported by this run describe only this run.
            mSyncedItems = new ArrayList<>();
            // start with sending documents to dms
            sendDirtyDocuments();
            // sendNewTaskItems, sendDirtyCoordinates, sendDirtyFormAnswers, sendDirtyVerifiedHours
            // and checkSyncTables rethrow their errors. The other steps catch theirs. An escaping
            // exception skips every later step and ends in Result.retry.
            sendNewTaskItems();
            sendDirtySettings();
            sendDirtyActivityItems();
            sendDirtyOrders();
            sendDirtyTransactions();
            sendDirtyNotDelivered();
            sendDirtyNotes();
            sendDirtyCoordinates();
            sendDirtyProgress();
            sendDirtyCustomers();
            sendDirtyFormAnswers();
            sendDirtyVerifiedHours();
            sendDirtyMessages();
            sendText();
            // bulk put if available
            sendBulkDirtyTaskItems();
            sendDirtyTaskItems();
            // get update list and check tables for updates
            checkSyncTables("MAS");
            checkSyncTables("MDS");
            // report synced items so far
            Data progress = new Data.Builder().putStringArray(SYNCED_ITEMS,
                mSyncedItems.toArray(new String[0])).build();
            setProgressAsync(progress);
            // check for documents again...
            sendBulkDirtyTaskItems();
            sendDirtyDocuments();
            getPlanned();
            getInventory();
          }
        } catch (Exception e) {
          // Retry is rescheduled with the LINEAR 10-minute backoff set in startWorker and
          // startWorkerManual.
          return Result.retry();
        }
        LogInstrumentation.i(TAG, "Do sync work done");
        // Success carries the synced names as output. Failure carries only the error text, which
        // workInfoHandler shows for the FAILED state.
        if (mError == null || mError.isEmpty())
          retVal =  Result.success(new Data.Builder().putStringArray(SYNCED_ITEMS,
              mSyncedItems.toArray(new String[0])).build());
        else
          retVal =  Result.failure(new Data.Builder().putString(SYNC_ERROR, mError).build());
      } else {
        // notify app
        Data outputData = new Data.Builder()
            .putString(SYNC_ERROR, "Account removed")
            .build();
        // With no account left, both unique works are cancelled, so the periodic schedule stops
        // until startWorker is called again.
        cancelAllSyncWork(getApplicationContext());
        retVal = Result.failure(outputData);
      }
    }
    return retVal;
  }

  @SuppressLint("WrongThread")
  private void getInventory() {
    // Pulls the Inventory collection through PcaSync; the null third argument is passed as is.
    PcaSync.sync(getApplicationContext(), Inventory.class, null);
  }

  /**
   * Read DmsDocument records.
   */
  @SuppressLint("WrongThread")
  private void sendDirtyDocuments() {
    // Handles each dirty document row in one of two ways. A row with a local file is uploaded, and
    // a row without one has its metadata and binary downloaded from DMS by externalcode. Any
    // exception ends the loop for the remaining documents but is caught here, so the rest of the
    // run continues.
    List<DmsDocument> documentItems = null;
    // The second argument is the ordering, as in sendDirtyActivityItems. Rows sorted by taskid
    // keep documents of one task together, which makes the task cache in the upload branch
    // effective.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("documents", "taskid",
        false);
    if (c != null) {
      try {
        // The whole cursor is turned into objects and closed before any network call, so the
        // cursor is not held open during uploads.
        documentItems = NemoApplication.dbHelper.getDmsObject(c, DmsDocument.class);
      } finally {
        c.close();
      }
    }
    if (documentItems != null && !documentItems.isEmpty()) {
      try {
        Gson gson = Utils.getGson(false);
        String json;
        Task task = null;
        // Uploads are skipped, without logging, for documents whose _errors count has reached this
        // limit. Example: retryCount 3 and _errors 3 means no PUT is made.
        int retryCount = NemoApplication.getSettings().getRetryCount();
        for (DmsDocument dok : documentItems) {
          LogInstrumentation.i(TAG, "Dirty documents found: " + dok.externalcode);
          // A document without a name gets a random UUID name before serialization, so the
          // uploaded JSON always carries one.
          if (dok.getName() == null || dok.getName().isEmpty())
            dok.setName(UUID.randomUUID().toString());
          // Checks through the content resolver whether the local file is present. If it is, the
          // document is uploaded; if not, it is downloaded.
          if (dok.exists(getApplicationContext().getContentResolver())) {
            if (dok._errors < retryCount) { // put however not try again if max errors reached
              LogInstrumentation.i(TAG, "Send dirty document");
              String urlString = UrlBuilder.constructSingleObjectUrl(dok.getClass(),
                  dok.getId().toString());
              if (gson instanceof Gson) {
                json = GsonInstrumentation.toJson(gson, dok);
              } else {
                json = gson.toJson(dok);
              }
              // The file goes inside the JSON body. The closing brace of the serialized object is
              // cut off and the contents field is appended, with the base64 data streamed between
              // the prefix and suffix. Example: {"name":"a"} becomes {"name":"a",
              // "contents":"<base64>"}.
              NetResponse response = NetRequest.uploadFileAsBase64(
                  getApplicationContext().getContentResolver(),
                  new URL(urlString),
                  null,
                  dok.getLocation(),
                  json.substring(0, json.length() - 1) + ", \"contents\":\"",
                  "\"}");
              if (response.isSuccess()) {
                LogInstrumentation.i(TAG, "Document uploaded " + dok.getId().toString());
                // A document of an open task keeps its row and only loses the dirty flag. A
                // document of a finished or missing task, or one with no task, is marked deleted
                // once uploaded.
                if (dok.taskid != null) {
                  // load the task only when the document belongs to another task
                  if (task == null || !task._id.equals(dok.taskid)) {
                    task = NemoApplication.dbHelper.getMASObject(dok.taskid, Task.class);
                  }
                  if (task != null && !task.isTaskFinished()) {
                    NemoApplication.dbHelper.setRecordDirty(dok.getId(), "documents", false, 0);
                  } else {
                    // if last document with this external code then
                    // delete document from device
                    if (NemoApplication.getSettings().deleteDocumentsAfterFinish()
                        && NemoApplication.dbHelper.countDocumentsByExternalCode(
                            dok.externalcode) == 1) {
                      dok.deleteFile(getApplicationContext());
                    }
                    dok._deleted = true;
                    NemoApplication.dbHelper.replaceObject(dok);
                  }
                } else { // no taskid?
                  dok._deleted = true;
                  NemoApplication.dbHelper.replaceObject(dok);
                }
              } else {
                LogInstrumentation.w(TAG, "Document upload failed " + dok.getId().toString());
                // A failed upload flags the row with an error through the database helper. The row
                // stays dirty, so it comes back on the next fetch.
                NemoApplication.dbHelper.setRecordError(dok.getId(), "documents");
              }
              // The response stream is closed whatever the outcome, so the connection is released
              // before the next document.
              try {
                if (response.getResponseStream() != null) {
                  response.getResponseStream().close();
                }
              } catch (IOException e) {
                LogInstrumentation.w(TAG, "Can't close response stream");
              }
            }
          } else {
            // Download
            LogInstrumentation.i(TAG, "Get dirty document");
            // Below Android 10 (Build.VERSION_CODES.Q) task documents need write permission,
            // settings documents are stored internally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || dok.isSettingsDocument() ||
                ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
              // DMS query body: it selects documents whose externalcode equals this document's and
              // asks only for externalcode, name, description and contenttype.
              String queryLocation =
                  "{\"document\":{" +
                      "\"query\":{" +
                      "\"externalcode\":\"" +
                      dok.externalcode +
                      "\"}," +
                      "\"fields\":{" +
                      "\"externalcode\":1," +
                      "\"name\":1," +
                      "\"description\":1," +
                      "\"contenttype\":1" +
                      "}" +
                      "}" +
                      "}";
              // A null id gives the collection URL, which the query is POSTed to.
              String urlString = UrlBuilder.constructSingleObjectUrl(dok.getClass(), null);
              NetResponse response =
                  NetRequest.doRequest(NetRequest.RequestMethod.POST, new URL(urlString),
                      null, queryLocation);
              if (response.isSuccess() && response.getResponseStream() != null) {
                BufferedReader r =
                    new BufferedReader(new InputStreamReader(response.getResponseStream()));
                JsonObject rows;
                if (gson instanceof Gson) {
                  rows = GsonInstrumentation.fromJson(gson, r, JsonObject.class);
                } else {
                  rows = gson.fromJson(r, JsonObject.class);
                }
                // Only the "rows" array of the reply is turned into DmsDocument objects, and only
                // the first match is used.
                JsonElement jsonDoc = rows.get("rows");
                Type listType = Utils.getTypeForList(DmsDocument.class);
                List<DmsDocument> tmpDocList;
                if (gson instanceof Gson) {
                  tmpDocList = GsonInstrumentation.fromJson(gson, jsonDoc,listType);
                } else {
                  tmpDocList = gson.fromJson(jsonDoc,listType);
                }
                if (!tmpDocList.isEmpty()) {
                  DmsDocument tmpDoc = tmpDocList.get(0);
                  Uri storageLocation;
                  // Settings documents go to an internal file, and task documents go to the URI
                  // that DmsDocument computes for the server copy.
                  if (dok.isSettingsDocument()) {
                    LogInstrumentation.i(TAG, "Settings document");
                    storageLocation = Uri.fromFile(tmpDoc.getInternalFile(getApplicationContext()));
                  } else {
                    LogInstrumentation.i(TAG, "Task document");
                    storageLocation = tmpDoc.getUri(getApplicationContext());
                  }
                  // A description the user set locally is kept. Name, content type and id always
                  // take the server values.
                  if (dok.getDescription() == null || dok.getDescription().isEmpty())
                    dok.setDescription(tmpDoc.getDescription());
                  dok.setContentType(tmpDoc.getContentType());
                  dok.setName(tmpDoc.getName());
                  dok.setId(tmpDoc.getId());
                  // With no storage URI, the record stays dirty and only the updated metadata is
                  // stored below, so the download is tried again on a later run.
                  if (storageLocation != null) {
                    dok.setLocation(storageLocation);
                    // Checked without a content resolver against the new location. A file already
                    // there is not downloaded again.
                    if (!dok.exists(null)) {
                      LogInstrumentation.i(TAG, "Download document");
                      String downloadUrl = UrlBuilder.constructSingleObjectUrl(dok.getClass(),
                          "binary/" + dok.externalcode);
                      // The metadata response is closed before the variable is pointed at the
                      // download response; otherwise its stream could no longer be reached.
                      try {
                        response.getResponseStream().close();
                      } catch (IOException e) {
                        LogInstrumentation.w(TAG, "Can't close response stream");
                      }
                      response = NetRequest.doDownload(new URL(downloadUrl), null, storageLocation, getApplicationContext());
                      if (response.isSuccess()) {
                        // Clean up for dirty flagging:
                        dok.setDirty(false);
                        dok.notifyMediaStoreScanner(getApplicationContext());
                        LogInstrumentation.i(TAG, "Document downloaded " + dok.getId().toString());
                      }
                    } else {
                      LogInstrumentation.i(TAG, "Document exists");
                      dok.setDirty(false);
                    }
                  } else {
                    LogInstrumentation.w(TAG, "Document no URI");
                  }
                } else {
                  LogInstrumentation.w(TAG, "Document not found in DMS");
                  // An empty query result means the server has no such document, so the local
                  // record is marked deleted.
                  dok.setDeleted(true);
                }
                // store updated document state
                NemoApplication.dbHelper.replaceObject(dok);
              } else if (response.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                LogInstrumentation.w(TAG, "Document not found in DMS");
                dok.setDeleted(true);
                NemoApplication.dbHelper.replaceObject(dok);
              }
              try {
                if (response.getResponseStream() != null) {
                  response.getResponseStream().close();
                }
              } catch (IOException e) {
                LogInstrumentation.w(TAG, "Can't close response stream");
              }
            } else {
              LogInstrumentation.w(TAG, "Document download failed, no permission to write files");
            }
          }
        }
      } catch (Exception e) {
        LogInstrumentation.e(TAG, "Sync documents: " + e.getMessage());
        NewRelic.recordHandledException(e);
      }
    }
  }

  /**
   * Read NEW (not created In PCA) Task records and send to server.
   */
  @SuppressLint("WrongThread")
  private void sendNewTaskItems() throws Exception {
    // New tasks are those made on the device, not yet known to the server. Their ids are gathered
    // and the cursor is closed before any request. Errors here and in the PUT loop are rethrown,
    // so doWork ends with retry.
    Cursor c = NemoApplication.dbHelper.fetchNewRecords("task");
    List<UUID> taskItems = new ArrayList<>();
    UUID taskId;
    // get tasks...
    try {
      if (c != null) {
        LogInstrumentation.i(TAG, "New tasks: " + c.getCount());
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            // The _ID column must hold a UUID string; otherwise fromString throws and the
            // exception is rethrown.
            taskId = UUID.fromString(NemoDbAdapter.getFieldString(c, BaseColumns._ID));
            taskItems.add(taskId);
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Getting new tasks: " + e.getMessage());
      NewRelic.recordHandledException(e);
      throw e;
    } finally {
      if (c != null) {
        c.close();
      }
    }
    // put...
    if (!taskItems.isEmpty()) {
      Gson gson = Utils.getGson(false);
      try{
        for (UUID newTaskId : taskItems) {
          LogInstrumentation.i(TAG, "send new Task Item");
          // The task is read fresh per id. A null task is skipped, with no request and no flag
          // change.
          Task task = NemoApplication.dbHelper.getMASObject(newTaskId, Task.class);
          // if address string is not valid, don't send it to server...
          if (task != null && task.getDetails().customer != null) {
            // correctAddressForMAS checks that address string is valid
            if (task.getDetails().customer.getDetails().address != null) {
              task.getDetails().customer.details.address =
                  Task.correctAddressForMAS(task.getDetails().customer.details.address);
            }
            // if invoice address exists, validate it also.
            if (task.getDetails().customer.getDetails().invoice != null &&
                task.getDetails().customer.getDetails().invoice.address != null) {
              task.getDetails().customer.details.invoice.address =
                  Task.correctAddressForMAS(task.getDetails().customer.details.invoice.address);
            }
          }
          String json;
          if (task != null) {
            if (gson instanceof Gson) {
              json = GsonInstrumentation.toJson(gson, task);
            } else {
              json = gson.toJson(task);
            }
            URL url = new URL(UrlBuilder.constructPutUrl(task, null));
            NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                null, json);
            // created or already existing: clear new flag
            if (response.isSuccess() || response.getCode() == HttpURLConnection.HTTP_CONFLICT) {
              NemoApplication.dbHelper.setRecordNew(newTaskId, "task", false);
            } else {
              NemoApplication.dbHelper.addRecordNew(newTaskId, "task");
            }
            try {
              if (response.getResponseStream() != null) {
                response.getResponseStream().close();
              }
            } catch (IOException e) {
              LogInstrumentation.w(TAG, "Can't close response stream");
            }
          }
        }
      } catch (Exception e) {
        LogInstrumentation.e(TAG, "PUT new tasks: " + e.getMessage());
        NewRelic.recordHandledException(e);
        throw e;
      }
    }
  }

  /**
   * Send dirty PCA Settings to server.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtySettings() {
    // There is a single settings record, so only the first row of the cursor is read, and only
    // when it is dirty.
    Cursor c = null;
    Settings settings = null;
    try {
      c = NemoApplication.dbHelper.fetchDirtyRecords("settings", null, false);
      if (c != null) {
        LogInstrumentation.i(TAG, "Settings: " + c.getCount());
        if (c.moveToFirst()) {
          // there is only one settings record...
          settings = Settings.getInstance(c);
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    if (settings != null) {
      Gson gson = Utils.getGson(false);
      String json;
      // get settings...
      PcaSync.sync(getApplicationContext(), Settings.class, null);
      //  update device settings
      NemoApplication.getSettings().setNotifications(settings.sendNotifications());
      // Agreement is only ever set here, never cleared, so a false value from the local copy
      // leaves the current state.
      if (settings.conditionsAgreed())
        NemoApplication.getSettings().setConditionsAgreed();
      NemoApplication.getSettings().setTheme(settings.getTheme());
      NemoApplication.dbHelper.replaceObject(NemoApplication.getSettings());
      // push dirty...
      try {
        // From here on settings refers to the application settings just stored, and only its user
        // part is sent.
        settings = NemoApplication.getSettings();
        UUID id = settings.getId();
        UserSettings userSettings = settings.getUser();
        if (gson instanceof Gson){
          json = GsonInstrumentation.toJson(gson, userSettings);
        } else {
          json = gson.toJson(userSettings);
        }
        URL url = new URL(UrlBuilder.constructPutUrl(settings, null));
        NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
            null, json);
        if (!response.isSuccess())
          LogInstrumentation.e(TAG, "Could not update settings?");
        try {
          if (response.getResponseStream() != null) {
            response.getResponseStream().close();
          }
        } catch (IOException e) {
          LogInstrumentation.w(TAG, "Can't close response stream");
        }
        // The dirty flag is cleared after the request whatever its status code; only a thrown
        // exception skips this line.
        NemoApplication.dbHelper.setRecordDirty(id, "settings", false);
      } catch (Exception e) {
        LogInstrumentation.e(TAG, "Put settings: " + e.getMessage());
        NewRelic.recordHandledException(e);
      }
    }
  }

  /**
   * Read dirty activity records ordered by start (ascending) and send to server.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyActivityItems() {
    // Rows come ordered by starttimestamp ascending, so earlier activities reach the server first.
    // The task senders also call this method, to push activities of a finished task before its
    // state.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("activity", "starttimestamp ASC", false);
    try {
      if (c != null) {
        Gson gson = Utils.getGson(false);
        String json;
        LogInstrumentation.i(TAG, "Activities: " + c.getCount());
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            UUID activityId = UUID.fromString(NemoDbAdapter.getFieldString(c, BaseColumns._ID));
            MASActivity activity = NemoApplication.dbHelper.getMASObject(activityId, MASActivity.class);
            if (activity != null) {
              LogInstrumentation.i(TAG, "send Dirty Activity " + activity);
              if (gson instanceof Gson) {
                json = GsonInstrumentation.toJson(gson, activity);
              } else {
                json = gson.toJson(activity);
              }
              // The activity URL includes its task id, so an activity is always sent in the
              // context of its task.
              URL url = new URL(UrlBuilder.constructPutUrl(activity, activity.task_id));
              NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                  null, json);
              if (response.isSuccess()) {
                // A stopped activity is complete and is marked deleted locally. A running one
                // keeps its row with the dirty flag cleared, so it is sent again when it stops.
                if (activity.stoptimestamp != null) {
                  activity.setDeleted(true);
                  NemoApplication.dbHelper.replaceObject(activity);
                } else {
                  NemoApplication.dbHelper.setRecordDirty(activityId, "activity", false, "stoptimestamp", "0");
                }
              } else if (response.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                LogInstrumentation.e(TAG, "Task is gone?");
                activity.setDeleted(true);
                NemoApplication.dbHelper.replaceObject(activity);
              } else {
                LogInstrumentation.e(TAG, "Could not update activity.");
                // Any other failure keeps the activity dirty for the next run.
                NemoApplication.dbHelper.addRecordDirty(activityId, "activity");
              }
              try {
                if (response.getResponseStream() != null) {
                  response.getResponseStream().close();
                }
              } catch (IOException e) {
                LogInstrumentation.w(TAG, "Can't close response stream");
              }
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put activities: " + e.getMessage());
      NewRelic.recordHandledException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read order records and send to server.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyOrders() {
    // Each dirty order row is PUT on its own. A successful one is marked deleted, and a failed one
    // stays dirty. The task senders call this again after setOrdersDirty, so orders of a finished
    // task reach the server before its Finished state.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("orders", null, false);
    try {
      if (c != null) {
        Gson gson = Utils.getGson(false);
        String json;
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send Dirty Order");
            OrderRegistration order = OrderRegistration.getInstance(c);
            if (gson instanceof Gson) {
              json = GsonInstrumentation.toJson(gson, order);
            } else {
              json = gson.toJson(order);
            }
            URL url;
            // An order bound to a task goes to the task-scoped URL; otherwise it goes to the plain
            // single-object URL with the order id.
            if (order.taskid != null) {
              String urlString = UrlBuilder.constructTaskSingleObjectUrl(OrderRegistration.class,
                  order.taskid.toString(), order.getId().toString());
              url = new URL(urlString);
            } else {
              url = new URL(UrlBuilder.constructSingleObjectUrl(OrderRegistration.class,
                  order.getId().toString()));
            }
            NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                null, json);
            if (response.isSuccess()) {
              // set record dirty false...
              order.setDeleted(true);
              NemoApplication.dbHelper.replaceObject(order);
            }
            try {
              if (response.getResponseStream() != null) {
                response.getResponseStream().close();
              }
            } catch (IOException e) {
              LogInstrumentation.w(TAG, "Can't close response stream");
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put orders: " + e.getMessage());
      NewRelic.recordHandledException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read logistic transaction records and send to server.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyTransactions() {
    // Logistics transactions are PUT one by one to the collection URL with no id in the path.
    // Success marks each one deleted locally, and failures stay dirty for the next run.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("logisticstransaction", null, false);
    try {
      if (c != null) {
        Gson gson = Utils.getGson(false);
        String json;
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send Dirty Transaction");
            TransactionRegistration transaction = TransactionRegistration.getInstance(c);
            if (gson instanceof Gson) {
              json = GsonInstrumentation.toJson(gson, transaction);
            } else {
              json = gson.toJson(transaction);
            }
            URL url = new URL(UrlBuilder.constructSingleObjectUrl(TransactionRegistration.class, null));
            NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                null, json);
            if (response.isSuccess()) {
              // set record dirty false...
              transaction.setDeleted(true);
              NemoApplication.dbHelper.replaceObject(transaction);
            }
            try {
              if (response.getResponseStream() != null) {
                response.getResponseStream().close();
              }
            } catch (IOException e) {
              LogInstrumentation.w(TAG, "Can't close response stream");
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put transactions: " + e.getMessage());
      NewRelic.recordHandledException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read forms answers records and send to server.
   */
  @SuppressWarnings( {"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyFormAnswers() throws Exception{
    // Same send-then-delete pattern as the other record types. Errors are rethrown after logging,
    // so a failure here ends doWork with retry.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("formanswer", null, false);
    try {
      if (c != null) {
        Gson gson = Utils.getGson(false);
        String json;
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send Dirty formanswer");
            // The id from the cursor row is used to load the full object through getMASObject. A
            // missing object is skipped and its row stays dirty.
            UUID answerId = UUID.fromString(NemoDbAdapter.getFieldString(c, BaseColumns._ID));
            FormAnswer formAnswer = NemoApplication.dbHelper.getMASObject(answerId,
                FormAnswer.class);
            if (formAnswer != null) {
              if (gson instanceof Gson) {
                json = GsonInstrumentation.toJson(gson, formAnswer);
              } else {
                json = gson.toJson(formAnswer);
              }
              URL url = new URL(UrlBuilder.constructPutUrl(formAnswer, null));
              NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                  null, json);
              if (response.isSuccess()) {
                // set record dirty false...
                formAnswer.setDeleted(true);
                NemoApplication.dbHelper.replaceObject(formAnswer);
              }
              try {
                if (response.getResponseStream() != null) {
                  response.getResponseStream().close();
                }
              } catch (IOException e) {
                LogInstrumentation.w(TAG, "Can't close response stream");
              }
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put answers: " + e.getMessage());
      NewRelic.recordHandledException(e);
      throw e;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read verifiedhours records and send to server.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyVerifiedHours() throws Exception {
    // Verified hours are kept locally after sending: success only clears _dirty, while the other
    // record types are marked deleted. Errors are rethrown, so doWork retries.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("verifiedhours", null, false);
    try {
      if (c != null) {
        Gson gson = Utils.getGson(false);
        String json;
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send Dirty verifiedhours");
            UUID verifiedHoursId = UUID.fromString(NemoDbAdapter.getFieldString(c, BaseColumns._ID));
            VerifiedHours verifiedHours = NemoApplication.dbHelper.getMASObject(verifiedHoursId,
                VerifiedHours.class);
            if (verifiedHours != null) {
              // Nested customer data is removed before serialization to keep the payload small. On
              // success the stored record is replaced with this stripped copy.
              verifiedHours.customer.installations = null;
              verifiedHours.customer.comments = null;
              verifiedHours.customer.freecontent = null;
              verifiedHours.customer.debtornr = null;
              verifiedHours.customer.address.contactpersons = null;
              if (gson instanceof Gson) {
                json = GsonInstrumentation.toJson(gson, verifiedHours);
              } else {
                json = gson.toJson(verifiedHours);
              }
              URL url = new URL(UrlBuilder.constructSingleObjectUrl(VerifiedHours.class, null));
              NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                  null, json);
              if (response.isSuccess()) {
                // set record dirty false...
                verifiedHours._dirty = false;
                NemoApplication.dbHelper.replaceObject(verifiedHours);
              }
              try {
                if (response.getResponseStream() != null) {
                  response.getResponseStream().close();
                }
              } catch (IOException e) {
                LogInstrumentation.w(TAG, "Can't close response stream");
              }
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put verifiedhours: " + e.getMessage());
      NewRelic.recordHandledException(e);
      throw e;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read coordinates records and send to server in one request.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyCoordinates() throws Exception {
    // All dirty coordinates are sent in a single PUT. The list stays null when there are no rows,
    // and then no request is made. Cursor errors are rethrown to doWork.
    Coordinates coordinates = new Coordinates();
    Gson gson = Utils.getGson(false);
    String json;
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("coordinates", null, false);
    try {
      if (c != null) {
        if (c.moveToFirst()) {
          coordinates.coordinates = new ArrayList<>();
          LogInstrumentation.i(TAG, "collect dirty coordinates");
          while (!c.isAfterLast()) {
            CoordinateRegistration coordinate = CoordinateRegistration.getInstance(c);
            coordinates.coordinates.add(coordinate);
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put coordinates: " + e.getMessage());
      NewRelic.recordHandledException(e);
      throw e;
    } finally {
      if (c != null)
        c.close();
    }
    // A failed PUT leaves every coordinate dirty, so the whole batch is sent again on the next
    // run.
    if (coordinates.coordinates != null && !coordinates.coordinates.isEmpty()) {
      LogInstrumentation.i(TAG, "send dirty coordinates");
      if (gson instanceof Gson) {
        json = GsonInstrumentation.toJson(gson, coordinates);
      } else {
        json = gson.toJson(coordinates);
      }
      URL url = new URL(UrlBuilder.constructSingleObjectUrl(CoordinateRegistration.class, null));
      NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
          null, json);
      if (response.isSuccess()) {
        // Only on success is each coordinate marked deleted. The list holds exactly the rows that
        // were sent.
        for (CoordinateRegistration coordinate : coordinates.coordinates) {
          coordinate.setDeleted(true);
          NemoApplication.dbHelper.replaceObject(coordinate);
        }
      }
      try {
        if (response.getResponseStream() != null) {
          response.getResponseStream().close();
        }
      } catch (IOException e) {
        LogInstrumentation.w(TAG, "Can't close response stream");
      }
    }
  }

  /**
   * Wrapper that gives the batch the JSON shape {"coordinates":[...]}.
   */
  private static class Coordinates {
    ArrayList<CoordinateRegistration> coordinates;
  }

  /**
   * Read Customer records and send to server.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyCustomers() {
    // Customers are PUT through CustomerUpdate, and on success only the dirty flag is cleared. The
    // country and installation schedules are nulled on the in-memory object only; setRecordDirty
    // does not store them, so the local record keeps those fields.
    String json;
    Gson gson = Utils.getGson(false);
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("mascustomer", null, false);
    try {
      if (c != null) {
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send Dirty Customer");
            UUID customerId = UUID.fromString(NemoDbAdapter.getFieldString(c, BaseColumns._ID));
            MASCustomer customer = NemoApplication.dbHelper.getMASObject(customerId,
                MASCustomer.class);
            if (customer != null) {
              // The country is not part of the customer update payload and is cleared before
              // wrapping.
              if (customer.address != null && customer.address.country != null) {
                customer.address.country = null;
              }
              // remove installation.schedule, not necessary to send
              if (customer.installations != null) {
                for (Installation installation : customer.installations) {
                  installation.schedule = null;
                }
              }
              // use CustomerUpdate to update ONLY these fields
              // PUT
              CustomerUpdate customerUpdate = new CustomerUpdate(customer);
              if (gson instanceof Gson) {
                json = GsonInstrumentation.toJson(gson, customerUpdate);
              } else {
                json = gson.toJson(customerUpdate);
              }
              URL url = new URL(UrlBuilder.constructSingleObjectUrl(MASCustomer.class, null));
              NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                  null, json);
              if (response.isSuccess()) {
                // set dirty false
                NemoApplication.dbHelper.setRecordDirty(customerId, "mascustomer", false);
              }
              try {
                if (response.getResponseStream() != null) {
                  response.getResponseStream().close();
                }
              } catch (IOException e) {
                LogInstrumentation.w(TAG, "Can't close response stream");
              }
            } else {
              LogInstrumentation.w(TAG, "Customer with id: " + customerId + " not found in db!");
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put customer: " + e.getMessage());
      NewRelic.recordHandledException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read Progress records and post them to Marlin.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyProgress() {
    // Progress records are POSTed, not PUT, to a URL taken from the record itself. A null id skips
    // the row and leaves it dirty.
    String json;
    Gson gson = Utils.getGson(false);
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("taskprogress", null, false);
    try {
      if (c != null) {
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send Dirty taskprogress");
            UUID progressId = NemoDbAdapter.getFieldUUID(c, BaseColumns._ID);
            if (progressId != null) {
              MarlinProgress progress = NemoApplication.dbHelper.getMASObject(progressId,
                  MarlinProgress.class);
              if (progress != null) {
                String url = progress.getUrl();
                // With no URL, the record cannot be sent, and its dirty flag is cleared so it is
                // not picked up again.
                if (url != null) {
                  URL requestUrl = new URL(UrlBuilder.constructMarlinRestUrl(url));
                  // should contain => progress.projectid && progress.taskid
                  if (gson instanceof Gson) {
                    json = GsonInstrumentation.toJson(gson, progress);
                  } else {
                    json = gson.toJson(progress);
                  }
                  NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.POST,
                      requestUrl, null, json);
                  if (response.isSuccess()) {
                    // set record dirty false
                    NemoApplication.dbHelper.setRecordDirty(progressId, "taskprogress", false);
                  }
                  try {
                    if (response.getResponseStream() != null) {
                      response.getResponseStream().close();
                    }
                  } catch (IOException e) {
                    LogInstrumentation.w(TAG, "Can't close response stream");
                  }
                } else {
                  // clear flag
                  LogInstrumentation.w(TAG, "Post progress: no projectid or taskid");
                  NemoApplication.dbHelper.setRecordDirty(progressId, "taskprogress", false);
                }
              }
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Post progress: " + e.getMessage());
      NewRelic.recordHandledException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read note records and send to server.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyNotes() {
    // Each dirty note is PUT to the collection URL. Success marks it deleted, and failure keeps it
    // dirty for the next run.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("note", null, false);
    try {
      if (c != null) {
        Gson gson = Utils.getGson(false);
        String json;
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send Dirty Note");
            Note note = Note.getInstance(c);
            if (gson instanceof Gson) {
              json = GsonInstrumentation.toJson(gson, note);
            } else {
              json = gson.toJson(note);
            }
            URL url = new URL(UrlBuilder.constructSingleObjectUrl(Note.class, null));
            NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                null, json);
            if (response.isSuccess()) {
              // set record dirty false...
              note.setDeleted(true);
              NemoApplication.dbHelper.replaceObject(note);
            }
            try {
              if (response.getResponseStream() != null) {
                response.getResponseStream().close();
              }
            } catch (IOException e) {
              LogInstrumentation.w(TAG, "Can't close response stream");
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put notes: " + e.getMessage());
      NewRelic.recordHandledException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read NotDelivered records and send to server.
   */
  @SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
  @SuppressLint("WrongThread")
  private void sendDirtyNotDelivered() {
    // A not-delivered record is not sent as itself: it is turned into a SendTextRegistration and
    // PUT to that type's URL. The local record is marked deleted only after success.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("notdelivered", null, false);
    try {
      if (c != null) {
        Gson gson = Utils.getGson(false);
        String json;
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send dirty notdelivered");
            NotDelivered notDelivered = NotDelivered.getInstance(c);
            // Construct send text
            SendTextRegistration registration = notDelivered.createSendText(getApplicationContext());
            if (gson instanceof Gson) {
              json = GsonInstrumentation.toJson(gson, registration);
            } else {
              json = gson.toJson(registration);
            }
            URL url = new URL(UrlBuilder.constructSingleObjectUrl(
                SendTextRegistration.class,null));
            NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                null, json);
            if (response.isSuccess()) {
              // set record dirty false...
              notDelivered.setDeleted(true);
              NemoApplication.dbHelper.replaceObject(notDelivered);
            }
            try {
              if (response.getResponseStream() != null) {
                response.getResponseStream().close();
              }
            } catch (IOException e) {
              LogInstrumentation.w(TAG, "Can't close response stream");
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put notdelivered: " + e.getMessage());
      NewRelic.recordHandledException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read message records and send to server.
   */
  @SuppressLint({"Recycle", "WrongThread"})
  private void sendDirtyMessages() {
    // Each dirty message is PUT to a URL suffix chosen by its state. Success marks it deleted
    // locally.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("message", null, false);
    try {
      if (c != null) {
        Gson gson = Utils.getGson(false);
        String json;
        if (c.moveToFirst()) {
          while (!c.isAfterLast()) {
            LogInstrumentation.i(TAG, "send Dirty Message");
            Message message = Message.getInstance(c);
            if (gson instanceof Gson) {
              json = GsonInstrumentation.toJson(gson, message);
            } else {
              json = gson.toJson(message);
            }
            // read messages are updated by id, new messages with a user are sent
            String urlStr = null;
            // Suffix choice: a read message uses its own id, and an unread, not deleted message
            // with a userid uses "send". Every other message gets a null suffix, which gives the
            // plain collection URL. Example: an unread message with userid "u1" goes to .../send.
            if (message.isRead()) {
              urlStr = message._id.toString();
            } else {
              if (!message.isDeleted()) {
                if (message.userid != null && !message.userid.isEmpty()) {
                  urlStr = "send";
                }
              }
            }
            URL url = new URL(UrlBuilder.constructSingleObjectUrl(Message.class, urlStr));
            NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
                null, json);
            if (response.isSuccess()) {
              // set record dirty false...
              message.setDeleted(true);
              NemoApplication.dbHelper.replaceObject(message);
            }
            try {
              if (response.getResponseStream() != null) {
                response.getResponseStream().close();
              }
            } catch (IOException e) {
              LogInstrumentation.w(TAG, "Can't close response stream");
            }
            c.moveToNext();
          }
        }
      }
    } catch (Exception e) {
      LogInstrumentation.e(TAG, "Put messages: " + e.getMessage());
      NewRelic.recordHandledException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Read SendText records and send to server.
   */
  @SuppressWarnings("TryFinallyCanBeTryWithResources")
  @SuppressLint("WrongThread")
  private void sendText() {
    // Every SendText item is PUT to the MAS base URL plus "/sendtext". An exception on one item is
    // logged and the loop moves on.
    List<SendText> sendTextList;
    sendTextList = NemoApplication.dbHelper.getSendText();
    String json;
    Gson gson = Utils.getGson(false);
    for (SendText item: sendTextList){
      LogInstrumentation.i(TAG, "Send SendText");
      if (gson instanceof Gson) {
        json = GsonInstrumentation.toJson(gson, item);
      } else {
        json = gson.toJson(item);
      }
      try {
        URL url = new URL(UrlBuilder.constructBaseRestUrl("MAS") + "/sendtext");
        NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, url,
            null, json);
        try {
          if (response.getResponseStream() != null) {
            response.getResponseStream().close();
          }
        } catch (IOException e) {
          LogInstrumentation.w(TAG, "Can't close response stream");
        }
      } catch (Exception e){
        LogInstrumentation.e(TAG, "Put SendText: " + e.getMessage());
        NewRelic.recordHandledException(e);
      }
    }
    // All SendText records are deleted after the loop, whatever the request results were.
    NemoApplication.dbHelper.deleteSendText();
  }

  /**
   * Read dirty Task records and send to server.
   */
  @SuppressWarnings("TryFinallyCanBeTryWithResources")
  @SuppressLint("WrongThread")
  private void sendBulkDirtyTaskItems() {
    // Sends all pending registrations of each dirty task in one bulk PUT. The Finished state is
    // included only when no documents are pending. A task whose bulk request fails is left for
    // sendDirtyTaskItems; any exception ends the loop for the remaining tasks.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("task", null, true);
    List<String> taskItems = new ArrayList<>();
    try {
      // Registrations whose _errors count has reached this limit are left out of the bulk request.
      int retryCount = NemoApplication.getSettings().getRetryCount();
      // gather task id's first, the cursor is reused for each task afterwards.
      try {
        if (c != null){
          if (c.moveToFirst()){
            while (!c.isAfterLast()){
              // Task ids are collected and the cursor is closed, so the same variable can hold the
              // per-task activity cursor below.
              String taskId = NemoDbAdapter.getFieldString(c, BaseColumns._ID);
              taskItems.add(taskId);
              c.moveToNext();
            }
          }
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
      boolean finished = false;
      for (String taskIdStr : taskItems) {
        LogInstrumentation.i(TAG, "send Dirty Registration");
        Task task = NemoApplication.dbHelper.getMASObject(UUID.fromString(taskIdStr), Task.class);
        MASBulkRegistration bulkRegistration = new MASBulkRegistration();
        // Registrations and the Finished state come from the task as loaded here, before the
        // activity and order sends below.
        Registration regs = task.getRegistrations();
        StateRegistration finishedState = task.getFinishedState();
        // check activity, if dirty finished then send before orders / state.
        c = NemoApplication.dbHelper.getDirtyTaskActivities(taskIdStr);
        if (c != null) {
          try {
            // Dirty activities of a finished task are sent first. sendDirtyActivityItems sends
            // every dirty activity, not only this task's.
            if (c.getCount() > 0 && finishedState != null) {
              sendDirtyActivityItems();
            }
          } finally {
            c.close();
          }
        }

        if (finishedState != null) {
          // dependencies for order transactions, tricky area ...
          task.setOrdersDirty();
          sendDirtyOrders();
          // Set for any task with a Finished state, whether or not the bulk request then succeeds.
          // It only triggers the credential check after the loop.
          finished = true;
        }
        // sort slastates by logcodetime ascending
        if (regs.slastates != null){
          // The SLA states are sorted by their natural ordering, so the server gets them in time
          // order.
          Collections.sort(regs.slastates);
        }
        /*
         * wrap up dirty non State registration for sending,
         * if registration exceeds error limit don't send
         */
        bulkRegistration.addRegistrationList(regs.solutions, retryCount);
        bulkRegistration.addRegistrationList(regs.comments, retryCount);
        bulkRegistration.addRegistrationList(regs.materials, retryCount);
        bulkRegistration.addRegistrationList(regs.actionstates, retryCount);
        bulkRegistration.addRegistrationList(regs.actionanswers, retryCount);
        bulkRegistration.addRegistrationList(regs.images, retryCount);
        bulkRegistration.addRegistrationList(regs.hours, retryCount);
        bulkRegistration.addRegistrationList(regs.forms, retryCount);
        bulkRegistration.addRegistrationList(regs.ledosolutions, retryCount);
        bulkRegistration.addRegistrationList(regs.slastates, retryCount);

        // non list items
        if (regs.customer != null && regs.customer.isDirty() && regs.customer._errors < retryCount) {
          if (regs.customer.address != null && regs.customer.address.country != null) {
            regs.customer.address.country = null;
          }
          bulkRegistration.customer = regs.customer;
        }
        if (regs.cause != null && regs.cause.isDirty() && regs.cause._errors < retryCount){
          bulkRegistration.cause = regs.cause;
        }
        if (regs.costschargedto != null && regs.costschargedto.isDirty() &&
            regs.costschargedto._errors < retryCount){
          bulkRegistration.costschargedto = regs.costschargedto;
        }
        // add states except Finished / Unfinished
        for (StateRegistration stateRegistration : regs.getStates()) {
          if (!stateRegistration.code.internalcode.equals("Finished") &&
              !stateRegistration.code.internalcode.equals("Unfinished")){
            bulkRegistration.addRegistration(stateRegistration, retryCount);
          }
        }
        // add finishedState, if no active / dirty valid documents.
        if (finishedState != null && !task.hasDirtyDocuments()) {
          bulkRegistration.addRegistration(finishedState, retryCount);
        } else
          finishedState = null;
        if (!bulkRegistration.isEmpty()) {
          // sendBulkRegistration already clears the registration flags through resetTaskDirty on
          // success. Here only the finished task is removed and stored.
          if (sendBulkRegistration(bulkRegistration, task._id)) {
            // task finished
            if (finishedState != null) {
              task.removeTask(getApplicationContext());
              NemoApplication.dbHelper.replaceObject(task);
            }
          } else {
            LogInstrumentation.e("BULK FAILED", "fallback to serial registration taskid " + task._id.toString());
          }
        }
      }
      // After any task finished, the stored credentials are checked again. If they fail, mError
      // makes doWork report a failure.
      if (finished) {
        // check logged in still valid...
        if (!PcaAccount.checkAccountCredentials())
          mError = "Credentials Failed";
      }
    } catch (Exception e){
      LogInstrumentation.e(TAG, "Put registrations bulk: " + e.getMessage());
      NewRelic.recordHandledException(e);
    }
  }

  /**
   * Registration inner class
   */
  private static class DirtyRegs {
    /**
     * Registration type name, matched by syncedTask, for example "HourRegistration".
     */
    final String regname;
    /**
     * Ids to mark clean. It is null for customer, cause and costs-charged-to, which resetTaskDirty
     * handles by name alone.
     */
    final String[] regIds;
    /**
     * Ids whose send failed and which are flagged with an error. It is null when built with the
     * two-argument constructor.
     */
    String[] errIds;

    DirtyRegs(String regname, String[] regIds){
      this.regname = regname;
      this.regIds = regIds;
    }

    DirtyRegs(String regname, String[] regIds, String[] errIds){
      this.regname = regname;
      this.regIds = regIds;
      this.errIds = errIds;
    }
  }
  /**
   * Read dirty Task records and send to server.
   */
  @SuppressWarnings({"TryFinallyCanBeTryWithResources", "WrongThread"})
  private void sendDirtyTaskItems() {
    // Fallback that sends each registration of each dirty task on its own request. For a finished
    // task, every registration and document must succeed before the Finished state is sent. Once
    // per task, results are gathered in DirtyRegs and applied through resetTaskDirty. Any
    // exception ends the loop for the remaining tasks.
    Cursor c = NemoApplication.dbHelper.fetchDirtyRecords("task", null, true);
    List<String> taskItems = new ArrayList<>();
    try {
      // stateDone and stateError are created once for all tasks, so ids from earlier tasks are
      // passed again for later ones. setRegClean matches by id against the current task's states
      // only, so those ids change nothing.
      List<String> stateDone = new ArrayList<>();
      List<String> stateError = new ArrayList<>();
      int retryCount = NemoApplication.getSettings().getRetryCount();
      // gather task id's first, the cursor is reused for each task afterwards.
      try {
        if (c != null){
          if (c.moveToFirst()){
            while (!c.isAfterLast()){
              String taskId = NemoDbAdapter.getFieldString(c, BaseColumns._ID);
              taskItems.add(taskId);
              c.moveToNext();
            }
          }
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }
      boolean finished = false;
      for (String taskId : taskItems) {
        LogInstrumentation.i(TAG, "send Dirty Registration");
        Task task =
            NemoApplication.dbHelper.getMASObject(UUID.fromString(taskId), Task.class);
        // Registration objects on this task instance are updated in memory by updateRegistration.
        // resetTaskDirty reloads the task and applies the outcome through clearRegs.
        Registration regs = task.getRegistrations();
        // if state Finished is set end everything
        StateRegistration finishedState = task.getFinishedState();
        // check for dirty registrations to avoid dependencies
        List<DirtyRegs> clearRegs = new ArrayList<>();
        // Unlike the bulk path, orders are sent here before the finished task's activities.
        if (finishedState != null) {
          task.setOrdersDirty();
          sendDirtyOrders();
        }
        // check activity, if dirty finished then send before state.
        c = NemoApplication.dbHelper.getDirtyTaskActivities(taskId);
        if (c != null) {
          try {
            if (c.getCount() > 0 && finishedState != null) {
              sendDirtyActivityItems();
            }
          } finally {
            c.close();
          }
        }
        /*
         * registrations ----------------------------------------------------------------
         */
        // sort slastates by logcodetime ascending
        if (regs.slastates != null){
          Collections.sort(regs.slastates);
        }
        if (finishedState != null) {
          // add all IEdi lists (inc. sla & ledo)
          boolean completeSend = true;
          if (!updateRegistrationList("SolutionRegistration",
              clearRegs, regs.solutions, task._id))
            completeSend = false;
          if (!updateRegistrationList("CommentRegistration",
              clearRegs, regs.comments, task._id))
            completeSend = false;
          if (!updateRegistrationList("ArticleRegistration",
              clearRegs, regs.materials, task._id))
            completeSend = false;
          if (!updateRegistrationList("ActionStateRegistration",
              clearRegs, regs.actionstates, task._id))
            completeSend = false;
          if (!updateRegistrationList("ActionAnswerRegistration",
              clearRegs, regs.actionanswers, task._id))
            completeSend = false;
          if (!updateRegistrationList("ImageRegistration",
              clearRegs, regs.images, task._id))
            completeSend = false;
          if (!updateRegistrationList("HourRegistration",
              clearRegs, regs.hours, task._id))
            completeSend = false;
          if (!updateRegistrationList("FormsRegistration",
              clearRegs, regs.forms, task._id))
            completeSend = false;
          if (!updateRegistrationList("LedoRegistration",
              clearRegs, regs.ledosolutions, task._id))
            completeSend = false;
          if (!updateRegistrationList("SLARegistration",
              clearRegs, regs.slastates, task._id))
            completeSend = false;
          // add all regs
          if (regs.customer != null && regs.customer.isDirty() &&
              regs.customer._errors < retryCount) {
            if (regs.customer.address != null && regs.customer.address.country != null) {
                regs.customer.address.country = null;
            }
            if (!updateRegistrationItem(regs.customer, task._id)){
              completeSend = false;
            } else {
              clearRegs.add(new DirtyRegs("CustomerRegistration", null));
            }
          }
          // In the finished branch a deleted cause or costs-charged-to is included too.
          // updateRegistration then sends a DELETE for it.
          if (regs.cause != null && (regs.cause.isDirty() || regs.cause.isDeleted())
              && regs.cause._errors < retryCount) {
            if (!updateRegistrationItem(regs.cause, task._id)){
              completeSend = false;
            } else {
              clearRegs.add(new DirtyRegs("CauseRegistration", null));
            }
          }
          if (regs.costschargedto != null && (regs.costschargedto.isDirty()
              || regs.costschargedto.isDeleted()) && regs.costschargedto._errors < retryCount) {
            if (!updateRegistrationItem(regs.costschargedto, task._id)){
              completeSend = false;
            } else {
              clearRegs.add(new DirtyRegs("CostsChargedToRegistration", null));
            }
          }
          //  add dirty state that are not Finished / Unfinished
          for (StateRegistration stateRegistration : regs.getStates()) {
            if ((stateRegistration.isDirty() || stateRegistration.isDeleted()) &&
                (!stateRegistration.code.internalcode.equals("Finished") &&
                !stateRegistration.code.internalcode.equals("Unfinished"))){
              if (!updateRegistration(stateRegistration, task._id)) {
                completeSend = false;
                stateError.add(stateRegistration.getId().toString());
              } else {
                stateDone.add(stateRegistration.getId().toString());
              }
            }
          }
          // Finished state is sent last, only when no documents are pending
          if (task.hasDirtyDocuments()) {
            completeSend = false;
          }
          if (completeSend){
            // A rejected Finished state is recorded in stateError and flagged with an error by
            // resetTaskDirty. Success removes the task and stores it.
            if (!updateRegistration(finishedState, task._id)) {
              stateError.add(finishedState.getId().toString());
            } else {
              // task finished
              task.removeTask(getApplicationContext());
              NemoApplication.dbHelper.replaceObject(task);
              // Marks that at least one task finished in this run, which triggers the credential
              // check after the loop.
              finished = true;
            }
          }
        } else {
          // add all IEdi lists (inc. sla & ledo)
          updateRegistrationList("SolutionRegistration",
              clearRegs, regs.solutions, task._id);
          updateRegistrationList("CommentRegistration",
              clearRegs, regs.comments, task._id);
          updateRegistrationList("ArticleRegistration",
              clearRegs, regs.materials, task._id);
          updateRegistrationList("ActionStateRegistration",
              clearRegs, regs.actionstates, task._id);
          updateRegistrationList("ActionAnswerRegistration",
              clearRegs, regs.actionanswers, task._id);
          updateRegistrationList("ImageRegistration",
              clearRegs, regs.images, task._id);
          updateRegistrationList("HourRegistration",
              clearRegs, regs.hours, task._id);
          updateRegistrationList("FormsRegistration",
              clearRegs, regs.forms, task._id);
          updateRegistrationList("LedoRegistration",
              clearRegs, regs.ledosolutions, task._id);
          updateRegistrationList("SLARegistration",
              clearRegs, regs.slastates, task._id);
          // add all regs
          if (regs.customer != null && regs.customer.isDirty()) {
            if (regs.customer.address != null && regs.customer.address.country != null) {
                regs.customer.address.country = null;
            }
            if (updateRegistrationItem(regs.customer, task._id)) {
              clearRegs.add(new DirtyRegs("CustomerRegistration", null));
            }
          }
          if (regs.cause != null && regs.cause.isDirty()){
            if (updateRegistrationItem(regs.cause, task._id)){
              clearRegs.add(new DirtyRegs("CauseRegistration", null));
            }
          }
          if (regs.costschargedto != null && regs.costschargedto.isDirty()) {
            if (updateRegistrationItem(regs.costschargedto, task._id)) {
              clearRegs.add(new DirtyRegs("CostsChargedToRegistration", null));
            }
          }
          //  add dirty state that are not Finished / Unfinished
          for (StateRegistration stateRegistration : regs.getStates()) {
            if ((stateRegistration.isDirty() || stateRegistration.isDeleted()) &&
                (!stateRegistration.code.internalcode.equals("Finished") &&
                !stateRegistration.code.internalcode.equals("Unfinished"))) {
              if (!updateRegistration(stateRegistration, task._id)) {
                stateError.add(stateRegistration.getId().toString());
              } else {
                stateDone.add(stateRegistration.getId().toString());
                // Each state sent successfully adds "task" to the synced items, so observers
                // refresh task data.
                notifyRegistrationUpdate("StateRegistration", task._id.toString());
              }
            }
          }
        }
        // Done and failed state ids go into one DirtyRegs entry, so resetTaskDirty can clean the
        // former and flag the latter.
        if (!stateDone.isEmpty() || !stateError.isEmpty()) {
          clearRegs.add(new DirtyRegs("StateRegistration",
              stateDone.toArray(new String[0]), stateError.toArray(new String[0])));
        }
        // reset dirty one time per task after processing all registrations.
        if (!clearRegs.isEmpty()) {
          // Flags are reset once per task after all requests, which needs only one reload and
          // store of the task.
          resetTaskDirty(task._id, clearRegs);
        }
      }
      if (finished){
        // check logged in still valid...
        if (!PcaAccount.checkAccountCredentials())
          mError = "Credentials Failed";
      }
    } catch (Exception e){
      LogInstrumentation.e(TAG, "Put registrations: " + e.getMessage());
      NewRelic.recordHandledException(e);
    }
  }

  private boolean sendBulkRegistration(MASBulkRegistration registration, UUID taskId) throws Exception {
    // All registrations of a task go to the task's bulk URL in one PUT. On a 2xx reply every type
    // included is marked clean for the ids it contained; any other reply returns false and changes
    // no flags.
    String urlString = UrlBuilder.constructBulkUrl(taskId);
    Gson gson = Utils.getGson(false);
    String json;
    boolean retVal = false;
    if (gson instanceof Gson){
      json = GsonInstrumentation.toJson(gson, registration, MASBulkRegistration.class);
    } else {
      json = gson.toJson(registration, MASBulkRegistration.class);
    }
    // A serialized payload shorter than four characters is not sent. Example: an empty object "{}"
    // has length 2 and only the empty-json log line is written.
    if (json != null && json.length() >= 4) {
      NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.PUT, new URL(urlString), null, json);
      if (response.isSuccess()) {
        retVal = true;
        List<DirtyRegs> regs = new ArrayList<>();

        // A null list means that type was not part of the request. For each list that was, the ids
        // come from the bulk object, so only registrations actually sent are cleared.
        if (registration.states != null)
          regs.add(new DirtyRegs("StateRegistration",
              registration.getIds(StateRegistration.class)));
        if (registration.materials != null)
          regs.add(new DirtyRegs("ArticleRegistration",
              registration.getIds(ArticleRegistration.class)));
        if (registration.comments != null)
          regs.add(new DirtyRegs("CommentRegistration",
              registration.getIds(CommentRegistration.class)));
        if (registration.hours != null)
          regs.add(new DirtyRegs("HourRegistration",
              registration.getIds(HourRegistration.class)));
        if (registration.images != null)
          regs.add(new DirtyRegs("ImageRegistration",
              registration.getIds(ImageRegistration.class)));
        if (registration.solutions != null)
          regs.add(new DirtyRegs("SolutionRegistration",
              registration.getIds(SolutionRegistration.class)));
        if (registration.actionanswers != null)
          regs.add(new DirtyRegs("ActionAnswerRegistration",
              registration.getIds(ActionAnswerRegistration.class)));
        if (registration.actionstates != null)
          regs.add(new DirtyRegs("ActionStateRegistration",
              registration.getIds(ActionStateRegistration.class)));
        // The single registrations are cleared by type name, without ids.
        if (registration.customer != null)
          regs.add(new DirtyRegs("CustomerRegistration", null));
        if (registration.forms != null)
          regs.add(new DirtyRegs("FormsRegistration",
              registration.getIds(FormsRegistration.class)));
        if (registration.ledosolutions != null)
          regs.add(new DirtyRegs("LedoRegistration",
              registration.getIds(LedoRegistration.class)));
        if (registration.cause != null)
          regs.add(new DirtyRegs("CauseRegistration", null));
        if (registration.costschargedto != null)
          regs.add(new DirtyRegs("CostsChargedToRegistration", null));
        if (registration.slastates != null)
          regs.add(new DirtyRegs("SLARegistration",
              registration.getIds(SLARegistration.class)));
        // The task is reloaded, the ids are cleared, and the task-level dirty flag is dropped only
        // if nothing else is pending.
        resetTaskDirty(taskId, regs);
      } else {
        LogInstrumentation.e(TAG, "Send bulk error: "+ response.getCode()
            + " " + response.getErrorResponse());
      }

      // Each included type only adds "task" to mSyncedItems once, so the type names matter only
      // for readability.
      if (retVal) {
        if (registration.states != null)
          notifyBulkRegistrationUpdate("StateRegistration", taskId.toString());
        if (registration.materials != null)
          notifyBulkRegistrationUpdate("ArticleRegistration", taskId.toString());
        if (registration.comments != null)
          notifyBulkRegistrationUpdate("CommentRegistration", taskId.toString());
        if (registration.hours != null)
          notifyBulkRegistrationUpdate("HourRegistration", taskId.toString());
        if (registration.images != null)
          notifyBulkRegistrationUpdate("ImageRegistration", taskId.toString());
        if (registration.solutions != null)
          notifyBulkRegistrationUpdate("SolutionRegistration", taskId.toString());
        if (registration.actionanswers != null)
          notifyBulkRegistrationUpdate("ActionAnswerRegistration", taskId.toString());
        if (registration.actionstates != null)
          notifyBulkRegistrationUpdate("ActionStateRegistration", taskId.toString());
        if (registration.customer != null)
          notifyBulkRegistrationUpdate("CustomerRegistration", taskId.toString());
        if (registration.forms != null)
          notifyBulkRegistrationUpdate("FormsRegistration", taskId.toString());
        if (registration.ledosolutions != null)
          notifyBulkRegistrationUpdate("LedoRegistration", taskId.toString());
        if (registration.cause != null)
          notifyBulkRegistrationUpdate("CauseRegistration", taskId.toString());
        if (registration.costschargedto != null)
          notifyBulkRegistrationUpdate("CostsChargedToRegistration", taskId.toString());
        if (registration.slastates != null)
          notifyBulkRegistrationUpdate("SLARegistration", taskId.toString());
      }
      try {
        if (response.getResponseStream() != null) {
          response.getResponseStream().close();
        }
      } catch (IOException e) {
        LogInstrumentation.w(TAG, "Can't close response stream");
      }
    } else {
      LogInstrumentation.e("sendBulkRegistration", "empty json? " + json);
    }
    return retVal;
  }

  /**
   * Upload task registration object to server.
   */
  private <T extends MASRegistration> boolean updateRegistration(T reg, UUID taskId)
      throws Exception {
    // Result: true means the registration needs no further action, false means it must stay
    // pending. Example: with retryCount 3, an item with _errors 3 is not sent and returns true.
    boolean retVal = false;
    NetResponse response;
    int retryCount = NemoApplication.getSettings().getRetryCount();
    // registrations over the error limit are not sent
    if (reg.isDirty() && !reg.isDeleted() && reg._errors < retryCount){
      response = putRegistration(reg, taskId);
      if (response.isSuccess()){
        LogInstrumentation.i(TAG, "updateRegistration: success");
        reg.setDirty(false);
        retVal = true;
      } else if (response.getCode() ==  HttpURLConnection.HTTP_NOT_FOUND) {
        LogInstrumentation.w(TAG, "updateRegistration: 404, task not found? ");
      } else if (response.getCode() != HttpURLConnection.HTTP_CONFLICT) {
        LogInstrumentation.w(TAG, "updateRegistration request error: " + response.getCode());
      } else {
        LogInstrumentation.w(TAG, "updateRegistration: state already sent, setting dirty == false");
        reg.setDirty(false);
        retVal = true;
      }
      try {
        if (response.getResponseStream() != null) {
          response.getResponseStream().close();
        }
      } catch (IOException e) {
        LogInstrumentation.w(TAG, "Can't close response stream");
      }
    } else if (reg.isDeleted() && reg._errors < retryCount){
      response = deleteRegistration(reg, taskId);
      if (response.isSuccess()){
        reg.setDeleted(true);
        retVal = true;
      } else {
        if (response.getCode() ==  HttpURLConnection.HTTP_NOT_FOUND) {
          reg.setDeleted(true);
          retVal = true;
        }
      }
      try {
        if (response.getResponseStream() != null) {
          response.getResponseStream().close();
        }
      } catch (IOException e) {
        LogInstrumentation.w(TAG, "Can't close response stream");
      }
    } else {
      // nothing to send or error limit reached
      retVal = true;
    }
    return retVal;
  }

  private <T extends MAS.IMASObject> NetResponse putRegistration(T regItem, UUID taskId) throws Exception {
    String urlString = UrlBuilder.constructRegistrationUrl(regItem, taskId);
    Gson gson = Utils.getGson(false);
    String json;
    // Serializing with the runtime class makes Gson include the fields of the concrete
    // registration subclass and not only those of the declared type.
    Class<?> clazz = regItem.getClass();
    if (gson instanceof Gson) {
      json = GsonInstrumentation.toJson(gson, regItem, clazz);
    } else {
      json = gson.toJson(regItem, clazz);
    }
    LogInstrumentation.i(regItem.getClass().getSimpleName(), json);
    URL url = new URL(urlString);
    return NetRequest.doRequest(NetRequest.RequestMethod.PUT, url, null, json);
  }

  private <T extends MAS.IMASObject> NetResponse deleteRegistration(T regItem, UUID taskId) throws Exception {
    LogInstrumentation.w(TAG, "Deleting registration: " + regItem.getClass().getSimpleName() +
        ", id : " + regItem.getId().toString());
    // DELETE uses the same registration URL as the PUT and sends no body.
    String url = UrlBuilder.constructRegistrationUrl(regItem, taskId);
    return NetRequest.doRequest(NetRequest.RequestMethod.DELETE, new URL(url),
        null, null);
  }

  /**
   * Asks the sync service which collections of the given API changed, then pulls each one through
   * PcaSync. A non-success reply or an empty stream does nothing and throws nothing.
   */
  private void checkSyncTables(String api) throws IOException, LoginFailedException {
    // Get updated collections from the sync service and sync them
    int totalRows;
    URL url = new URL(UrlBuilder.constructSyncUrl(api));
    // The stored devID, or an empty string when unset, is passed as the third argument, which is
    // null in every other request of this worker.
    NetResponse response = NetRequest.doRequest(NetRequest.RequestMethod.GET, url,
        Preferences.getString("devID", ""), null);
    if (response.isSuccess() && response.getResponseStream() != null) {
      Gson gson = Utils.getGson(false);
      BufferedReader r = new BufferedReader(new InputStreamReader(response.getResponseStream()));
      JsonObject rows;
      if (gson instanceof Gson) {
        rows = GsonInstrumentation.fromJson(gson, r, JsonObject.class);
      } else {
        rows = gson.fromJson(r, JsonObject.class);
      }
      // The reply must have the shape {"total_rows": n, "rows": [names]}. The loop reads n
      // entries, so total_rows must not exceed the length of rows.
      totalRows = rows.get("total_rows").getAsInt();
      JsonElement rowsArray = rows.get("rows");
      // The stream is closed once parsing is done and before the slower sync calls below.
      try {
        if (response.getResponseStream() != null) {
          response.getResponseStream().close();
        }
      } catch (IOException e) {
        LogInstrumentation.w(TAG, "Can't close response stream");
      }
      LogInstrumentation.i(TAG, api + " updates: " + totalRows);
      // get updated collections from service
      for (int i = 0; i < totalRows; i++) {
        String collection = rowsArray.getAsJsonArray().get(i).getAsString();
        // "reasoncode" is not synced as one collection. It expands to five reason code subtypes,
        // and each one is pulled when a class is mapped for it.
        if (collection.equals("reasoncode")){
          // get all reason codes
          String reasonType = "reasoncode/logistics_correction";
          Class<? extends MAS.IMASObject> clazz = Utils.getClassForCollection(reasonType);
          if (clazz != null) {
            LogInstrumentation.i(TAG, "Collection: " + reasonType);
            PcaSync.sync(getApplicationContext(), clazz, null);
          }

          reasonType = "reasoncode/customer_update";
          clazz = Utils.getClassForCollection(reasonType);
          if (clazz != null) {
              LogInstrumentation.i(TAG, "Collection: " + reasonType);
              PcaSync.sync(getApplicationContext(), clazz, null);
          }

          reasonType = "reasoncode/mobile_task_finished";
          clazz = Utils.getClassForCollection(reasonType);
          if (clazz != null){
            LogInstrumentation.i(TAG, "Collection: " + reasonType);
            PcaSync.sync(getApplicationContext(), clazz, null);
          }

          reasonType = "reasoncode/SLA_change";
          clazz = Utils.getClassForCollection(reasonType);
          if (clazz != null){
            LogInstrumentation.i(TAG, "Collection: " + reasonType);
            PcaSync.sync(getApplicationContext(), clazz, null);
          }

          reasonType = "reasoncode/SLA_waiting";
          clazz = Utils.getClassForCollection(reasonType);
          if (clazz != null){
            LogInstrumentation.i(TAG, "Collection: " + reasonType);
            PcaSync.sync(getApplicationContext(), clazz, null);
          }

          if (!mSyncedItems.contains("reasoncode"))
            mSyncedItems.add("reasoncode");
        }
        // only get offline data if data source is offline
        if (collection.equals("customer")){
          // Customers are pulled only when customer search works offline; otherwise they are
          // neither pulled nor reported.
          if (NemoApplication.getSettings().searchCustomers().equals("offline")) {
            Class<? extends MAS.IMASObject> clazz = Utils.getClassForCollection(collection);
            if (clazz != null) {
              LogInstrumentation.i(TAG, "Collection: " + collection);
              PcaSync.sync(getApplicationContext(), clazz, null);
              if (!mSyncedItems.contains("customer")) {
                mSyncedItems.add("customer");
              }
            }
          }
        } else {
          // A collection with no mapped class is skipped and not reported in mSyncedItems.
          Class<? extends MAS.IMASObject> clazz = Utils.getClassForCollection(collection);
          if (clazz != null) {
            LogInstrumentation.i(TAG, "Collection: " + collection);
            PcaSync.sync(getApplicationContext(), clazz, null);
            if (!mSyncedItems.contains(collection)) {
              mSyncedItems.add(collection);
            }
          }
        }
      }
    }
  }
  /**
   * reset dirty for Task and registrations
   *
   * @param taskId - UUID of task in Task database table.
   * @param regs - list of registration types and id's to be cleared.
   */
  private void resetTaskDirty(UUID taskId, List<DirtyRegs> regs) {
    // The task is reloaded from the database. Each DirtyRegs entry is applied to it, cleaning
    // regIds and flagging errIds. Its own dirty flag is cleared only if no registration, single
    // item or document is still pending, and the task is stored in every case where it was found.
    LogInstrumentation.i(TAG, "resetTaskDirty start");
    if (taskId != null) {
      if (NemoApplication.dbHelper != null) {
        Task task = NemoApplication.dbHelper.getMASObject(taskId, Task.class);
        if (regs != null && task != null){
          for (DirtyRegs dirtyRegs: regs) {
            // The single registrations are always marked clean by name; their entries never carry
            // ids and are never flagged as errors here.
            if (dirtyRegs.regname.equals("CustomerRegistration")){
              syncedTask(task, dirtyRegs.regname, null, false);
              continue;
            }
            if (dirtyRegs.regname.equals("CauseRegistration")){
              syncedTask(task, dirtyRegs.regname, null, false);
              continue;
            }
            if (dirtyRegs.regname.equals("CostsChargedToRegistration")){
              syncedTask(task, dirtyRegs.regname, null, false);
              continue;
            }
            if (dirtyRegs.regIds != null){
              for (String regId : dirtyRegs.regIds){
                syncedTask(task, dirtyRegs.regname, regId, false);
              }
            }
            if (dirtyRegs.errIds != null){
              for (String errId : dirtyRegs.errIds){
                syncedTask(task, dirtyRegs.regname, errId, true);
              }
            }
          }
        }
        /*
         * check dirty flags on other registrations
         */
        if (task != null){
          boolean completeSend = true;
          // read registrations...
          // [ActionAnswers], [ActionStates], [Comments], [Hours], [Images], [Materials]
          if (regdirty(task.getRegistrations().actionanswers))
            completeSend = false;
          if (regdirty(task.getRegistrations().actionstates))
            completeSend = false;
          if (regdirty(task.getRegistrations().comments))
            completeSend = false;
          if (regdirty(task.getRegistrations().hours))
            completeSend = false;
          if (regdirty(task.getRegistrations().images))
            completeSend = false;
          if (regdirty(task.getRegistrations().materials))
            completeSend = false;
          if (regdirty(task.getRegistrations().solutions))
            completeSend = false;
          // read states...
          if (regdirty(task.getRegistrations().getStates()))
            completeSend = false;
          // read ledo, forms, sla...
          if (regdirty(task.getRegistrations().forms))
            completeSend = false;
          if (regdirty(task.getRegistrations().ledosolutions))
            completeSend = false;
          if (regdirty(task.getRegistrations().slastates))
            completeSend = false;
          // read individual regs, customer, cause & costsChargedTo
          if (task.getRegistrations().customer != null &&
              (task.getRegistrations().customer.isDirty() ||
                  task.getRegistrations().customer.isDeleted()))
            completeSend = false;
          if (task.getRegistrations().cause != null &&
              (task.getRegistrations().cause.isDirty() ||
                  task.getRegistrations().cause.isDeleted()))
            completeSend = false;
          if (task.getRegistrations().costschargedto != null &&
              (task.getRegistrations().costschargedto.isDirty() ||
                  task.getRegistrations().costschargedto.isDeleted()))
            completeSend = false;
          // pending documents
          if (task.hasDirtyDocuments())
            completeSend = false;
          if (completeSend){
            LogInstrumentation.i(TAG,"resetTaskDirty, set dirty = false");
            task._dirty = false;
            NemoApplication.dbHelper.setRecordDirty(task._id, "task", false);
          }
          // Stored even when completeSend is false, so the per-registration changes made above are
          // kept.
          NemoApplication.dbHelper.replaceObject(task);
        }
      }
    }
    LogInstrumentation.i(TAG, "resetTaskDirty end");
  }

  /**
   * Upload task registration object to server.
   */
  private <T extends MASRegistration>  boolean updateRegistrationItem(T reg, UUID taskId)
      throws Exception {
    // Returns false only when updateRegistration failed. A null registration counts as done.
    if (reg != null) {
      // The dirty state is recorded before the request, because updateRegistration clears it on
      // success.
      boolean dirty = reg.isDirty();
      if (!updateRegistration(reg, taskId))
        return false;
      if (dirty){
        // clear dirty flag for item
        reg.setDirty(false);
        LogInstrumentation.i("REGCLASS", reg.getClass().getSimpleName());
        // Only a registration that was dirty and then sent reports a task update; a skipped or
        // deleted one does not.
        notifyRegistrationUpdate(reg.getClass().getSimpleName(), taskId.toString());
      }
    }
    return true;
  }

  /**
   * determine generic list dirty flag, returns false if no item is dirty.
   * @param regList - generic MAS registration list.
   * @param <T> - extends MASRegistration
   * @return - boolean true if any dirty flag is true.
   */
  private <T extends MASRegistration> Boolean regdirty(List<T> regList) {
    // Stops at the first dirty item. A null or empty list gives false, and deleted but clean items
    // do not count.
    boolean result = false;
    if (regList != null){
      for (T reg :  regList){
        result = reg.isDirty();
        if (result)
          break;
      }
    }
    return result;
  }

  /**
   * flags task registrations as not dirty (synced) or as failed
   *
   * @param task - task holding the registrations
   * @param regName - classname of registration
   * @param uuid - string of item id
   * @param fatalError - boolean, if true then set error flag
   */
  private void syncedTask(Task task, String regName, String uuid, boolean fatalError) {
    LogInstrumentation.i(TAG, "synchedTask : " + regName);
    // Dispatches on the DirtyRegs type name to the matching list on the task. An unknown name
    // changes nothing.
    if (regName.equals("StateRegistration")) {
      setRegClean(task.getRegistrations().getStates(), uuid, fatalError);
    } else if (regName.equals("CommentRegistration")) {
      setRegClean(task.getComments(), uuid, fatalError);
    } else if (regName.equals("ArticleRegistration")) {
      setRegClean(task.getArticleRegistrations(), uuid, fatalError);
    } else if (regName.equals("HourRegistration")) {
      setRegClean(task.getHours(), uuid, fatalError);
    } else if (regName.equals("ImageRegistration")) {
      setRegClean(task.getImages(), uuid, fatalError);
    } else if (regName.equals("SolutionRegistration")) {
      setRegClean(task.getSolutions(), uuid, fatalError);
    } else if (regName.equals("ActionStateRegistration")) {
      setRegClean(task.getActionStates(), uuid, fatalError);
    } else if (regName.equals("ActionAnswerRegistration")) {
      setRegClean(task.getActionAnswers(), uuid, fatalError);
    } else if (regName.equals("FormsRegistration")) {
      setRegClean(task.getFormRegistrations(), uuid, fatalError);
    } else if (regName.equals("LedoRegistration")) {
      setRegClean(task.getLedoSolutions(), uuid, fatalError);
    } else if (regName.equals("SLARegistration")) {
      setRegClean(task.getSLAStates(), uuid, fatalError);
    } else if (regName.equals("CustomerRegistration")) {
      // Single registrations are either cleaned or flagged with an error, without any id matching.
      if (!fatalError) {
        task.getCustomerRegistration().setDirty(false);
      } else {
        task.getCustomerRegistration().setError();
      }
    } else if (regName.equals("CauseRegistration")) {
      if (!fatalError) {
        task.getCauseRegistration().setDirty(false);
      } else {
        task.getCauseRegistration().setError();
      }
    } else if (regName.equals("CostsChargedToRegistration")) {
      if (!fatalError) {
        task.getCostsChargedToRegistration().setDirty(false);
      } else {
        task.getCostsChargedToRegistration().setError();
      }
    }
  }

  /**
   * flag registration in Task collection clean or error
   *
   * @param registrationList List<T extends MASRegistration> =
   *                         e.g. task.getRegistrations().solutions
   * @param uuid      - string of item id
   * @param hasError  - boolean, if true then set error flag
   */
  private <T extends MASRegistration> void setRegClean(List<T> registrationList,
                                                       String uuid, boolean hasError) {
    // The explicit iterator allows removal while looping. A deleted registration that was sent is
    // removed from the task's list, and any other match is cleaned or flagged.
    for (Iterator<T> iterator = registrationList.iterator(); iterator.hasNext(); ) {
      MASRegistration registration = iterator.next();
      // A null uuid never matches, because equals(null) is false, so such a call changes nothing.
      if (registration._id.toString().equals(uuid)) {
        if (registration.isDeleted()) {
          iterator.remove();
        } else {
          if (hasError) {
            registration.setError();
          } else {
            registration.setDirty(false);
          }
        }
      }
    }
  }

  /**
   * send list of task registration items to server.
   */
  private <T extends MASRegistration> boolean updateRegistrationList(String regname,
                                                                     List<DirtyRegs> clearRegs,
                                                                     List<T> regToCheck, UUID taskId)
    throws Exception {
    // Sends each registration of one type. Its id goes to regError when the send fails, or to
    // regDone when the item went from dirty to clean. Items that were already clean or were
    // skipped are not listed.
    List<String> regDone = new ArrayList<>();
    List<String> regError = new ArrayList<>();
    boolean completeSend = true;

    if (regToCheck != null) {
      for (T reg : regToCheck) {
        boolean dirty = reg.isDirty();
        if (!updateRegistrationItem(reg, taskId)) {
           completeSend = false;
           regError.add(reg.getId().toString());
        } else {
          if (dirty && !reg.isDirty()) {
            // item went dirty = true->false, register for update
            regDone.add(reg.getId().toString());
          }
        }
      }
    }
    // An entry is added only when there is something to report, so a type with nothing to do
    // leaves clearRegs unchanged.
    if (!regDone.isEmpty() || !regError.isEmpty()) {
      clearRegs.add(new DirtyRegs(regname, regDone.toArray(new String[0]),
          regError.toArray(new String[0])));
    }
    // False when at least one item of the list failed, which holds back the Finished state in
    // sendDirtyTaskItems.
    return completeSend;
  }

  /**
   * mark tasks as synced items.
   */
  private void  notifyRegistrationUpdate(String regname, String taskId){
    // Records "task" in mSyncedItems at most once per run, whatever the arguments.
    if (!mSyncedItems.contains("task"))
      mSyncedItems.add("task");
  }

  /**
   * mark tasks as synced items.
   */
  private void  notifyBulkRegistrationUpdate(String regname, String taskId){
    // Same effect as notifyRegistrationUpdate; it is called from the bulk path.
    if (!mSyncedItems.contains("task"))
      mSyncedItems.add("task");
  }

  @SuppressWarnings("ConstantConditions")
  @SuppressLint("WrongThread")
  private void getPlanned() {
    // Gathers the task and work order ids held locally. With both lists empty, there is nothing to
    // ask for and no request is made.
    PlannedTaskWorkorders taskWorkOrders = NemoApplication.dbHelper.getTaskWorkOrderIds();
    if (taskWorkOrders.tasks.isEmpty() && taskWorkOrders.workorders.isEmpty()) return;
    PcaSync.getPlanned(taskWorkOrders, PlannedMaterial.class);
  }

  public static void startWorker(Context context) {
    // The interval comes from settings in minutes, and WorkManager does not run periodic work more
    // often than every 15 minutes. Runs need a connected network.
    Constraints.Builder constraintsBuilder = new Constraints.Builder();
    PeriodicWorkRequest.Builder syncWorker =
        new PeriodicWorkRequest.Builder(SyncWorker.class,
            NemoApplication.getSettings().getSyncInterval(), TimeUnit.MINUTES);
    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
    syncWorker.addTag(PERIODICSYNC);
    syncWorker.setConstraints(constraintsBuilder.build());
    // LINEAR backoff of 10 minutes: after Result.retry, the n-th retry waits about 10 times n
    // minutes, for example 30 minutes for the third.
    syncWorker.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES);
    // UPDATE keeps an already scheduled periodic sync and applies the new interval and constraints
    // to it, not replacing it.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODICSYNC,
        ExistingPeriodicWorkPolicy.UPDATE, syncWorker.build());
  }

  public static void startWorkerManual(Context context) {
    // One-time sync with the same network constraint and backoff as the periodic one.
    Constraints.Builder constraintsBuilder = new Constraints.Builder();
    OneTimeWorkRequest.Builder syncWorker =
        new OneTimeWorkRequest.Builder(SyncWorker.class);
    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
    syncWorker.addTag(MANUALSYNC);
    syncWorker.setConstraints(constraintsBuilder.build())  ;
    syncWorker.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES);
    // KEEP ignores the new request while a manual sync is still enqueued or running, so repeated
    // taps start only one run.
    WorkManager.getInstance(context).enqueueUniqueWork(MANUALSYNC,
        ExistingWorkPolicy.KEEP, syncWorker.build());
  }

  public static void cancelAllSyncWork(Context context) {
    // Cancels both unique works by name; doWork calls this when the device account is gone.
    WorkManager.getInstance(context).cancelUniqueWork(PERIODICSYNC);
    WorkManager.getInstance(context).cancelUniqueWork(MANUALSYNC);
  }

  public static LiveData<List<WorkInfo>> getWorkData(LifecycleOwner lifecycleOwner, Context context,
                                                     SyncWorkerListener listener) {
    // Both unique works are observed for the owner's lifecycle, and each observer passes only the
    // newest WorkInfo, the last in the list, to workInfoHandler.
    WorkManager workManager = WorkManager.getInstance(context);
    LiveData<List<WorkInfo>> periodicWorkInfo = workManager.getWorkInfosForUniqueWorkLiveData(PERIODICSYNC) ;
    periodicWorkInfo.observe(lifecycleOwner, workInfos -> {
      if (workInfos != null && !workInfos.isEmpty()) {
        workInfoHandler(workInfos.get(workInfos.size() - 1), listener);
      } else {
        LogInstrumentation.i(TAG, "periodic sync never started before");
      }
    });

    workManager.getWorkInfosForUniqueWorkLiveData(MANUALSYNC).observe(lifecycleOwner, workInfos -> {
      if (workInfos != null && !workInfos.isEmpty()) {
        workInfoHandler(workInfos.get(workInfos.size() - 1), listener);
      } else {
        LogInstrumentation.i(TAG, "manual sync never started before");
      }
    });

    // Only the periodic LiveData is returned; the manual observer stays registered through the
    // lifecycle owner.
    return periodicWorkInfo;
  }

  private static void workInfoHandler(WorkInfo workInfo, SyncWorkerListener listener){
    // Progress Data is filled only while a run is RUNNING, so synced items usually reach the
    // listener before the state callback of a running worker.
    if (workInfo != null) {
      Data progress = workInfo.getProgress();
      String[] syncedItems = progress.getStringArray(SYNCED_ITEMS);
      if (syncedItems != null)
        listener.onSyncProgress(new ArrayList<>(Arrays.asList(syncedItems)));
      if (workInfo.getState() == WorkInfo.State.RUNNING) {
          listener.onSyncStart();
      } else if (workInfo.getState() == WorkInfo.State.FAILED) {
        // The message comes from the failure output set in doWork, for example "Account removed".
        // A failure without it, such as one thrown outside doWork's own handling, is reported as
        // "Unknown error".
        Data error = workInfo.getOutputData();
        String message = error.getString(SYNC_ERROR);
        if (message != null && !message.isEmpty()) {
          listener.onSyncError(message);
        } else {
          listener.onSyncError("Unknown error");
        }
      } else if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
        listener.onSyncSuccess();
      } else if (workInfo.getTags().contains(SyncWorker.PERIODICSYNC) && workInfo.getState() == WorkInfo.State.ENQUEUED) {
        listener.onSyncSuccess();
      }
    }
  }
}
