/*
 * Holds one language's message list for the application and looks messages up by key, ignoring
 * case. The whole list is kept as JSON in the translation table, keyed by _id with the language
 * alongside. The static Translate methods go through the instance from
 * NemoApplication.getTranslations(), so lookups reflect whatever Translation that call returns. A
 * missing key or a null message is logged and the key itself is returned.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import businessobjects.Exclude;
import businessobjects.MAS.MAS;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class Translation implements MAS.IMASObject, Serializable {
	private static final long serialVersionUID = -1219954400676472113L;
	private UUID _id;
	@Exclude
	public boolean _deleted;
	public ArrayList<TranslationItem> items;

	private static final String TAG = Translation.class.getSimpleName();
	public static final String application = "Nemo5Android";
	public String language;

	/**
	 * equals treats an item as equal to another item or to a String with the same key, ignoring
	 * case. getTranslation below does its own key comparison.
	 */
	private static class TranslationItem {
		String key;
		String message;

		@Override
		public boolean equals(Object item) {
			if (item instanceof TranslationItem) {
				return key.equalsIgnoreCase(((TranslationItem) item).key);
			} else if (item instanceof String) {
				return key.equalsIgnoreCase((String) item);
			}
			return false;
		}

		/**
		 * When message is null, the key is returned instead, so callers never get null from a
		 * present item.
		 */
		public String getTranslation() {
			String msg = message;
			if (msg == null) {
				Log.w(TAG, "Empty translation: " + key);
				msg = key;
			}
			return msg;
		}
	}

	@Override
	public UUID getId() {
		return _id;
	}

	@Override
	public void setId(UUID id) {
		_id = id;
	}

	@Override
	public boolean isDeleted() {
		return _deleted;
	}

	@Override
	public void setDeleted(boolean _deleted) {
		this._deleted = _deleted;
	}

	/**
	 * There is no delete branch: this returns the insert-or-replace text whatever the deleted flag
	 * is.
	 */
	@Override
	public String getQuery() {
		return "Insert or Replace into " + getTable() + " (_id, language, json) values(?,?,?)";
	}

	public static String getSyncPath() {
		return "translation";
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		statement.bindString(1, _id.toString());
		// Unlike the code classes, language is bound with no null guard, so it must be set before
		// this call.
		statement.bindString(2, language);
		statement.bindString(3, Utils.getGson(true).toJson(this));

		return statement;
	}

	public static Translation getInstance(Cursor cursor) {
		return Utils.getGson(true).fromJson(NemoDbAdapter.getFieldString(cursor, "json"), Translation.class);
	}

	/**
	 * A linear scan that returns the first item whose key matches, ignoring case. For example, a
	 * missing "Save" returns "Save" and logs a warning, and so does a null items list.
	 */
	public String getTranslation(String key) {
		if (items != null) {
			for (TranslationItem item : items) {
				if (item.key.equalsIgnoreCase(key)) {
					return item.getTranslation();
				}
			}
		}
		Log.w(TAG, "Missing translation: " + key);
		return key;
	}

	public String getTranslation(Context context, int id) {
		// With a null context, the lookup key becomes the empty string.
		return getTranslation(context != null ? context.getString(id) : "");
	}

	/**
	 * Uses the application-wide Translation, so every caller shares one language.
	 */
	public static String Translate(String str) {
		return NemoApplication.getTranslations().getTranslation(str);
	}

	public static String Translate(Context context, int id) {
		return NemoApplication.getTranslations().getTranslation(context, id);
	}

	public static String getTable() {
		return "translation";
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

}
