/*
 * Gathers the app's static helpers around one shared session. The static server, license and token
 * fields feed UrlBuilder, which asks each data class by reflection for its static getSyncPath and
 * getSyncSystem to form REST, report, sync and registration URLs. getClassForCollection maps a
 * sync collection name to such a class, and getGson supplies the Gson setup, with the project's
 * adapters and exclusion strategies, that json uses to read and write those objects. The streams
 * and Image classes copy, encode and read files, images and EXIF data through a ContentResolver,
 * while Views builds label/value rows, disclosures and edit fields, including rows built from
 * arbitrary JSON. Date helpers round times, compare days and turn week numbers into dates.
 */
package businessobjects;

import adapters.DateAdapter;
import adapters.DurationAdapter;
import adapters.TilesAdapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import businessobjects.DAS.Inventory;
import businessobjects.DAS.ProjectTask;
import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Duration;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.MAS.IMASObject;
import businessobjects.MAS.MASActivity;
import businessobjects.MAS.Message;
import businessobjects.MAS.PlannedEquipment;
import businessobjects.MAS.PlannedMaterial;
import businessobjects.MAS.Task;
import businessobjects.MAS.User;
import businessobjects.MDS.Actionstatuscode;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Article;
import businessobjects.MDS.Causecode;
import businessobjects.MDS.Commentcode;
import businessobjects.MDS.Component;
import businessobjects.MDS.CostsChargedTo;
import businessobjects.MDS.CustomdataDriver;
import businessobjects.MDS.CustomdataInstallation;
import businessobjects.MDS.CustomdataReason;
import businessobjects.MDS.CustomdataSolution;
import businessobjects.MDS.Defect;
import businessobjects.MDS.IndirectHourcode;
import businessobjects.MDS.InstallationType;
import businessobjects.MDS.Labourcode;
import businessobjects.MDS.MDSCustomer;
import businessobjects.MDS.MDSResource;
import businessobjects.MDS.MDSSupplier;
import businessobjects.MDS.OvertimeCategorycode;
import businessobjects.MDS.Paymentcode;
import businessobjects.MDS.PlanrangeTypecode;
import businessobjects.MDS.Reasoncode;
import businessobjects.MDS.ReasoncodeCustomer;
import businessobjects.MDS.ReasoncodeLogistics;
import businessobjects.MDS.ReasoncodeSLAChange;
import businessobjects.MDS.ReasoncodeSLAUnfinished;
import businessobjects.MDS.ReasoncodeSLAWaiting;
import businessobjects.MDS.ReasoncodeSuccess;
import businessobjects.MDS.Regioncode;
import businessobjects.MDS.ReportSetting;
import businessobjects.MDS.Reportcode;
import businessobjects.MDS.Room;
import businessobjects.MDS.SLACode;
import businessobjects.MDS.SLAStatuscode;
import businessobjects.MDS.Settings.Settings;
import businessobjects.MDS.Settings.Tiles;
import businessobjects.MDS.Skillcode;
import businessobjects.MDS.Solutioncode;
import businessobjects.MDS.Statuscode;
import businessobjects.MDS.TaskGroupcode;
import businessobjects.MDS.TaskTypeCode;
import businessobjects.MDS.TaskTypeDefect;
import businessobjects.MDS.TaskTypeResolution;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Visittype;
import businessobjects.MDS.Warehouse;
import businessobjects.Marlin.Marlin;
import businessobjects.Marlin.MarlinAvailability;
import businessobjects.Marlin.MarlinTask;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import helpers.GlideApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import views.DiscloseTextView;
import views.DiscloseView;
import views.EditLabeledText;
import views.EditNumber;
import views.LabeledMultiSpinner;
import views.LabeledTextView;

/**
 * Holds only static members and static nested classes, so nothing here needs an instance.
 */
public class Utils {
    public static final String TAG = "Utils";

    /**
     * UrlBuilder reads these global session values directly on each call, so server, license and
     * token must be set before any URL is built. useremail starts as null, while the other strings
     * start empty.
     */
    public static String username = "", firstname = "", lastname = "", useremail, license = "", token = "";
    public static String server = "";
    static String password = "";
    public static boolean loggedoff = true;
    /**
     * Every URL built by UrlBuilder starts with this prefix followed directly by server, so server
     * must hold no scheme of its own.
     */
    public static final String scheme = "https://";

    public static void sendMail(Context context, String email, String title) {
        try {
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mail
            // addresses. The address is inserted as given, without encoding, and failures such as
            // no app handling the intent are only logged.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            context.startActivity(Intent.createChooser(emailIntent, title));
        } catch (Exception e) {
            LogInstrumentation.w(TAG, "Send mail exception", e);
        }
    }

    public static void callNumber(Context context, String number) {
        // Returns quietly when no SIM is ready, so nothing happens and no error reaches the
        // caller.
        if (!isTelephonyEnabled(context))
            return;
        boolean hideCallerId = NemoApplication.getSettings().anonymousCall();
        // Spaces, dashes and other separators are removed first, so the optional prefix and the
        // number form one dial string.
        String callnummer = PhoneNumberUtils.stripSeparators(number);
        try {
            // URL-encoding turns '#' into %23 and '+' into %2B, because a raw '#' would be read as
            // the start of the tel: URI's fragment and cut the number off. When the anonymous-call
            // setting is on, the fixed prefix is added before encoding. If encoding throws, the
            // stripped number is dialled without the prefix.
            callnummer = URLEncoder.encode(hideCallerId?"#31#"+callnummer:callnummer, "UTF-8");
        } catch (Exception e) {
            LogInstrumentation.w(TAG, "Call number url exception", e);
        }
        try {
            // ACTION_DIAL only fills in the dialer and leaves placing the call to the user.
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + callnummer));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            LogInstrumentation.w(TAG, "Call number exception", e);
        }
    }

    public static boolean isTelephonyEnabled(Context context){
        // A null service, or any SIM state other than READY (absent, locked and so on), counts as
        // telephony being off.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState()==TelephonyManager.SIM_STATE_READY;
    }

    public static String formatPhoneNumber(String number) {
        // Formats for the country of the device's default locale, so the same input may come out
        // differently on devices set to other countries. Null input gives null.
        if (number != null)
            return PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return null;
    }

    /**
     * Builds a new Gson on each call, with adapters for Date, Duration and Tiles. Complex map key
     * serialization writes maps with object keys as arrays of key/value pairs instead of calling
     * toString on the key. ignoreVersion picks JsonSerialVersionIDExclusion instead of
     * JsonExclusion, and the choice is applied to both reading and writing, so both directions
     * skip the same fields.
     */
    public static Gson getGson(boolean ignoreVersion) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateAdapter());
        gsonBuilder.registerTypeAdapter(Duration.class, new DurationAdapter());
        gsonBuilder.registerTypeAdapter(Tiles.class, new TilesAdapter());
        gsonBuilder.enableComplexMapKeySerialization();
        if (ignoreVersion) {
            gsonBuilder.addDeserializationExclusionStrategy(new JsonSerialVersionIDExclusion());
            gsonBuilder.addSerializationExclusionStrategy(new JsonSerialVersionIDExclusion());
        } else {
            gsonBuilder.addDeserializationExclusionStrategy(new JsonExclusion());
            gsonBuilder.addSerializationExclusionStrategy(new JsonExclusion());
        }
        return gsonBuilder.create();
    }

    /**
     * Both shortcuts always use getGson(false) and so apply JsonExclusion; callers that need the
     * other exclusion must call getGson(true) themselves.
     */
    public static class json {
        public static <T> T parseResponseAs(String json, Class<T> any) {
            return GsonInstrumentation.fromJson(Utils.getGson(false), json, any);
        }
        public static <T> String serializeAsString(T mas) {
            return GsonInstrumentation.toJson(Utils.getGson(false), mas);
        }
    }
    /**
     * Calls a static getSyncPath declared on the class itself. getDeclaredMethod does not see
     * inherited methods, so each class must declare its own. A missing or failing method is logged
     * and yields "", which constructRestUrl treats as having no collection segment.
     */
    public static <T extends IMASObject> String getSyncPath(Class<T> any) {
        try {
            Method method = any.getDeclaredMethod("getSyncPath");
            return (String) method.invoke(null);
        }
        catch (Exception ex) {
            LogInstrumentation.e(TAG, any.getSimpleName() + " has no static method getSyncPath!");
            return "";
        }
    }

    /**
     * Uses the same lookup for the static getTypeForList, which gives the generic List type Gson
     * needs to parse arrays of the class. Returns null when that method is absent.
     */
    public static <T extends IMASObject> Type getTypeForList(Class<T> any) {
        try {
            Method method = any.getDeclaredMethod("getTypeForList");
            return (Type) method.invoke(null);
        }
        catch (Exception ex) {
            LogInstrumentation.e(TAG, any.getSimpleName() + " has no static method getTypeForList!");
            return null;
        }
    }
    /**
     * Java-serializes the object into a byte array. Returns null when writing fails, for example
     * when something in the object graph is not Serializable, since NotSerializableException is an
     * IOException.
     */
    public static byte[] getSerializedObject(Serializable serializable) {
        ObjectOutput out = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            out = new ObjectOutputStream(byteArrayOutputStream);
            out.writeObject(serializable);
        } catch (IOException e) {
            LogInstrumentation.e(TAG, "Serializing object failed", e);
            return null;
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                LogInstrumentation.e(TAG, "Serializing object closing stream failed", e);
            }
        }
        // The bytes are taken only after close, which flushes the ObjectOutputStream's internal
        // buffer; taking them earlier could miss the tail of the data.
        return byteArrayOutputStream.toByteArray();
    }
    /**
     * Reverses getSerializedObject and returns the object read, or null on any failure, including
     * a class that cannot be found. byteArray must not be null, because the ByteArrayInputStream
     * is created before the try and would throw outside it. Callers cast the result themselves.
     */
    public static Object readSerializedObject(byte[] byteArray) {
        Object object = null;
        ObjectInput in = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
        try {
            in = new ObjectInputStream(byteArrayInputStream);
            object = in.readObject();
        } catch (Exception e) {
            LogInstrumentation.e(TAG, "Deserializing object failed", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable e) {
                LogInstrumentation.e(TAG, "Deserializing object closing stream failed", e);
            }
        }
        return object;
    }
    /**
     * Reflection lookup of the class's static getTable, giving "" when it is missing.
     */
    public static <T extends IMASObject> String getMASObjectTable(Class<T> any) {
        try {
            Method method = any.getDeclaredMethod("getTable");
            return (String) method.invoke(null);
        }
        catch (Exception ex) {
            LogInstrumentation.e(TAG, any.getSimpleName() + " has no static method getTable!");
            return "";
        }
    }
    /**
     * Returns the text between the first open and the close that matches it, allowing nested pairs
     * of the same delimiters. Gives null when any argument is null or no pair is found.
     */
    public static String substringBetween(String s, String open, String close) {
        if (s == null || open == null || close == null) {
            return null;
        }
        // For example, "x[y]z" with "[" and "]" gives start 1 and end 3. helpString is "y]z",
        // which holds no open, so the first branch returns "y".
        int start = s.indexOf(open);
        if (start != -1) {
            int end = s.indexOf(close, start + open.length());
            //Check if same String between!
            String helpString = s.substring(start + open.length());
            // The simple branch is taken when the next open comes after the first close, or there
            // is none, so the first close belongs to the first open.
            if ((helpString.indexOf(open) > helpString.indexOf(close)) || (!helpString.contains(open))) {
                if (end != -1) {
                    return s.substring(start + open.length(), end);
                }
            } else {
                //Search to the last String
                int posClose = start + open.length();
                // Nested case, for example "a(b(c)d)e" with "(" and ")": start 1, end 5, posClose
                // 2. The loop visits each open before the first close (at 1 and 3) and each time
                // moves posClose to the next close, giving 5 and then 7, so "b(c)d" is returned.
                for (int i = start; i > -1 && end > i; i = s.indexOf(open, i + open.length()))
                    posClose = s.indexOf(close, posClose + close.length());
                if (posClose > -1) {
                    //close found
                    return s.substring(start + open.length(), posClose);
                }
            }
        }
        return null;
    }

    //Maps a sync collection name to its object class
    @SuppressWarnings("unchecked")
    public static <T extends IMASObject> Class<T> getClassForCollection(String collection) {
        // Switching on a null String throws NullPointerException, so collection must not be null.
        // Names must match exactly, including case and the slash in sub-collection names; any
        // other name is logged and returns null. The double cast through Class<?> lets each
        // concrete class be returned as Class<T>, so the caller's T is not checked.
        switch (collection) {
            case "inventory": return (Class<T>) (Class<?>) Inventory.class;
            case "warehouse": return (Class<T>) (Class<?>) Warehouse.class;
            case "regioncode": return (Class<T>) (Class<?>) Regioncode.class;
            case "translation": return (Class<T>) (Class<?>) Translation.class;
            case "supplier": return (Class<T>) (Class<?>) MDSSupplier.class;
            case "activity": return (Class<T>) (Class<?>) MASActivity.class;
            case "taskgroupcode": return (Class<T>) (Class<?>) TaskGroupcode.class;
            case "paymentcode": return (Class<T>) (Class<?>) Paymentcode.class;
            case "component": return (Class<T>) (Class<?>) Component.class;
            case "reasoncode/customer_update": return (Class<T>) (Class<?>) ReasoncodeCustomer.class;
            case "defect": return (Class<T>) (Class<?>) Defect.class;
            case "labourcode": return (Class<T>) (Class<?>) Labourcode.class;
            case "actionstatuscode": return (Class<T>) (Class<?>) Actionstatuscode.class;
            case "reasoncode/logistics_correction": return (Class<T>) (Class<?>) ReasoncodeLogistics.class;
            case "costschargedto": return (Class<T>) (Class<?>) CostsChargedTo.class;
            case "article": return (Class<T>) (Class<?>) Article.class;
            case "slastatuscode": return (Class<T>) (Class<?>) SLAStatuscode.class;
            case "reportsetting": return (Class<T>) (Class<?>) ReportSetting.class;
            case "resource": return (Class<T>) (Class<?>) MDSResource.class;
            case "project": return (Class<T>) (Class<?>) ProjectTask.class;
            case "indirecthourcode": return (Class<T>) (Class<?>) IndirectHourcode.class;
            case "sla": return (Class<T>) (Class<?>) SLACode.class;
            case "form": return (Class<T>) (Class<?>) FormRoot.class;
            case "room": return (Class<T>) (Class<?>) Room.class;
            case "task": return (Class<T>) (Class<?>) Task.class;
            case "user": return (Class<T>) (Class<?>) User.class;
            case "cause": return (Class<T>) (Class<?>) Causecode.class;
            case "reasoncode/SLA_unfinished": return (Class<T>) (Class<?>) ReasoncodeSLAUnfinished.class;
            case "customdata/reasons": return (Class<T>) (Class<?>) CustomdataReason.class;
            case "statuscode": return (Class<T>) (Class<?>) Statuscode.class;
            case "customdata/solutiontext": return (Class<T>) (Class<?>) CustomdataSolution.class;
            case "reasoncode/SLA_waiting": return (Class<T>) (Class<?>) ReasoncodeSLAWaiting.class;
            case "customer": return (Class<T>) (Class<?>) MDSCustomer.class;
            case "overtimecategorycode": return (Class<T>) (Class<?>) OvertimeCategorycode.class;
            case "materials": return (Class<T>) (Class<?>) PlannedMaterial.class;
            case "installationtype": return (Class<T>) (Class<?>) InstallationType.class;
            case "reasoncode": return (Class<T>) (Class<?>) Reasoncode.class;
            case "tasktypedefect": return (Class<T>) (Class<?>) TaskTypeDefect.class;
            case "document": return (Class<T>) (Class<?>) DmsDocument.class;
            case "message": return (Class<T>) (Class<?>) Message.class;
            case "reasoncode/mobile_task_finished": return (Class<T>) (Class<?>) ReasoncodeSuccess.class;
            case "customdata/drivers": return (Class<T>) (Class<?>) CustomdataDriver.class;
            case "reasoncode/SLA_change": return (Class<T>) (Class<?>) ReasoncodeSLAChange.class;
            case "planrangetypecode": return (Class<T>) (Class<?>) PlanrangeTypecode.class;
            case "customdata/extrafields": return (Class<T>) (Class<?>) CustomdataInstallation.class;
            case "tasktyperesolution": return (Class<T>) (Class<?>) TaskTypeResolution.class;
            case "solutioncode": return (Class<T>) (Class<?>) Solutioncode.class;
            case "activitycode": return (Class<T>) (Class<?>) Activitycode.class;
            case "plannedequipment": return (Class<T>) (Class<?>) PlannedEquipment.class;
            case "visittype": return (Class<T>) (Class<?>) Visittype.class;
            case "reportcode": return (Class<T>) (Class<?>) Reportcode.class;
            case "tasktypecode": return (Class<T>) (Class<?>) TaskTypeCode.class;
            case "setting": return (Class<T>) (Class<?>) Settings.class;
            case "skillcode": return (Class<T>) (Class<?>) Skillcode.class;
            case "commentcode": return (Class<T>) (Class<?>) Commentcode.class;
            default:
                LogInstrumentation.e(TAG, "Collection not found");
                return null;
        }
    }

    public static class UrlBuilder {
        /**
         * Reads the class's static getSyncSystem. When that method is missing, throws or returns
         * null, "MAS" is used, so the result is never null.
         */
        public static <T extends IMASObject> collectionSystem getSystem(Class<T> any) {
            collectionSystem sys = null;
            try {
                Method method = any.getDeclaredMethod("getSyncSystem");
                sys = (collectionSystem) method.invoke(null);
            } catch (Exception ex) {
                LogInstrumentation.e("getSystem", any.getSimpleName() + " has no static method getSyncSystem!");
            }
            if (sys == null) sys = new collectionSystem("MAS");
            return sys;
        }

        public static String constructPhilRestUrl(String extension) {
            // Appends extension to the host and passes the license as the key query parameter.
            // extension should therefore not hold a query string of its own, or the URL gets a
            // second '?'.
            return scheme + server + extension + "?key=" + license;
        }

        public static String constructCLLRestUrl(String extension) {
            // extension is a format string whose %s receives the token, with spaces and colons
            // percent-encoded. For example, the format "/api/%s/items" with the token "a b" gives
            // "/api/a%20b/items". Only those two characters are encoded.
            extension = String.format(extension, token.replaceAll(" ", "%20").replaceAll(":", "%3A"));

            return scheme + server + extension;
        }

        public static String constructMarlinRestUrl(String extension) {
            // Here the license fills the format, and spaces and colons are encoded in the whole
            // result, including any that are in extension itself.
            extension = String.format(extension, license)
                    .replaceAll(" ", "%20")
                    .replaceAll(":", "%3A");

            return scheme + server + extension;
        }

        public static String constructBaseRestUrl(String sys) {
            String restService = sys.equals("MAS") ? "REST" : "RESTService";
            return scheme + server + "/" + sys + "/" + restService + "/" + license;
        }

        static String constructBaseReportUrl(String sys) {
            // Same shape as the REST base, but with the ReportService segment for every system.
            return scheme + server + "/" + sys + "/ReportService" + "/" + license;
        }

        public static String constructSyncUrl(String sys) {
            return constructBaseRestUrl(sys) + "/Sync";
        }

        static <T extends IMASObject> String constructReportUrl(Class<T> any, String startdate, String ext) {
            return constructRestUrl(any, startdate, ext, true);
        }

        static <T extends IMASObject> String constructRestUrl(Class<T> any, String startdate, String ext) {
            return constructRestUrl(any, startdate, ext, false);
        }

        /**
         * Builds the base, then the collection path, the extension and an optional startdate
         * query. Settings and Translation always get their fixed segment, and ext is ignored for
         * them. In report mode "/report" follows the path, and a "/" is added when ext is given,
         * so ext is expected without a leading slash there; the plain branch appends ext as is.
         */
        private static <T extends IMASObject> String constructRestUrl(Class<T> any, String startDate, String ext, boolean report) {
            String collection = getSyncPath(any);
            // An empty sync path, as returned when the lookup fails, leaves the collection out
            // rather than producing "//".
            String path = collection.isEmpty() ? "" : "/" + collection;
            String base = report ? constructBaseReportUrl(UrlBuilder.getSystem(any).system) + path + "/report" + (ext == null ? "" : "/") : UrlBuilder.constructBaseRestUrl(UrlBuilder.getSystem(any).system) + path;
            //Extension
            if (any.equals(Settings.class)) {
                base += "/NemoAndroid";
            } else if (any.equals(Translation.class)) {
                base += "/Nemo5Android";
            } else if (ext != null) {
                base += ext;
            }
            //Argument startDate
            if (startDate != null) base += "?startdate=" + startDate;
            return base;
        }

        /**
         * Adds paging to the collection URL, with a separator that depends on whether startDate
         * already opened the query string. For example, startDate null with start 0 and limit 50
         * gives "...?start=0&limit=50"; with a startDate it gives
         * "...?startdate=...&start=0&limit=50". Paging is added even when limit is 0.
         */
        public static <T extends IMASObject> String constructRestUrl(Class<T> any, String startDate, int start, int limit) {
            String result = UrlBuilder.constructRestUrl(any, startDate, null);
            if (startDate != null)
                result += "&start=" + start + "&limit=" + limit;
            else result += "?start=" + start + "&limit=" + limit;
            return result;
        }

        public static <T extends IMASObject> String constructRestUrl(Class<T> any, String startDate, int start, int limit, String ext, List<String> query) {
            return constructRestUrl(any, startDate, start, limit, ext, query, false);
        }

        /**
         * Unlike the four-argument version, paging is left out when there is no startDate and
         * limit is 0 or less, while with a startDate it is always appended.
         */
        public static <T extends IMASObject> String constructRestUrl(Class<T> any, String startDate, int start, int limit, String ext, List<String> query, boolean report) {
            StringBuilder result = new StringBuilder(report ? constructReportUrl(any, startDate, ext) : constructRestUrl(any, startDate, ext));
            if (startDate != null)
                result.append("&start=").append(start).append("&limit=").append(limit);
            else if (limit > 0) {
                result.append("?start=").append(start).append("&limit=").append(limit);
            }
            // Query entries are appended verbatim, joined with '&', so each must already be
            // key=value text with any needed encoding. The first separator is '&' or '?' depending
            // on whether the URL already holds a query.
            if (query != null) {
                if (result.toString().contains("?"))
                    result.append("&");
                else
                    result.append("?");
                for (int i = 0; i < query.size(); i++) {
                    if (i > 0) result.append("&");
                    result.append(query.get(i));
                }
            }
            return result.toString();
        }
        //aangemaakte registraties
        public static <T extends IMASObject> String constructRegistrationUrl(T object, UUID taskid) {
            // A registration without an id yields the collection URL under the task; with an id,
            // the id is appended. The URL always uses the MAS system, whatever the object's own
            // sync system is, and taskid must not be null.
            String collection = getSyncPath(object.getClass());
            if (object.getId() == null) {
                return constructBaseRestUrl("MAS") + "/task/" + taskid.toString() + "/registrations/" + collection;
            } else return constructBaseRestUrl("MAS") + "/task/" + taskid.toString() + "/registrations/" + collection + "/" + object.getId().toString();
        }

        /**
         * Addresses one object under a task, always on the MAS system, with taskId and objid
         * inserted as given.
         */
        public static <T extends IMASObject> String constructTaskSingleObjectUrl(Class<T> any, String taskId, String objid) {
            String collection = getSyncPath(any);
            return constructBaseRestUrl("MAS") + "/task/" + taskId + "/" + collection + "/" + objid;
        }
        //Voor een mobiel opgehaald object
        public static <T extends IMASObject> String constructSingleObjectUrl(Class<T> any, String guid) {
            // Uses the class's own sync system; a null guid addresses the whole collection.
            String collection = getSyncPath(any);
            return constructBaseRestUrl(UrlBuilder.getSystem(any).system) + "/" + collection + (guid != null ? "/" + guid : "");
        }

        /**
         * Mutable holder for the system name returned by a class's static getSyncSystem; only its
         * system string is read here.
         */
        public static class collectionSystem {
            public String system;

            public collectionSystem(String system) {
                this.system = system;
            }
        }

        /**
         * Addresses all registrations of one task on the MAS system.
         */
        public static String constructBulkUrl(UUID taskID) {
            return constructBaseRestUrl("MAS") + "/task/" + taskID.toString() + "/registrations";
        }
        //PUT methode voor een object
        public static <T extends IMASObject> String constructPutUrl(T object, UUID root) {
            // With a root, the object is nested under that task, giving base + "/" + task sync
            // path + "/" + root + "/" + object sync path + "/" + id. Settings objects end in the
            // fixed "NemoAndroid" segment instead of an id; every other object must have a
            // non-null id.
            String url = constructBaseRestUrl(getSystem(object.getClass()).system);
            //Oproot meesturen
            if (root != null)
                url += "/" + getSyncPath(Task.class) + "/" + root;
            if (object instanceof Settings) {
                return url + "/" + getSyncPath(object.getClass()) + "/" + "NemoAndroid";
            } else
                return url + "/" + getSyncPath(object.getClass()) + "/" + object.getId().toString();
        }
    }

    public static class streams {
        /**
         * Writes the string in the platform default charset (UTF-8 on Android) and closes the
         * stream, so the caller cannot write to it afterwards.
         */
        public static void writeStream(OutputStream stream, String json) throws IOException {
            stream.write(json.getBytes());
            stream.flush();
            stream.close();
        }

        /**
         * Lines are appended without separators, so line breaks are lost: JSON is unaffected, but
         * lines of plain text run together. A null stream gives "". The stream is closed only on
         * success; an IOException from reading propagates.
         */
        public static String readStream(InputStream inputStream) throws IOException {
            if (inputStream != null) {
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1000);
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                return sb.toString();
            } else {
                return "";
            }
        }
        /**
         * Copies between two URIs through the resolver and returns the number of bytes copied. Any
         * failure is logged and reported and gives 0, because fileSize is set only once
         * copyStreams has finished.
         */
        public static int copyFile(ContentResolver resolver, Uri src, Uri dst) {
            InputStream in = null;
            OutputStream out = null;
            int fileSize = 0;
            try {
                in = new BufferedInputStream(resolver.openInputStream(src));
                out = new BufferedOutputStream(resolver.openOutputStream(dst));
                // Transfer bytes from in to out
                fileSize =  copyStreams(in, out);
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "Copying file failed", e);
                NewRelic.recordHandledException(e);
            } finally {
                try {
                    // in is closed before out, and closing out flushes the BufferedOutputStream's
                    // last bytes to dst.
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (Exception e) {
                    LogInstrumentation.e(TAG, "Copying file failed", e);
                    NewRelic.recordHandledException(e);
                }
            }
            return fileSize;
        }

        private static int copyStreams(InputStream input, OutputStream out) throws IOException {
            int fileSize = 0, bytesRead;
            // A buffer of 10 × 1024 × 1024 = 10,485,760 bytes is allocated on each call, so each
            // read moves up to that much at once. The count is an int, so it holds sizes only up
            // to Integer.MAX_VALUE bytes.
            byte[] buffer = new byte[10 * 1024 * 1024];
            while ((bytesRead = input.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                fileSize += bytesRead;
            }
            return fileSize;
        }

        /**
         * Returns null for input that fails to decode, after logging the exception.
         */
        public static InputStream getInputStreamFromBase64(String base64String) {
            InputStream inputStream = null;
            byte[] imageAsBytes = null;
            try {
                imageAsBytes = Base64.decode(base64String, Base64.DEFAULT);
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "Get input stream from bas64 string failed", e);
            }
            if (imageAsBytes != null)
                inputStream = new ByteArrayInputStream(imageAsBytes);
            return inputStream;
        }


        public static String getMimeType(ContentResolver resolver, Uri uri) {
            // content: URIs ask the ContentResolver for the provider's type. Other URIs fall back
            // to the extension in the URI text, matched in lower case, so "IMG.JPG" and "img.jpg"
            // give the same type. With no recognizable extension the result is null.
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT))
                return resolver.getType(uri);
            else {
                String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                MimeTypeMap map = MimeTypeMap.getSingleton();
                return map.getMimeTypeFromExtension(ext.toLowerCase());
            }
        }

        public static String getFileExtension(ContentResolver resolver, Uri uri) {
            String scheme = uri.getScheme();
            // For content: URIs the extension comes from the provider's MIME type, so it is null
            // when that type is unknown.
            if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT))
                return MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            else {
                // Other URIs are rebuilt from their path alone, which drops any query and fragment
                // before the extension is read. A URI without a path gives null.
                String path = uri.getPath();
                if (path != null) {
                    File file = new File(path);
                    Uri fileUri = Uri.fromFile(file);
                    return MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                } else
                    return null;
            }
        }
    }

    /**
     * The anonymous TypeToken subclasses capture the full List<...> type Gson needs for generic
     * lists. Any class other than these two yields null.
     */
    public static <T extends Marlin.IMarlinObject> Type getTypeForListMarlin(Class<T> any) {
        if (any.equals(MarlinAvailability.class)) {
            return new TypeToken<List<MarlinAvailability>>() {
            }.getType();
        }
        if (any.equals(MarlinTask.class)) {
            return new TypeToken<List<MarlinTask>>() {
            }.getType();
        }
        return null;
    }

    public static class Views {

        /**
         * Converts using the display density; for example, 5 dp at a density of 2.0 gives 10 px.
         * Callers truncate the result to int for margins.
         */
        public static float getDpPixels(Context context, float dp) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        }

        /**
         * Works like getDpPixels, but the result is also scaled by the user's font size setting.
         */
        public static float getSpPixels(Context context, float sp) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
        }

        /**
         * The table is sized as a LinearLayout child, full width with 5 dp above and below, so
         * parent should be a LinearLayout. A null or empty label adds no title row.
         */
        public static TableLayout addTable(Context context, ViewGroup parent, String label) {
            TableLayout table = new TableLayout(context);
            LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int dp5 = (int) Utils.Views.getDpPixels(context, 5);
            lp.setMargins(0, dp5, 0, dp5);
            table.setLayoutParams(lp);
            table.setOrientation(LinearLayout.VERTICAL);
            table.setStretchAllColumns(false);
            if (label != null && !label.isEmpty()) {
                TextView title = new TextView(context);
                title.setText(label);
                TypedValue typedValue = new TypedValue();
                // The title style comes from the theme attribute textLabel. The two-argument
                // setTextAppearance is used before API 23, where the one-argument form does not
                // exist.
                context.getTheme().resolveAttribute(R.attr.textLabel, typedValue, true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    title.setTextAppearance(context, typedValue.resourceId);
                } else {
                    title.setTextAppearance(typedValue.resourceId);
                }
                table.addView(title);
            }
            parent.addView(table);
            return table;
        }

        public static TableLayout addTable(Context context, ViewGroup parent, int resId) {
            return addTable(context, parent, Translation.Translate(context, resId));
        }

        /**
         * An id of 0 means no label; any other id is translated.
         */
        public static LabeledTextView addLabeledValue(Context context, ViewGroup parent, int id, Object... args) {
            return addLabeledValue(context, parent, id == 0 ? "" : Translation.Translate(context, id), args);
        }

        /**
         * Returns null and adds nothing when context or args is null, args is empty, or every arg
         * is null or prints as empty. Otherwise the loop stops at the first usable arg and shows
         * all args joined by newlines, with nulls and empty strings left out; for example, ("A",
         * null, "B") shows "A\nB".
         */
        public static LabeledTextView addLabeledValue(Context context, ViewGroup parent, String label, Object... args) {
            if (context != null && args != null && !(args.length == 0)) {
                for (Object arg : args) {
                    if (arg != null && !arg.toString().isEmpty()) {
                        LabeledTextView layout = new LabeledTextView(context, label, join("\n", args));
                        // The label takes 35% of the width, right-aligned, next to the
                        // left-aligned content at 65%, with 10 dp between them. The content text
                        // can be selected.
                        layout.setLabelAlign(LabeledTextView.align_right);
                        layout.setContentAlign(LabeledTextView.align_left);
                        layout.setLabelWeight(0.35f);
                        layout.setContentWeight(0.65f);
                        layout.setSpacing((int) getDpPixels(context, 10));
                        layout.setContentSelectable(true);
                        parent.addView(layout);
                        return layout;
                    }
                }
            }
            return null;
        }

        /**
         * Builds the same row as addLabeledValue, with an extra 10 dp top margin to start a new
         * block. The cast needs the params the parent assigned on addView to be
         * LinearLayout.LayoutParams, as they are with a LinearLayout or TableLayout parent.
         */
        public static LabeledTextView addBlock(Context context, ViewGroup parent, int id, Object... args) {
            LabeledTextView layout = addLabeledValue(context, parent, id, args);
            if (layout != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMargins(0, (int) getDpPixels(context, 10), 0, 0);
                layout.setLayoutParams(params);
            }
            return layout;
        }
        public static LabeledTextView addBlock(Context context, ViewGroup parent, String label, Object... args) {
            LabeledTextView layout = addLabeledValue(context, parent, label, args);
            // Unlike the int overload, this sets the margin only when label is not null.
            if (label != null && layout != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                params.setMargins(0, (int) getDpPixels(context, 10), 0, 0);
                layout.setLayoutParams(params);
           }
            return layout;
        }

        public static DiscloseTextView addDiscloseValue(Context context, ViewGroup parent, String key, int id, Object... args) {
            return addDiscloseValue(context, parent, key, id == 0 ? "" : Translation.Translate(context, id), args);
        }

        /**
         * Returns null when there are no args, or when every arg is null or equal to "". Unlike
         * addLabeledValue this uses equals, so an object that only prints as empty still counts.
         * key becomes the view's tag, which addFreecontentDisclosures relies on so that one shared
         * click listener can tell the disclosures apart.
         */
        public static DiscloseTextView addDiscloseValue(Context context, ViewGroup parent, String key, String label, Object... args) {
            if (args == null || args.length == 0)
                return null;
            for (Object arg : args) {
                if (arg != null && !arg.equals("")) {
                    //Linearlayout
                    DiscloseTextView discloser = new DiscloseTextView(context, label, join("\n", args), ContextCompat.getColor(context, R.color.blue_disclose_pca));
                    discloser.setTag(key);
                    discloser.setOrientation(LinearLayout.VERTICAL);
                    discloser.setLabelAlign(DiscloseTextView.align_left);
                    discloser.setContentAlign(DiscloseTextView.align_left);
                    discloser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    //plaats discloser in layout
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) discloser.getLayoutParams();
                    // The params set just above are read back to add 5 dp on every side before the
                    // view is attached.
                    int dp5 = (int) getDpPixels(context, 5);
                    params.setMargins(dp5, dp5, dp5, dp5);
                    discloser.setLayoutParams(params);
                    parent.addView(discloser);
                    return discloser;
                }
            }
            return null;
        }
        //Disclose waiting field
        public static DiscloseView addDiscloseWaiting(Context context, ViewGroup parent, String label) {
            //Linearlayout
            DiscloseView discloser = new DiscloseView(context, label, "", ContextCompat.getColor(context, R.color.blue_disclose_pca));
            // The view is always added, with empty content and no tag, unlike addDiscloseValue.
            discloser.setOrientation(LinearLayout.VERTICAL);
            discloser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            //plaats discloser in layout
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) discloser.getLayoutParams();
            int dp5 = (int) getDpPixels(context, 5);
            params.setMargins(dp5, dp5, dp5, dp5);
            discloser.setLayoutParams(params);
            parent.addView(discloser);
            return discloser;
        }

        public static TextView addTitle(Context context, ViewGroup parent, String value) {
            // addText has already attached the view. Replacing its params afterwards gives full
            // width and 10 dp above and below, and the text is made bold.
            TextView textView = addText(context, parent, value);
            textView.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) getDpPixels(context, 10), 0, (int) getDpPixels(context, 10));
            textView.setLayoutParams(params);
            return textView;
        }

        public static TextView addBoldText(Context context, ViewGroup parent, String value) {
            TextView textView = addText(context, parent, value);
            textView.setTypeface(null, Typeface.BOLD);
            return textView;
        }

        public static TextView addText(Context context, ViewGroup parent, String value) {
            TextView textView = new TextView(context);
            TypedValue typedValue = new TypedValue();
            // Body text style comes from the theme attribute textBody, with the same API 23 split
            // as addTable.
            context.getTheme().resolveAttribute(R.attr.textBody, typedValue, true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                textView.setTextAppearance(context, typedValue.resourceId);
            } else {
                textView.setTextAppearance(typedValue.resourceId);
            }
            textView.setText(value);
            parent.addView(textView);
            return textView;
        }

        public static EditNumber addLabeledEditNumber(Context context, ViewGroup parent, int id, BigDecimal value) {
            EditNumber editNumber = new EditNumber(context, id == 0 ? "" : Translation.Translate(context, id), value);
            // Unlike the other builders, this applies the style resource R.style.textBody directly
            // instead of resolving a theme attribute, and always through the two-argument form.
            editNumber.setTextAppearance(context, R.style.textBody);
            editNumber.setLabelAlign(EditNumber.align_right);
            editNumber.setLabelWeight(0.35f);
            editNumber.setContentWeight(0.65f);
            editNumber.setSpacing((int) getDpPixels(context, 10));
            //Plaats editnumber in parent
            int dp5 = (int) getDpPixels(context, 5);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, dp5, 0, 0);
            editNumber.setLayoutParams(layoutParams);
            parent.addView(editNumber);
            return editNumber;
        }

        public static EditLabeledText addLabeledEditText(Context context, ViewGroup parent, int id, String value) {
            return addLabeledEditText(context, parent, id, "", value);
        }

        public static EditLabeledText addLabeledEditText(Context context, ViewGroup parent, String label, String value) {
            return addLabeledEditText(context, parent, 0, label, value);
        }

        private static EditLabeledText addLabeledEditText(Context context, ViewGroup parent, int id, String label, String value) {
            // A non-zero id wins: it is translated and label is ignored. With id 0, label is used
            // as given. Both public overloads end here, one passing an empty label and the other
            // id 0.
            EditLabeledText labeledEditText = new EditLabeledText(context, id == 0 ? label : Translation.Translate(context, id), value);
            labeledEditText.setLabelAlign(EditLabeledText.align_right);
            labeledEditText.setLabelWeight(0.35f);
            labeledEditText.setContentWeight(0.65f);
            labeledEditText.setSpacing((int) getDpPixels(context, 10));
            //Plaats edittext in parent
            int dp5 = (int) getDpPixels(context, 5);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, dp5, 0, 0);
            labeledEditText.setLayoutParams(layoutParams);
            parent.addView(labeledEditText);
            return labeledEditText;
        }

        public static LabeledMultiSpinner addLabeledMultiSpinner(Context context, ViewGroup parent, String title, String resource, List<String> items) {
            // title is used as given, without translation. The layout matches the other labeled
            // fields: a 35/65 split, a 10 dp gap and a 5 dp top margin.
            LabeledMultiSpinner spinner = new LabeledMultiSpinner(context, title, resource, items);
            spinner.setLabelAlign(LabeledMultiSpinner.align_right);
            spinner.setLabelWeight(0.35f);
            spinner.setContentWeight(0.65f);
            spinner.setSpacing((int) getDpPixels(context, 10));
            //Plaats spinner in parent
            int dp5 = (int) getDpPixels(context, 5);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, dp5, 0, 0);
            spinner.setLayoutParams(layoutParams);
            parent.addView(spinner);
            return spinner;
        }

        /**
         * Renders every key of jsonObject. Nested objects become disclosures in parent through
         * addDiscloseFreeContent, and non-empty arrays become disclosures in parent showing their
         * element count. Empty arrays are skipped, and any other value becomes a labeled block in
         * freecontainer. Keys named "#whitespace" (any case) are ignored, and a JSONException for
         * one key is logged before the loop moves on to the next.
         */
        public static void addFreecontentDisclosures(Context context, JSONObject jsonObject, ViewGroup parent, View.OnClickListener listener, ViewGroup freecontainer) {
            if (jsonObject != null) {
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        if (key.equalsIgnoreCase("#whitespace")) continue;
                        Object value = jsonObject.get(key);
                        if (value instanceof JSONObject) {
                            addDiscloseFreeContent(context, (JSONObject) value, key, null, parent, listener);
                            continue;
                        } else if (value instanceof JSONArray) {
                            if (((JSONArray) value).length() > 0) {
                                // For example, an array of 3 elements gives a disclosure whose
                                // content is "3", tagged with the key and labeled with the key's
                                // translation. counts is never empty, so addDiscloseValue returns
                                // a view here.
                                String[] counts = new String[]{Integer.toString(((JSONArray) value).length())};
                                DiscloseTextView disclosetextview = addDiscloseValue(context, parent, key, Translation.Translate(key), counts);
                                disclosetextview.setOnClickListener(listener);
                            }
                            continue;
                        }
                        addFreeContent(context, jsonObject, key, freecontainer);
                    } catch (JSONException e) {
                        LogInstrumentation.w(TAG, "Add free content failed", e);
                    }
                }
            }
        }

        /**
         * The value goes through getValue, so XML UTC date strings show as date-time; the label is
         * the translated key.
         */
        private static void addFreeContent(Context context, JSONObject jsonObject, String key, ViewGroup parent) {
            try {
                String[] label_value = new String[]{getValue(jsonObject.get(key))};
                addBlock(context, parent, Translation.Translate(key), label_value);
            } catch (JSONException e) {
                LogInstrumentation.w(TAG, "Add free content failed", e);
            }
        }

        @Nullable
        private static View addDiscloseFreeContent(Context context, JSONObject jsonObject, String key, String previous, ViewGroup parent, View.OnClickListener listener) {
            // Adds one disclosure for a nested object, tagged with the dotted path of keys leading
            // to it: previous null and key "site" give "site", and a child "address" gets
            // "site.address". The first key named "name" or "description" (any case) wins and
            // stops the scan. Before that, each nested object is handled by recursion and the last
            // view so made is kept. Returns the view made, or null.
            Iterator<String> iterator = jsonObject.keys();
            View newview = null;
            String lastkey = join(".", previous, key);
            try {
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (jsonObject.get(next) instanceof JSONObject) {
                        JSONObject nextobject = (JSONObject) jsonObject.get(next);
                        newview = addDiscloseFreeContent(context, nextobject, next, lastkey, parent, listener);
                    } else if (next.equalsIgnoreCase("name") || next.equalsIgnoreCase("description")) {
                        String value = getLabelValue(Translation.Translate(next), jsonObject.get(next));
                        newview = addDiscloseValue(context, parent, lastkey, Translation.Translate(key), value);
                        newview.setOnClickListener(listener);
                        break;
                    }
                }
                // Fallback when no view was made: only the first key is used, or the second when
                // the first is "#whitespace". A nested first value is handed to recursion, and its
                // result is returned directly.
                if (newview == null) {
                    iterator = jsonObject.keys();
                    if (iterator.hasNext()) {
                        String next = iterator.next();
                        if (jsonObject.get(next) instanceof JSONObject) {
                            lastkey = join(".", previous, key);
                            return addDiscloseFreeContent(context, (JSONObject) jsonObject.get(next), next, lastkey, parent, listener);
                        } else if (!next.equalsIgnoreCase("#whitespace")) {
                            String labeled = getLabelValue(Translation.Translate(next), jsonObject.get(next));
                            newview = addDiscloseValue(context, parent, lastkey, Translation.Translate(key), labeled);
                            newview.setOnClickListener(listener);
                        }
                        else if (iterator.hasNext()) {
                            next = iterator.next();
                            if (!next.equalsIgnoreCase("#whitespace")) {
                                String labeled = getLabelValue(Translation.Translate(next), jsonObject.get(next));
                                newview = addDiscloseValue(context, parent, lastkey, Translation.Translate(key), labeled);
                                newview.setOnClickListener(listener);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                LogInstrumentation.w(TAG, "Add disclose free content failed", e);
            }
            return newview;
        }

        /**
         * A String that parses as an XML UTC date is reformatted as date-time with year. Any
         * other value is returned as its text.
         */
        private static String getValue(Object value) {
            // The cast fails for values that are not Strings; the exception is swallowed, so such
            // values fall through to toString.
            Date date = null;
            try {
                date = Constants.DATE_XML_UTC().parse((String) value);
            } catch (Exception ignored) {}
            if (date != null) {
                SimpleDateFormat sdf =  Constants.DATE_FORMAT_DATETIME_YEAR();
                return sdf.format(date);
            }

            return value.toString();
        }

        /**
         * Builds "label: value" text. A JSONObject is replaced by the result for its first key
         * that is not "#whitespace", checking at most two keys, so the outer label is dropped; for
         * example, label "Site" with {"city":"X"} gives the translation of "city" + ": X". An
         * array gives its length, as in "Parts: 3". An empty object or a null value leaves label
         * unchanged.
         */
        private static String getLabelValue(String label, Object value) throws JSONException {
            if (value != null) {
                if (value instanceof JSONObject) {
                    Iterator<String> iterator = ((JSONObject)value).keys();
                    if (iterator.hasNext()) {
                        String next = iterator.next();
                        if (!next.equalsIgnoreCase("#whitespace")) {
                            value = ((JSONObject) value).get(next);
                            label = getLabelValue(Translation.Translate(next), value);
                        } else {
                            if (iterator.hasNext()) {
                                next = iterator.next();
                                if (!next.equalsIgnoreCase("#whitespace")) {
                                    value = ((JSONObject) value).get(next);
                                    label = getLabelValue(Translation.Translate(next), value);
                                }
                            }
                        }
                    }
                }
                else if (value instanceof JSONArray) {
                    label = label + ": " + ((JSONArray) value).length();
                }
                else
                    label = label + ": " + getValue(value);
            }
            return label;
        }
    }

    public static void longLog(String tag, String str) {
        //Logs in parts of at most 4000 characters
        if (str.length() > 4000) {
            LogInstrumentation.i(tag, str.substring(0, 4000));
            longLog(tag, str.substring(4000));
        } else
            LogInstrumentation.i(tag, str);
    }

    /**
     * Reads the file as text, adding '\n' after every line, the last one included. A missing file
     * gives "". A read error is logged, and the lines read so far are returned. file must not be
     * null.
     */
    public static String loadTextFile(File file) {
        StringBuilder result = new StringBuilder();
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    result.append(line);
                    result.append('\n');
                }
                br.close();
            } catch (Exception e) {
                LogInstrumentation.w(TAG, "Loading text file failed", e);
            }
        }
        return result.toString();
    }

    /**
     * Leaves out nulls and values equal to "", and adds everything else through toString; for
     * example, join(".", null, "a", "", "b") gives "a.b". When nothing is left, the result is "".
     */
    public static String join(CharSequence delimiter, Object... objects) {
        List<Object> strings = new ArrayList<>();
        for (final Object s : objects)
            if (s != null && !s.equals("")) strings.add(s);
        return TextUtils.join(delimiter, strings);
    }

    public static class Image {
        /**
         * quality runs from 0 to 100 and is ignored by lossless PNG. NO_WRAP gives a single line
         * without newlines, and a null image gives "".
         */
        public static String encodeTobase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
            if (image != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                image.compress(compressFormat, quality, baos);
                byte[] b = baos.toByteArray();
                return Base64.encodeToString(b, Base64.NO_WRAP);
            }
            return "";
        }

        //Bestandsnaam van een Uri bepalen
        @Nullable
        public static String getFilePathByUri(@Nullable Uri uri) {
            // Gives a path only for file: URIs. content: URIs give null and a null uri gives
            // "unknown"; any other scheme, or none, gives "unknown_" plus the last path segment.
            String path;
            if (uri == null)
                return "unknown";
            if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
                path = null;
            else if (uri.getScheme() != null && uri.getScheme().equals("file"))
                path = uri.getPath();
            else
                path = "unknown_" + uri.getLastPathSegment();
            return path;
        }

        //Loads the image, scaled to fit within size x size when size > 0
        private static Bitmap getBitmap(Context context, Uri uri, int size) {
            // centerInside with override scales the image to fit a size × size box, keeping the
            // aspect ratio; with size 0 or less, submit() requests the original size. RGB_565
            // stores 2 bytes per pixel instead of 4. Both caches are skipped, so each call decodes
            // the source anew.
            Bitmap bitmap = null;
            RequestOptions options = new RequestOptions().centerInside();
            if (size > 0) {
                options = options.override(size, size).format(DecodeFormat.PREFER_RGB_565).skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
            } else {
                options = options.format(DecodeFormat.PREFER_RGB_565).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            try {
                // submit().get() blocks the calling thread until decoding ends, so this must run
                // off the main thread. Any failure gives null.
                bitmap = GlideApp.with(context).asBitmap().load(uri).apply(options).submit().get();
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "Get bitmap failed", e);
                NewRelic.recordHandledException(e);
            }
            return bitmap;
        }

        private static ExifInterface getExifInformation(Context context, Uri uri) {
            ExifInterface exif = null;
            try {
                // EXIF is read from its own stream of the source. A null stream or any failure
                // gives null, and an opened stream is always closed.
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    try {
                        exif = new ExifInterface(inputStream);
                    } finally {
                        inputStream.close();
                    }
                }
            } catch (Exception e) {
                LogInstrumentation.e(TAG, "Getting exif info failed", e);
                NewRelic.recordHandledException(e);
            }
            return exif;
        }

        private static void writeNewExif(Context context, Uri uri, ExifInterface existingExif) {
            // Only these tags are carried over. Each one present in the source is copied, and
            // absent ones are left as they are in the destination rather than cleared.
            String[] names = new String[]{ExifInterface.TAG_APERTURE_VALUE,ExifInterface.TAG_DATETIME,ExifInterface.TAG_EXPOSURE_TIME,ExifInterface.TAG_FLASH,
                    ExifInterface.TAG_FOCAL_LENGTH,ExifInterface.TAG_GPS_ALTITUDE,ExifInterface.TAG_GPS_ALTITUDE_REF,ExifInterface.TAG_GPS_DATESTAMP,
                    ExifInterface.TAG_GPS_LATITUDE,ExifInterface.TAG_GPS_LATITUDE_REF,ExifInterface.TAG_GPS_LONGITUDE,ExifInterface.TAG_GPS_LONGITUDE_REF,
                    ExifInterface.TAG_GPS_PROCESSING_METHOD,ExifInterface.TAG_GPS_TIMESTAMP,"ISO",ExifInterface.TAG_MAKE,
                    ExifInterface.TAG_MODEL,ExifInterface.TAG_WHITE_BALANCE};
            if (existingExif != null) {
                try {
                    // The destination is opened read-write because saveAttributes rewrites the
                    // file in place; a null descriptor means nothing is written.
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
                    if (pfd != null) {
                        try {
                            FileDescriptor fd = pfd.getFileDescriptor();
                            ExifInterface newExif = new ExifInterface(fd);
                            for (String tag : names) {
                                String value = existingExif.getAttribute(tag);
                                if (value != null)
                                    newExif.setAttribute(tag, value);
                            }
                            // The copied tags are written through the open descriptor, and finally
                            // closes it even when saving throws.
                            newExif.saveAttributes();
                        } finally {
                            pfd.close();
                        }
                    }
                } catch (Exception e) {
                    LogInstrumentation.e(TAG, "Writing exif info failed", e);
                    NewRelic.recordHandledException(e);
                }
            }
        }

        /**
         * Order matters. EXIF is read from the source first, then the bitmap is decoded (scaled
         * when maxSize > 0), watermarked, written as JPEG at quality 75 and recycled. Only after
         * that is EXIF written into the destination, because compress replaces the whole file.
         * Returns destination, or null when decoding or writing fails. A non-mutable bitmap is
         * copied without a watermark.
         */
        public static Uri copyImage(Context context, Uri source, Uri destination, int maxSize, @Nullable String watermark) {
            ExifInterface existingExif = getExifInformation(context, source);
            Bitmap bitmap = getBitmap(context, source, maxSize);
            if (bitmap != null) {
                try {
                    // A Canvas can draw only on a mutable bitmap, which is why this check is
                    // needed.
                    if (bitmap.isMutable() && watermark != null && !watermark.isEmpty()) {
                        Canvas canvas = new Canvas(bitmap);
                        TextPaint canvasPaint = new TextPaint();
                        canvasPaint.setAntiAlias(true);
                        canvasPaint.setColor(Color.WHITE);
                        canvasPaint.setTextAlign(Paint.Align.LEFT);
                        canvasPaint.setStyle(Paint.Style.FILL);
                        //Textsize is about 5% of the height
                        float fontSize = Math.round(bitmap.getHeight()/20f);
                        // The font is rounded to whole pixels; for example, a height of 1000 px
                        // gives a 50 px font, with a shadow radius and downward offset of about
                        // 3.3 px.
                        canvasPaint.setTextSize(fontSize);
                        canvasPaint.setShadowLayer(fontSize/15f,0,fontSize/15f, Color.BLACK);
                        int width =  (int) canvasPaint.measureText(watermark);
                        //Text ends at 95% of the width
                        int xStartingPos = Math.max(Math.round(bitmap.getWidth()-width-(bitmap.getWidth()/20f)), 0);
                        // The baseline sits 1.2 font heights above the bottom: 1000 − 60 = 940.
                        // Horizontally, width 800 with text 300 px wide gives 800 − 300 − 40 =
                        // 460. Text wider than the space starts at 0 and runs off the right edge.
                        canvas.drawText(watermark, xStartingPos, Math.round(bitmap.getHeight()-fontSize*1.2f), canvasPaint);
                    }
                    OutputStream dstStream = context.getContentResolver().openOutputStream(destination);
                    if (dstStream != null) {
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, dstStream);
                            dstStream.flush();
                        } finally {
                            dstStream.close();
                        }
                    }
                    // Recycling frees the pixels at once, because the bitmap was decoded only for
                    // this copy and memory caching was skipped; it must not be used after this
                    // line.
                    bitmap.recycle();
                    if (existingExif != null)
                        writeNewExif(context, destination, existingExif);
                    return destination;
                } catch (Exception e) {
                    LogInstrumentation.e(TAG, "Copying image failed", e);
                    NewRelic.recordHandledException(e);
                }
            }
            return null;
        }

        /**
         * Goes through getInputStreamFromBase64, which yields null for text that fails to decode.
         */
        public static Bitmap decodeBase64(String input) {
            return BitmapFactoryInstrumentation.decodeStream(streams.getInputStreamFromBase64(input));
        }

        @Deprecated
        public static Bitmap loadThumbnail(String filePath, int kind) {
            return ThumbnailUtils.createVideoThumbnail(filePath,kind);
        }

        /**
         * Failures to read the video are logged and give null; signal can cancel the work while it
         * runs.
         */
        public static Bitmap loadThumbnail(String filePath, Size size, CancellationSignal signal) {
            try {
                return ThumbnailUtils.createVideoThumbnail(new File(filePath), size, signal);
            } catch (IOException ignored) {
                LogInstrumentation.e(TAG, "Error loading thumbnail", ignored);
                NewRelic.recordHandledException(ignored);
            }
            return null;
        }
    }
    /**
     * Rounds to the nearest multiple of minutesRounded within the hour, with halves rounding up,
     * and clears seconds and milliseconds. With 15: 37 min gives diff 7 and half 8, so it rounds
     * down to 30; 38 min gives diff 8, so it adds 7 to reach 45. A minutesRounded of 0 throws
     * ArithmeticException.
     */
    public static Date getRoundedDate(Date date, int minutesRounded) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        final int diff = c.get(Calendar.MINUTE) % minutesRounded;
        final int half = (int) Math.ceil(minutesRounded / 2.0);
        final boolean roundDown = diff < half;
        // Calendar.add carries into the hour and the day, so 58 min rounded to 15 becomes minute
        // 00 of the next hour.
        c.add(Calendar.MINUTE, roundDown ? -diff : minutesRounded - diff);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static class DateUtils {
        /**
         * A null on either side gives false. Days are compared by each calendar's own fields, so
         * two calendars in different time zones can disagree for the same instant.
         */
        public static boolean isSameDay(Calendar cal1, Calendar cal2) {
            return cal1 != null && cal2 != null && cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * True only when leftDay falls on an earlier calendar day, comparing era, then year, then
         * day of year. The same day, or a null argument, gives false.
         */
        public static boolean isBeforeDay(Calendar leftDay, Calendar rightDay) {
            if (leftDay == null || rightDay == null) {
                return false;
            }
            // Era is compared first so that BC and AD years, which both count up from 1, are not
            // mixed.
            if (leftDay.get(Calendar.ERA) != rightDay.get(Calendar.ERA))
                return leftDay.get(Calendar.ERA) < rightDay.get(Calendar.ERA);
            if (leftDay.get(Calendar.YEAR) != rightDay.get(Calendar.YEAR))
                return leftDay.get(Calendar.YEAR) < rightDay.get(Calendar.YEAR);
            return leftDay.get(Calendar.DAY_OF_YEAR) < rightDay.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * dayOfWeek takes Calendar constants from SUNDAY (1) to SATURDAY (7); any other value falls back
         * to Sunday.
         */
        public static String dayToName(Context context, int dayOfWeek) {
            int dayNameResId;
            switch (dayOfWeek) {
                case Calendar.SUNDAY: dayNameResId = R.string.sunday; break;
                case Calendar.MONDAY: dayNameResId = R.string.monday; break;
                case Calendar.TUESDAY: dayNameResId = R.string.tuesday; break;
                case Calendar.WEDNESDAY: dayNameResId = R.string.wednesday; break;
                case Calendar.THURSDAY: dayNameResId = R.string.thursday; break;
                case Calendar.FRIDAY: dayNameResId = R.string.friday; break;
                case Calendar.SATURDAY: dayNameResId = R.string.saturday; break;
                default: dayNameResId = R.string.sunday; break;
            }
            return Translation.Translate(context, dayNameResId);
        }
    }
    /**
     * Both branches count ISO-8601 weeks of the current year in the device's time zone. For
     * example, a leap year starting on Wednesday ends on Thursday and gives 53, while a common
     * year starting on Friday gives 52.
     */
    public static int getMaxWeeksOfCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);

        // Year and LocalDate from java.time exist from API 26, so older devices take the Calendar
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Year currentYear = Year.of(year);

            // get the first day of the year
            final LocalDate startDate = currentYear.atDay(1);
            final DayOfWeek startWeekDay = startDate.getDayOfWeek();

            // get the last day of the year
            final LocalDate endDate = currentYear.atDay(currentYear.length());
            final DayOfWeek endWeekDay = endDate.getDayOfWeek();

            // if either the start day or end day is Thursday then there are 53 weeks
            if (startWeekDay == DayOfWeek.THURSDAY || endWeekDay == DayOfWeek.THURSDAY) {
                return 53;
            } else {
                return 52;
            }
        } else {
            // ISO weeks, as above; Dec 31 itself often lies in week 1 of the next year.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // Monday starts the week, and a first week needs 4 of its days in the new year.
            // getActualMaximum then reports 52 or 53 for the calendar's current year.
            calendar.setMinimalDaysInFirstWeek(4);
            return calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
        }
    }

    /**
     * Moves the current date and time to the given week and weekday. WEEK_OF_YEAR is read by the
     * default locale's week rules, which may differ from the ISO counting in
     * getMaxWeeksOfCurrentYear. A negative yearNo, hour or minute leaves that field unchanged, and
     * seconds and milliseconds stay those of now. day_of_week takes Calendar constants such as
     * Calendar.MONDAY.
     */
    public static Date getDateFromWeekNumber(int weekNo, int day_of_week, int hour, int minute, int yearNo, @Nullable Date oldDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
        //Get current date
        Calendar calendar = Calendar.getInstance();
        LogInstrumentation.i("tmv","getDateFromWeekNumber, weekNo: "+
                weekNo+", day_of_week: "+
                day_of_week);
        // The getTime calls inside these log lines make Calendar compute all fields after each
        // set, so each later set starts from a resolved date. Without them, Calendar would resolve
        // the set fields together, which can yield a different date.
        LogInstrumentation.i("tmv","getDateFromWeekNumber, now: "+sdf.format(calendar.getTime()));
        LogInstrumentation.i("tmv","getDateFromWeekNumber, oldDate: "+(oldDate!=null?sdf.format(oldDate):"no oldDate!"));

        // Set the week number
        calendar.set(Calendar.WEEK_OF_YEAR, weekNo);
        LogInstrumentation.i("tmv","getDateFromWeekNumber, after setting WEEK_OF_YEAR: "+sdf.format(calendar.getTime()));

        //Set year of the old date
        if (oldDate != null) {
            Calendar oldTime = Calendar.getInstance();
            oldTime.setTime(oldDate);
            // The year of oldDate is applied after the week is set; yearNo below overrides it when
            // given.
            calendar.set(Calendar.YEAR, oldTime.get(Calendar.YEAR));
            LogInstrumentation.i("tmv","getDateFromWeekNumber, after setting time(only year): "+sdf.format(calendar.getTime()));
        }

        //Set day_of_week
        calendar.set(Calendar.DAY_OF_WEEK, day_of_week);
        LogInstrumentation.i("tmv","getDateFromWeekNumber, after setting DAY_OF_WEEK: "+sdf.format(calendar.getTime()));

        if (yearNo > -1) {
            // Set the year
            calendar.set(Calendar.YEAR, yearNo);
            LogInstrumentation.i("tmv", "getDateFromWeekNumber, after setting YEAR: " + sdf.format(calendar.getTime()));
        }
        if (hour > -1) {
            //Set hour
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            LogInstrumentation.i("tmv","getDateFromWeekNumber, after setting HOUR_OF_DAY: "+sdf.format(calendar.getTime()));
        }
        if (minute > -1) {
            //Set minute
            calendar.set(Calendar.MINUTE, minute);
            LogInstrumentation.i("tmv","getDateFromWeekNumber, after setting MINUTE: "+sdf.format(calendar.getTime()));
        }
        return calendar.getTime();
    }
}
