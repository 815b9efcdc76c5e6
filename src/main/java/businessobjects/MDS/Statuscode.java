/*
 * Maps one status code between the local SQLite codes table and its Gson JSON form, and turns its
 * internalcode into a theme color. A write calls getQuery and then bindStatement: getQuery picks a
 * delete or an insert-or-replace text from the deleted flag, and bindStatement fills the
 * placeholders of that same text, so both calls must see the same isDeleted value. A read rebuilds
 * the whole object from the json column alone. getCode looks a status up by internalcode among the
 * codes MAS returns.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.TypedValue;

import businessobjects.Exclude;
import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;
import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

//get codes that are used to define what a status is: where does it belong to? example: 'Available'
public class Statuscode extends MDSSimpleCodeType implements Serializable {
	private static final long serialVersionUID = 4399225632088134349L;
	/**
	 * These values are the internalcode strings that getColor switches on.
	 */
	@Exclude
	public static final String NEW = "New";
	@Exclude
	public static final String TRAVEL = "Travel";
	@Exclude
	public static final String STARTED = "Started";
	@Exclude
	public static final String FINISHED = "Finished";
	@Exclude
	public static final String UNFINISHED = "Unfinished";
	@Exclude
	public static final String INTERRUPTED = "Interrupted";
	@Exclude
	public static final String AVAILABLE = "Available";

	public Statuscode() {
		super();
	}

	public Statuscode(String internalcode) {
		super();
		this.internalcode = internalcode;
	}

	/**
	 * Only the json column is read; the plain columns written by bindStatement play no part in
	 * rebuilding the object.
	 */
	public static Statuscode getInstance(Cursor cursor) {
		return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cursor, "json"), Statuscode.class);
	}

	@Override
	public String getQuery() {
		if (isDeleted()) return "Delete FROM " + getTable() + " WHERE _id = ? ";
		else return "Insert or Replace into " + getTable() + " (_id, externalcode, internalcode, description, json, collection) values(?,?,?,?,?,?)";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		// A delete binds only placeholder 1, the single one in the delete text from getQuery.
		statement.bindString(1, _id.toString());
		if (!isDeleted()) {
			// Nulls become empty strings because SQLiteStatement.bindString rejects null.
			statement.bindString(2, this.externalcode != null ? this.externalcode : "");
			statement.bindString(3, this.internalcode != null ? this.internalcode : "");
			statement.bindString(4, this.description != null ? this.description : "");
			statement.bindString(5, Utils.getGson(true).toJson(this));
			// The collection column holds "statuscode", so these rows can be told apart from other
			// code classes whose getTable also returns "codes".
			statement.bindString(6, getSyncPath());
		}
		return statement;
	}

	/**
	 * code must not be null, since equals is called on it. The match is case-sensitive, the first
	 * match wins, and the result is null when nothing matches.
	 */
	public static Statuscode getCode(String code) {
		for (Statuscode c : MAS.getCodes(Statuscode.class, null, null)) {
			if (code.equals(c.internalcode)) return c;
		}
		return null;
	}

	public static String getSyncPath() {
		return "statuscode";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<Statuscode>>() {
		}.getType();
	}

	/**
	 * The result is tv.data after resolving a theme attribute with resolveRefs false, and the
	 * boolean returned by resolveAttribute is ignored. For example, TRAVEL and STARTED share the
	 * started color.
	 */
	public int getColor(Context context) {
		TypedValue tv = new TypedValue();
		if (internalcode != null) {
			switch (internalcode) {
				case NEW:
					context.getTheme().resolveAttribute(R.attr.status_new_color, tv, false);
					break;
				case TRAVEL:
				case STARTED:
					context.getTheme().resolveAttribute(R.attr.status_started_color, tv, false);
					break;
				case FINISHED:
					context.getTheme().resolveAttribute(R.attr.status_finished_color, tv, false);
					break;
				case UNFINISHED:
					context.getTheme().resolveAttribute(R.attr.status_unfinished_color, tv, false);
					break;
				case INTERRUPTED:
					context.getTheme().resolveAttribute(R.attr.status_interrupted_color, tv, false);
					break;
				case AVAILABLE:
				// Any internalcode not listed above falls through to the available color, as does
				// a null code below.
				default:
					context.getTheme().resolveAttribute(R.attr.status_available_color, tv, false);
					break;
			}
		} else {
			context.getTheme().resolveAttribute(R.attr.status_available_color, tv, false);
		}
		return tv.data;
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

	public static String getTable() {
		return "codes";
	}
}
