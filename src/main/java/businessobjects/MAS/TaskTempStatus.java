/*
 * Holds a task status choice (status code, reason, signature, email and performance indicator),
 * stored in the "tasktempstatus" table keyed by taskid. Each row keeps the whole object as JSON
 * beside taskid, the deferred-signature flag and the bundle code. getQuery and bindStatement must
 * be used with the same deleted flag, since the delete has one placeholder and the insert has
 * four. createStateRegistration turns these values into a StateRegistration timestamped with the
 * current time.
 */
package businessobjects.MAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.Registration.StateRegistration;
import businessobjects.Time;
import businessobjects.Utils;

import java.io.Serializable;
import java.util.UUID;

public class TaskTempStatus implements MAS.IMASObject, Serializable {
    private static final long serialVersionUID = 6769892986499018035L;
    public UUID taskid;
    public MDSSimpleCodeType code;
    public Reason reason;
    public Signature signature;
    public String email;
    public Integer performanceindicator;
    public Boolean deferredSignature = false;
    public String bundlecode;
    @Exclude
    private boolean _deleted;
    public static TaskTempStatus getInstance(Cursor cCur) {
        return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cCur, "json"), TaskTempStatus.class);
    }

    @Override
    public String getQuery() {
        if (isDeleted())
            return "Delete FROM " + getTable() + " WHERE taskid = ? ";
        else
            return "Insert or Replace into " + getTable() + " (taskid, deferredsignature, bundlecode, json) values(?,?,?,?)";
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement insertStmt) {
        if (isDeleted()) {
            insertStmt.bindString(1, taskid.toString());
        } else {
            insertStmt.bindString(1, taskid.toString());
            insertStmt.bindLong(2, deferredSignature ? 1 : 0);
            // A null bundle code is stored as an empty string, because Android's bindString
            // rejects null.
            insertStmt.bindString(3, bundlecode == null? "" : bundlecode);
            insertStmt.bindString(4, Utils.getGson(true).toJson(this));
        }

        return insertStmt;
    }

    public static String getTable() {
        return "tasktempstatus";
    }

    @Override
    public boolean isDeleted() {
        return _deleted;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
        _deleted = isDeleted;
    }

    /**
     * Returns null when no status code or internal code is set; the signature is copied by name
     * only, leaving image and content type behind.
     */
    public StateRegistration createStateRegistration() {
        StateRegistration registration = null;
        if (code != null && code.internalcode != null) {
            registration = new StateRegistration(code.internalcode, Time.now());
            registration.setReason(reason);
            registration.email = email;
            registration.performanceindicator = performanceindicator;
            if (signature != null && signature.name != null) {
                Signature sig = new Signature();
                sig.name = signature.name;
                registration.setSignature(sig);
            }
        }
        return registration;
    }

    /**
     * Has no UUID identity; rows are keyed by taskid instead.
     */
    @Override
    public UUID getId() {
        return null;
    }

    @Override
    public void setId(UUID id) {

    }

}
