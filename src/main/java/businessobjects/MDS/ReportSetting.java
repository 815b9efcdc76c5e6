/*
 * A report definition synced from the MDS collection at path "reportsetting", which turns into a
 * server URL, a file name and a row of the "report" table. buildReportUrl picks a path layout from
 * reporttype, adds the host and appends the caller's parameters. getQuery chooses delete or
 * insert-or-replace from isDeleted(), bindStatement fills the same placeholders, and getInstance
 * rebuilds the object from the stored JSON.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.net.Uri;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportSetting extends MDSSimpleCodeType implements Serializable{
    private static final long serialVersionUID = 2957924976983491295L;

    public String label;
    public String collection;
    public String tooltip;
    public String reporttype;
    public String reportname;
    public Reportoutput output;
    public List<ReportParameter> parameters;

    /**
     * Returns null if reporttype is null or not DAS, MDS or MARLIN (ignoring case), or if a
     * DAS/MDS report lacks collection or reportname. The output flag is put into the caller's own
     * map, so params changes.
     */
    public String buildReportUrl(String combinedPdfOutput, HashMap<String, String> params) {
        StringBuilder queryParamBuilder = new StringBuilder();
        String path = null;

        if (this.reporttype != null && (this.reporttype.equalsIgnoreCase("DAS") || this.reporttype.equalsIgnoreCase("MDS"))) {
            if (this.collection != null && this.reportname != null) {
                // reporttype keeps its original case here: type "mds", collection "c" and name "r"
                // give "/mds/reportservice/<license>/c/report/r".
                path = "/" + this.reporttype + "/reportservice/" + Utils.license + "/" + this.collection + "/report/" + this.reportname;
                // The output type is passed as a flag parameter
                if (combinedPdfOutput != null)
                    params.put(combinedPdfOutput, "1");
            }
        } else if (this.reporttype != null && this.reporttype.equalsIgnoreCase("MARLIN")) {
            path = "/marlinreport/marlin.report/" + Utils.license + "/" + this.collection + "/report/" + this.reportname;
            // Unlike DAS/MDS, MARLIN sends the output type as the value of a fixed "outputtype"
            // key.
            if (combinedPdfOutput != null)
                params.put("outputtype", combinedPdfOutput);
        }

        if (path != null)
            path = "https://" + Utils.server + path;

        if (path != null && params != null && !params.isEmpty()) {
            // Append the parameters as query string
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The first entry opens with '?' and later ones join with '&'. Keys and values are
                // percent-encoded, so {"a": "x y"} gives "?a=x%20y". The order follows HashMap
                // iteration, not insertion.
                queryParamBuilder.append(queryParamBuilder.length() > 0 ? '&' : '?')
                        .append(Uri.encode(param.getKey()))
                        .append('=')
                        .append(Uri.encode(param.getValue()));
            }
            path += queryParamBuilder.toString();
        }
        return path;
    }

    /**
     * A null extension becomes "pdf". A null or empty output filename falls back to reportname, so
     * filename "" with reportname "Sales" gives "Sales.pdf".
     */
    public String getFileName(String extension) {
        if (extension == null)
            extension = "pdf";
        if (output != null && output.filename != null && !output.filename.isEmpty())
            return output.filename + '.' + extension;
        else
            return reportname + '.' + extension;
    }

    public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
        return new Utils.UrlBuilder.collectionSystem("MDS");
    }

    public static String getSyncPath() {
        return "reportsetting";
    }

    public static Type getTypeForList() {
        return new TypeToken<List<ReportSetting>>() {}.getType();
    }

    public static ReportSetting getInstance(Cursor cursor) {
        Gson gson = Utils.getGson(true);
        String json = NemoDbAdapter.getFieldString(cursor, "json");
        return gson.fromJson(json, ReportSetting.class);
    }

    /**
     * Call with the same isDeleted() state as bindStatement: the delete form has one placeholder
     * and the insert form has three.
     */
    public String getQuery() {
        if (isDeleted())
        {
            return "Delete FROM " + ReportSetting.getTable() + " WHERE _id = ? ";
        }
        else
        {
            return "Insert or Replace into " + getTable() + " (_id, json, name)"
                        + " values(?,?,?)";
        }
    }

    public SQLiteStatement bindStatement(SQLiteStatement stmt)
    {
        if (isDeleted())
        {
            stmt.bindString(1, _id.toString());
        }
        else
        {
            stmt.bindString(1, _id.toString());
            Gson gson = Utils.getGson(true);
            String json = gson.toJson(this);
            stmt.bindString(2, json);
            // A null reportname is stored as "" because bindString rejects null.
            stmt.bindString(3, reportname == null ? "": reportname);

        }
        return stmt;
    }

    public static String getTable()
    {
        return "report";
    }

    @Override
    public String toString() {
        return reportname;
    }
}
