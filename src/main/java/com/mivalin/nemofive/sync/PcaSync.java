/*
 * Pulls server records into the local database one class at a time, either as a background job
 * that pages through the whole table (sync with no callback, via syncTable) or by handing the
 * first page of a GetRequest to a GetCallback. Every page goes through getListFromResult, which
 * parses the JSON and then runs a per-class hook that changes the database or the list itself:
 * tasks are merged with local copies, articles rewrite their child rows, labour codes are swapped
 * for a price query and inventories are adjusted by local registrations. New tasks start
 * getPlanned, which PUTs their ids and pages planned materials and then planned equipment into the
 * database. The background and planned paths store a per-table sync marker through
 * saveLastModified after the last page. A finished task sync can also raise a notification, and
 * the static earlierNewTask carries one new task across pages for that.
 */
package com.mivalin.nemofive.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import businessobjects.Constants;
import businessobjects.DAS.Inventory;
import businessobjects.DAS.Supplier;
import businessobjects.MAS.MAS;
import businessobjects.MAS.MASErrorType;
import businessobjects.MAS.OwnWarehouse;
import businessobjects.MAS.PlannedEquipment;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.PlannedTaskWorkorders;
import businessobjects.MAS.Task;
import businessobjects.MDS.Article;
import businessobjects.MDS.ArticleClass;
import businessobjects.MDS.Labourcode;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.Settings.Settings;
import businessobjects.MDS.Translation;
import businessobjects.PartialList;
import businessobjects.Preferences;
import businessobjects.Registration.ArticleRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;
import com.mivalin.nemofive.net.GetCallback;
import com.mivalin.nemofive.net.GetRequest;
import com.mivalin.nemofive.net.GetRequestCallback;
import com.mivalin.nemofive.net.NetRequest;
import com.mivalin.nemofive.net.NetResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PcaSync {

    private static final String TAG = PcaSync.class.getSimpleName();

    // The single new task found on an earlier page of a task sync, used for its notification.
    private static Task earlierNewTask;

    /**
     * Entry point for one class. With a callback, only the asynchronous request path runs and the
     * caller receives the parsed page. Without one, the whole table is paged through syncTable
     * within this call, and any exception escaping it is recorded with the class's sync path
     * instead of being thrown.
     */
    public static <T extends MAS.IMASObject> void sync(final Context context, final Class<T> c, final GetCallback callback) {
        if (callback != null) {
            final List<String> filters = new ArrayList<>();
            if (c.equals(Task.class)) {
                // Tasks are limited to the task class configured in the settings; other classes
                // are requested without filters.
                filters.add("taskclass=" + NemoApplication.getSettings().getTaskClassSync());
            }

            // The stored sync marker for the class's simple name is passed as the lastModified
            // value of the request.
            getObjects(context, c, NemoApplication.dbHelper.getLastSyncLMM(c.getSimpleName()), callback, filters);
        } else {
            try {
                syncTable(context, c);
            } catch (Exception e) {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put(c.getSimpleName(), Utils.getSyncPath(c));
                NewRelic.recordHandledException(e, attributes);
            }
        }
    }

    /**
     * Requests a single page at offset 0, with 100 rows for tasks and 500 for other classes.
     * Parsing, the per-class hooks and closing the stream all happen inside onRequestUpdate, so
     * the callback only sees the finished list.
     */
    private static <T extends MAS.IMASObject> void getObjects(final Context context, final Class<T> c, String lastModified, final GetCallback callback, List<String> filters) {
        int pageSize = c.equals(Task.class)
                ? 100
                : 500;

        GetRequest<T> getRequest = new GetRequest<>(c, lastModified, 0, pageSize, new GetRequestCallback() {
            @Override
            public void onRequestComplete(String result) {
                callback.onDataComplete(result);
            }

            @Override
            public void onRequestError(String response) {
                // Stays null when the error body cannot be parsed; the finally block still calls
                // onError, so the caller is told either way.
                MASErrorType masErrorType = null;
                try {
                    masErrorType = Utils.json.parseResponseAs(response, MASErrorType.class);
                } catch (Exception e) {
                    LogInstrumentation.w(TAG, "Request error parse response error: " + e.getMessage());
                } finally {
                    callback.onError(masErrorType);
                }
            }

            @Override
            public void onRequestUpdate(InputStream responseStream, String header) {
                PartialList<T> list = null;
                try {
                    // Passing true lets a PlannedMaterial page start the planned lookup for local
                    // tasks. Exceptions caught here include the RuntimeException from a failed
                    // labour code price query.
                    list = getListFromResult(context, c, responseStream, true);
                }
                catch (Exception e) {
                    Map<String, Object> attributes = new HashMap<>();
                    attributes.put(c.getSimpleName(), Utils.getSyncPath(c));
                    NewRelic.recordHandledException(e, attributes);
                } finally {
                    // The stream is closed whether or not parsing succeeded, and before the
                    // callback runs.
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (Exception e) {
                            LogInstrumentation.w(TAG, "Can't close response stream");
                        }
                    }
                }
                if (list != null) {
                    // These are the callback's running figures. The total is replaced by the
                    // server's total_rows, and the count grows by the rows received on this page,
                    // counted before any task rows were dropped.
                    total = list.getTotal();
                    count += list.getReceivedCount();
                    callback.onDataReceived(list.getList());
                } else {
                    // On a parse failure the figures are reset and an empty list is delivered, so
                    // onDataReceived is still called once per update.
                    total = 0;
                    count = 0;
                    callback.onDataReceived(new ArrayList<T>());
                }
            }
        }, filters);

        // GetRequest runs as an AsyncTask with no parameters, started through the New Relic
        // wrapper.
        String[] param = {};
        AsyncTaskInstrumentation.execute(getRequest, param);
    }

    /**
     * Parses one response body into a PartialList and runs the hook for the class. When called
     * from getPlanned, getPlanned is false and context is null; that is fine because only the Task
     * and Settings hooks use the context.
     */
    private static <T extends MAS.IMASObject> PartialList<T> getListFromResult(Context context, final Class<T> c, InputStream inputStream, boolean getPlanned) {
        Gson gson = Utils.getGson(true);

        List<T> objects = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        JsonObject jsonO = gson.fromJson(reader, JsonObject.class); // Top structure json object
        PartialList<T> result = new PartialList<>();
        if (jsonO != null) {
            // Three body shapes are handled: a list with rows and total_rows, a single object
            // counted as a total of 1, or an empty object, which adds nothing.
            if (jsonO.has("rows")) {
                result.setTotal(jsonO.get("total_rows").getAsInt());
                JsonElement rows = jsonO.get("rows");

                Type type = Utils.getTypeForList(c);
                objects = gson.fromJson(rows, type);

            } else if (!jsonO.equals(gson.fromJson("{}", JsonObject.class))) {
                T row = gson.fromJson(jsonO, c);
                result.setTotal(1);
                if (row != null) {
                    objects.add(row);
                }
            } else {
                LogInstrumentation.i(TAG, "Empty object.. ");
            }
        }

        // The received count is fixed here, before the hooks run. It therefore counts rows as
        // received even when taskSynced later removes rows or the labour code hook swaps the list.
        result.setReceivedCount(objects.size());

        if (c.equals(Task.class)) {
            taskSynced(result, objects, context);
        } else if (c.equals(Article.class)) {
            articleSynced(objects);
        } else if (c.equals(Settings.class)) {
            settingsSynced(context, objects);
        } else if (c.equals(Labourcode.class)) {
            // The list is replaced by the price query's rows, so its order and content come from
            // that second response.
            objects = getLabourcodePriceInfo(objects);
        } else if (c.equals(MDSCustomer.class)) {
            customerSynced(objects);
        } else if (c.equals(PlannedMaterial.class) && getPlanned) {
            PlannedTaskWorkorders plannedTaskWorkorders = NemoApplication.dbHelper.getTaskWorkOrderIds();
            if (!plannedTaskWorkorders.tasks.isEmpty() || !plannedTaskWorkorders.workorders.isEmpty()) {
                getPlanned(plannedTaskWorkorders, PlannedMaterial.class);
            }
        } else if (c.equals(Inventory.class)) {
            inventorySynced(objects);
        }

        // objects is the list after the hooks; for tasks it now holds only the rows taskSynced
        // left in it.
        result.setList(objects);

        return result;
    }

    /**
     * For each received customer with an external code, the MAS customer with that code is deleted
     * from the local database. Customers without a code are skipped, and the list is left
     * unchanged.
     */
    private static <T extends MAS.IMASObject> void customerSynced(List<T> mdsCustomers) {
        for (T obj : mdsCustomers) {
            MDSCustomer mdsCustomer = (MDSCustomer) obj;
            if (mdsCustomer.externalcode != null) {
                NemoApplication.dbHelper.deleteMASCustomer(mdsCustomer.externalcode);
            }
        }
    }

    /**
     * Adjusts each received inventory in place, before it is stored, by every non-deleted article
     * registration of every local task, using the own warehouse. The work grows with inventories
     * times registrations: for example, 50 inventories and 40 registrations make 2000
     * calculateInventory calls.
     */
    private static <T extends MAS.IMASObject> void inventorySynced(List<T> objects) {
        List<Task> localTasks = NemoApplication.dbHelper.getAllObjects(Task.class, null, null);
        List<ArticleRegistration> earRegistrations = new ArrayList<>();
        // Collect the article registrations of all local tasks...
        OwnWarehouse ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
        for (Task task : localTasks) {
            earRegistrations.addAll(task.getArticleRegistrations());
        }
        for (T obj : objects) {
            Inventory inventory = (Inventory) obj;
            for (ArticleRegistration earRegistration : earRegistrations) {
                // Account for registrations made from this app...
                if (!earRegistration.isDeleted()) {
                    inventory.calculateInventory(earRegistration, ownWarehouse);
                }
            }
        }
    }

    /**
     * The child rows of each received article are deleted first. A deleted article stops there;
     * any other article has its classes and suppliers written again, so the stored children follow
     * the latest received article.
     */
    private static <T extends MAS.IMASObject> void articleSynced(List<T> objects) {
        for (T obj : objects) {
            Article mdsArticle = (Article) obj;
            if (mdsArticle.isDeleted()) {
                NemoApplication.dbHelper.deleteArticleChildren(mdsArticle.getId());
                continue;
            } else {
                NemoApplication.dbHelper.deleteArticleChildren(mdsArticle.getId());
            }

            if (mdsArticle.classes != null) {
                for (ArticleClass articleClass : mdsArticle.classes) {
                    // A class without task types is stored as its own row, linked by articleid. A
                    // class with task types instead produces one insertTaskType call per type, so
                    // types A and B give two calls.
                    if (articleClass.tasktypes == null) {
                        articleClass.articleid = mdsArticle._id;
                        NemoApplication.dbHelper.replaceObject(articleClass);
                    } else {
                        for (String taskType : articleClass.tasktypes) {
                            NemoApplication.dbHelper.insertTaskType(mdsArticle.getId(), articleClass, taskType);
                        }
                    }
                }
            }

            if (mdsArticle.suppliers != null) {
                for (Supplier supplier : mdsArticle.suppliers) {
                    NemoApplication.dbHelper.insertArticleSupplier(mdsArticle.getId(), supplier);
                }
            }
        }
    }

    /**
     * Merges received tasks with local ones and prunes the list, so the caller's replaceObjects
     * writes only what is left: new tasks, deleted tasks just removed locally, and unchanged tasks
     * only when the database helper is missing. An exception after the lookup is logged with the
     * work order and task id, and the loop continues with the next task.
     */
    private static <T extends MAS.IMASObject> void taskSynced(PartialList<T> result, List<T> objects, Context context) {
        Iterator<T> iterator = objects.iterator();
        PlannedTaskWorkorders plannedTaskWorkorders = new PlannedTaskWorkorders();
        while (iterator.hasNext()) {
            Task newTask = (Task) iterator.next();
            Cursor cursor = NemoApplication.dbHelper.fetchObjectById(newTask.getId(), Task.getTable());
            try {
                Task oldTask = null;
                if (cursor != null && cursor.getCount() > 0) {
                    oldTask = Task.getInstance(cursor);
                }

                // A deleted task unknown locally is just dropped. A known one is removed only if
                // it has no action answers and no action states; otherwise the local copy is kept
                // and the row is dropped, so work recorded on the device survives a server-side
                // delete.
                if (newTask.isDeleted()) {
                    if (oldTask == null){
                        LogInstrumentation.i(TAG,"Not able to deleted task: " + newTask.getId().toString() + " because it is not in the database");
                        iterator.remove();
                    }
                    else if (oldTask.getActionAnswers().isEmpty() && oldTask.getActionStates().isEmpty()) {
                        LogInstrumentation.i(TAG,"Delete task, id:" + newTask.getId().toString());
                        oldTask.removeTask(context);
                    }
                    else {
                        LogInstrumentation.i(TAG,"Do not delete task, because it contains action answers/states, id:" + newTask.getId().toString());
                        iterator.remove();
                    }
                } else {
                    // Changed
                    if (oldTask == null) {
                        LogInstrumentation.i(TAG,"New task, id:" + newTask.getId().toString());
                        // Counted in the page's new total, which syncTable uses to choose between
                        // a single and a plural notification.
                        result.setNew(result.getNew() + 1);

                        // Marks the task so syncTable can find it again in the page list for the
                        // single-task notification.
                        newTask._notification = true;

                        plannedTaskWorkorders.tasks.add(newTask.getId());

                        // Work order ids are kept unique: a second new task of the same work order
                        // adds its task id but not the work order again.
                        boolean workOrderIdExists = false;
                        for (String workOrderId : plannedTaskWorkorders.workorders) {
                            if (workOrderId.equals(newTask.workorderid))
                                workOrderIdExists = true;
                        }
                        if (!workOrderIdExists)
                            plannedTaskWorkorders.workorders.add(newTask.workorderid);

                    } else if (oldTask.isDirty()) {
                        // A locally changed task is not overwritten; the server version is dropped
                        // from the list.
                        LogInstrumentation.i(TAG,"Updated task, not updating, id:" + newTask.getId().toString());
                        iterator.remove();
                    } else {
                        // An unchanged local task is replaced right away and removed from the list
                        // so it is not written twice. Without a database helper it stays in the
                        // list.
                        if (NemoApplication.dbHelper != null) {
                            NemoApplication.dbHelper.replaceObject(newTask);
                            iterator.remove();
                        }
                    }
                    try {
                        // Documents are fetched for every non-deleted task, including ones already
                        // removed from the list. A failure is recorded but does not undo the
                        // task's sync.
                        newTask.getDmsDocuments();
                    }
                    catch (Exception e) {
                        LogInstrumentation.e(TAG,"Get task documents error: " + e.getMessage());
                        Map<String, Object> attributes = new HashMap<>();
                        attributes.put("task", newTask.workorderid + "|" + newTask.taskid);
                        NewRelic.recordHandledException(e, attributes);
                    }
                }
            } catch (Exception e) {
                LogInstrumentation.e(TAG,"Sync tasks error: " + e.getMessage());
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("task", newTask.workorderid + "|" + newTask.taskid);
                NewRelic.recordHandledException(e, attributes);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Planned materials, then equipment, are requested only for the tasks that were new on
        // this page.
        if (!plannedTaskWorkorders.tasks.isEmpty() || !plannedTaskWorkorders.workorders.isEmpty()) {
            getPlanned(plannedTaskWorkorders, PlannedMaterial.class);
        }
    }

    /**
     * Each received settings object replaces older stored settings with its id and becomes the
     * application settings, so with several rows the last one wins. Document sync is then queued
     * from the current settings even when the list was empty, and a failure there is recorded, not
     * thrown.
     */
    private static <T extends MAS.IMASObject> void settingsSynced(Context context, List<T> objects) {
        for (T obj : objects) {
            NemoApplication.dbHelper.deleteOldSettings(obj.getId());
            NemoApplication.setSettings((Settings) obj);
        }
        try {
            NemoApplication.getSettings().addDmsDocumentsToSync(context);
        } catch (Exception e) {
            LogInstrumentation.e(TAG,"Get setting documents error: " + e.getMessage());
            NewRelic.recordHandledException(e);
        }
    }

    /**
     * Replaces the received labour codes with price data from a second POST query. If that request
     * fails, a runtime exception is thrown, so no labour codes from this page are passed on. An empty
     * input is returned unchanged without a request.
     */
    private static <T extends MAS.IMASObject> List<T> getLabourcodePriceInfo(List<T> objects) {
        List<T> priceInfo = new ArrayList<>();
        if (!objects.isEmpty()) {

            // Do a defined request to get only priceInfo data of labourcodes
            StringBuilder query = new StringBuilder();
            // For codes L1 and L2 the body becomes {"code":{"query":{"$or":[{"externalcode":
            // "L1"},{"externalcode": "L2"}]},"fields": {...}}}, which asks only for the listed
            // price fields.
            query.append("{\"code\":{\"query\":{\"$or\":[");
            Iterator<T> iterator = objects.iterator();
            while (iterator.hasNext()) {
                Labourcode labourcode = (Labourcode) iterator.next();
                query.append("{\"externalcode\": \"");
                query.append(labourcode.externalcode);
                query.append("\"}");
                if (iterator.hasNext()) {
                    query.append(",");
                }
            }
            query.append("]},\"fields\": {\"externalcode\": 1,\"description\": 1,\"costprice\": 1,\"price\": 1,\"priceper\": 1,\"isbillable\": 1}}}");
            // The offset is 0 and the limit equals the number of received codes, so one page is
            // meant to hold every match.
            String url = Utils.UrlBuilder.constructRestUrl(Labourcode.class, null, 0, objects.size(), null, null);

            NetResponse networkResponse = null;
            try {

                networkResponse = NetRequest.doRequest(NetRequest.RequestMethod.POST, new URL(url), null, query.toString());
                if (networkResponse.isSuccess() && networkResponse.getResponseStream() != null) {

                    Gson gson = Utils.getGson(true);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(networkResponse.getResponseStream()));
                    JsonObject jsonO = gson.fromJson(reader, JsonObject.class); // Top structure json object

                    JsonElement rows = jsonO.get("rows");
                    Type type = Utils.getTypeForList(Labourcode.class);
                    priceInfo = gson.fromJson(rows, type);

                } else {
                    LogInstrumentation.e(TAG,"NetRequest error: " + networkResponse.getErrorResponse());
                    throw new IllegalStateException("Labourcode price info request failed");
                }
            } catch (Exception e) {
                LogInstrumentation.e(TAG,"ERROR: " + e.getMessage());
                NewRelic.recordHandledException(e);
                // Wrapping the error makes getListFromResult fail for the whole page. The callback
                // path then delivers an empty list, and the table sync stops at this page without
                // saving a sync marker.
                throw new RuntimeException(e);
            } finally {
                // The stream is closed here both after parsing and after a failed request.
                if (networkResponse != null && networkResponse.getResponseStream() != null) {
                    try {
                        networkResponse.getResponseStream().close();
                    } catch (IOException e) {
                        LogInstrumentation.w(TAG, "Can't close response stream");
                    }
                }
            }
            return priceInfo;
        } else {
            return objects;
        }
    }

    /**
     * Starts a planned lookup at offset 0 with pages of 1000 rows. The marker key is the class
     * name plus task, for example PlannedMaterialtask, which keeps it apart from the table's own
     * marker.
     */
    public static void getPlanned(PlannedTaskWorkorders plannedTaskWorkorders, Class c) {
        int offset = 0;
        String lastSync = NemoApplication.dbHelper.getLastSyncLMM(c.getSimpleName() + "task");
        getPlanned(plannedTaskWorkorders, c, offset, 1000, lastSync);
    }

    /**
     * Each call fetches one page. It then either recurses for the next page with the same
     * lastModified or, after the last page, saves the marker and moves on from materials to
     * equipment. Equipment never chains further, so the chain ends there.
     */
    private static void getPlanned(PlannedTaskWorkorders plannedTaskWorkorders, Class c, int offset, int limit, String lastModified) {
        // Proceeds only for a class whose planned feature is enabled. A disabled materials step
        // still hands over to equipment, so equipment can sync while materials are off.
        if (!(NemoApplication.getSettings().isPlannedMaterialsEnabled() && c.equals(PlannedMaterial.class)) &&
                !(NemoApplication.getSettings().isPlannedEquipmentEnabled() && c.equals(PlannedEquipment.class))) {
            if (c.equals(PlannedMaterial.class)) {
                getPlanned(plannedTaskWorkorders, PlannedEquipment.class);
            }
            return;
        }

        String url = Utils.UrlBuilder.constructRestUrl(c, lastModified, offset, limit, null, null);

        NetResponse networkResponse = null;
        Gson gson = Utils.getGson(false);
        try {
            // The body is the JSON of the task and work order id lists, sent with PUT and the
            // stored device id.
            String json = gson.toJson(plannedTaskWorkorders);

            networkResponse = NetRequest.doRequest(NetRequest.RequestMethod.PUT, new URL(url), Preferences.getString("devID", ""), json);

            // On an unsuccessful response or a missing stream, nothing is stored or logged and the
            // chain stops, so planned equipment is not requested either.
            if (networkResponse.isSuccess() && networkResponse.getResponseStream() != null) {
                // Passing false keeps a PlannedMaterial page from starting another lookup; the
                // planned classes have no other hook.
                PartialList list = getListFromResult(null, c, networkResponse.getResponseStream(), false);
                int total = list.getTotal();
                NemoApplication.dbHelper.replaceObjects(list.getList());

                // Paging example: with total 2500 and limit 1000, offsets 0, 1000 and 2000 are
                // requested. After the third page the offset is 3000, which is not below 2500, so
                // the marker is saved.
                offset = offset + limit;
                if (offset >= total) {
                    // No sent time is passed, so the marker only changes when the response has an
                    // LMM header.
                    saveLastModified(c.getSimpleName() + "task", networkResponse, null, total);

                    if (c.equals(PlannedMaterial.class)) {
                        getPlanned(plannedTaskWorkorders, PlannedEquipment.class);
                    }
                } else {
                    getPlanned(plannedTaskWorkorders, c, offset, limit, lastModified);
                }
            }
        } catch (Exception e) {
            LogInstrumentation.e(TAG,"ERROR: " + e.getMessage());
            NewRelic.recordHandledException(e);
        } finally {
            if (networkResponse != null && networkResponse.getResponseStream() != null) {
                try {
                    networkResponse.getResponseStream().close();
                } catch (IOException e) {
                    LogInstrumentation.w(TAG, "Can't close response stream");
                }
            }
        }
    }

    /**
     * Starts a full background sync with pages of 100 for tasks and 200 otherwise, and no new
     * tasks yet. The current time is taken once, before the first request, and reused on every
     * page as the fallback sync marker.
     */
    private static <T extends MAS.IMASObject> void syncTable(Context context, final Class<T> c) {
        int offset = 0;
        int limit = c.equals(Task.class)
                ? 100
                : 200;
        int newTasks = 0;
        Date sentTime = Time.now();
        syncTable(context, c, offset, limit, newTasks, sentTime);
    }

    /**
     * Fetches, stores and post-processes one page, then recurses for the next until the offset
     * reaches the server's total. The stored marker is read again for every page, but it only
     * changes after the last page, so all pages use the same one. newTasks carries the number of
     * new tasks from earlier pages.
     */
    private static <T extends MAS.IMASObject> void syncTable(Context context, final Class<T> c, int offset, int limit, int newTasks, Date sentTime) {

        String url;
        if (c.equals(Task.class)) {
            List<String> queryValues = new ArrayList<>();
            queryValues.add("taskclass=" + NemoApplication.getSettings().getTaskClassSync());

            // The same taskclass filter as the callback path, passed as extra query values.
            url = Utils.UrlBuilder.constructRestUrl(c, NemoApplication.dbHelper.getLastSyncLMM(c.getSimpleName()), offset, limit, null, queryValues);
        }
        else {
            url = Utils.UrlBuilder.constructRestUrl(c, NemoApplication.dbHelper.getLastSyncLMM(c.getSimpleName()), offset, limit);
        }

        NetResponse networkResponse = null;
        try {
            networkResponse = NetRequest.doRequest(NetRequest.RequestMethod.GET, new URL(url), Preferences.getString("devID", ""), null);

            // A missing database helper or an unsuccessful response ends the sync at this page
            // without saving a marker, so the next run starts from the old one.
            if (networkResponse.isSuccess() && networkResponse.getResponseStream() != null && NemoApplication.dbHelper != null) {
                PartialList<T> list = getListFromResult(context, c, networkResponse.getResponseStream(), false);
                int total = list.getTotal();
                // For tasks, only the rows left in the list by taskSynced are written here.
                NemoApplication.dbHelper.replaceObjects(list.getList());

                // Example: with limit 100 and total 250, offsets 0, 100 and 200 are requested.
                // After the third page the offset is 300, which ends the sync.
                offset = offset + limit;
                if (offset >= total) {
                    LogInstrumentation.i(TAG,"Background Sync Done");
                    saveLastModified(c.getSimpleName(), networkResponse, sentTime, total);

                    // Exactly one new task across all pages gives a notification for that task.
                    // More than one gives a generic plural notification. The task is searched for
                    // in the final page's list, or taken from the earlier page that held it.
                    if (list.getNew() + newTasks == 1) {
                        //generate single notification
                        String message = null;
                        Task newTask = null;
                        String notificationField;
                        for (T obj : list.getList()) {
                            if (obj instanceof Task && ((Task) obj)._notification) {
                                newTask = (Task) obj;
                            }
                        }
                        // Example: page one holds the only new task and page two holds none. The
                        // final list then has no flagged task and newTasks is 1, so the task saved
                        // in earlierNewTask is used.
                        if (newTask == null && newTasks == 1) {
                            newTask = earlierNewTask;
                        }
                        if (newTask != null)
                        {
                            // The settings name which task field goes into the message; the task
                            // id travels as the notification id extra.
                            notificationField = newTask.getFieldValue(NemoApplication.getSettings().newTaskNotification(), null);
                            message = String.format(Translation.Translate(context, R.string.new_task_message_single), notificationField);
                            generateNotification(context, Translation.Translate(context, R.string.new_task_title), message, "newtasknotification", newTask._id.toString());
                        }

                    } else if (list.getNew() + newTasks > 1) {
                        //generate plural notification
                        String message = Translation.Translate(context, R.string.new_task_message);
                        generateNotification(context, Translation.Translate(context, R.string.new_task_title), message, "newtasksnotification", null);
                    }
                } else {
                    // Carry the new tasks of all pages so far to the next page
                    if (newTasks == 0 && list.getNew() == 1) {
                        // Reset before the search so a task left over from an earlier sync is not
                        // reused.
                        earlierNewTask = null;
                        for (T obj : list.getList()) {
                            if (obj instanceof Task && ((Task) obj)._notification) {
                                earlierNewTask = (Task) obj;
                            }
                        }
                    }
                    syncTable(context, c, offset, limit, newTasks + list.getNew(), sentTime);
                }
            } else if (NemoApplication.dbHelper == null) {
                LogInstrumentation.e(TAG,"Database disconnected.");
            } else {
                LogInstrumentation.e(TAG,"NetRequest error: " + networkResponse.getErrorResponse());
            }
        } catch (Exception e) {
            LogInstrumentation.e(TAG,"ERROR: " + e.getMessage());
            Map<String, Object> attributes = new HashMap<>();
            // The url is recorded with the error to show which page failed.
            attributes.put(c.getSimpleName(), url);
            NewRelic.recordHandledException(e, attributes);
        } finally {
            if (networkResponse != null && networkResponse.getResponseStream() != null) {
                try {
                    networkResponse.getResponseStream().close();
                } catch (IOException e) {
                    LogInstrumentation.w(TAG, "Can't close response stream");
                }
            }
        }
    }

    /**
     * Prefers the server's LMM header. Without it, the sent time is written as a UTC XML date, but
     * only if a sent time was given and the total is above zero; an empty result without a header
     * keeps the previous marker.
     */
    private static void saveLastModified(String table, NetResponse networkResponse, Date sentTime, int total) {
        final String lastModified = networkResponse.getHeader("LMM");
        if (lastModified != null) {
            NemoApplication.dbHelper.updateSyncTime(table, lastModified);
        } else if (sentTime != null && total > 0) {
            NemoApplication.dbHelper.updateSyncTime(table, Constants.DATE_XML_UTC().format(sentTime));
        }
    }

    private static void generateNotification(Context context, String title, String message, String action, String notificationId) {
        // Does nothing when notifications are turned off in the settings. The action separates
        // single from plural notifications, and the extra carries the task id for the single one.
        if (NemoApplication.getSettings().sendNotifications()) {
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setAction(action);
            if (notificationId != null) {
                notificationIntent.putExtra("notificationid", notificationId);
            }

            PendingIntent intent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent per action and
                // replaces its extras, so a single-task notification opens the latest task id.
                // FLAG_IMMUTABLE is only available from API 23.
                intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The channel is created before posting because from API 26 a notification needs an
            // existing channel whose id matches the builder's.
            createNotificationChannel(context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // The notification id is fixed at 1, so each new notification replaces the
                // previous one posted here.
                notificationManager.notify(1, new NotificationCompat.Builder(context, "NeMO5 tasks")
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(notificationUri)
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .build());
            }
        }
    }

    /**
     * Runs only on API 26 and up, where channels exist. Creating a channel that already exists
     * keeps it and refreshes its translated name and description, so calling this before every
     * notification is fine.
     */
    private static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = Translation.Translate(context, R.string.channel_task_name);
            String channelDescription = Translation.Translate(context, R.string.channel_task_description);
            NotificationChannel notificationChannel = new NotificationChannel("NeMO5 tasks",channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
