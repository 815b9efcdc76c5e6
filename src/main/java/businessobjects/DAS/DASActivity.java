/*
 * Maps a history activity between a SQLite row in table historyactivity and a Java object, and
 * names its DAS sync path and Gson list type. getInstance reads a row through NemoDbAdapter;
 * getQuery and bindStatement write one back. Both directions share encodings: a null timestamp is
 * stored as 0 and read back as null, and a missing indirect hour code or location is stored as
 * empty strings and read back as null. Column names in getInstance must match those in getQuery.
 */
package businessobjects.DAS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.MAS.CodeType;
import businessobjects.MAS.Location;
import businessobjects.MDS.Activitycode;
import businessobjects.Registration.MASRegistration;
import businessobjects.Utils;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DASActivity extends MASRegistration implements Serializable {
	private static final long serialVersionUID = -6671534896321636523L;

	public Activitycode code;
	public Date starttimestamp;
	public Date stoptimestamp;

	public String taskid;
	public String workorderid;
	public CodeType indirecthourcode;

	public Location location;

	/**
	 * Always builds an Activitycode, even when its columns are empty; _id must hold a parseable
	 * UUID or fromString throws.
	 */
	public static DASActivity getInstance(Cursor cursor){
		DASActivity activity = new DASActivity();
		activity._id = UUID.fromString(NemoDbAdapter.getFieldString(cursor, "_id"));

		activity.code = new Activitycode();
		activity.code.description = NemoDbAdapter.getFieldString(cursor, "codedescription");
		activity.code.internalcode = NemoDbAdapter.getFieldString(cursor, "codeinternalcode");
		activity.code.externalcode = NemoDbAdapter.getFieldString(cursor, "codeexternalcode");
		activity.code.isbillable = NemoDbAdapter.getFieldBool(cursor, "codeisbillable");
		activity.code.iswork = NemoDbAdapter.getFieldBool(cursor, "codeiswork");

		// A failure while reading dates is printed and swallowed, leaving any timestamp not yet
		// read null.
		try {
			activity.starttimestamp = NemoDbAdapter.getFieldDate(cursor, "starttimestamp");
			// 0 is what bindStatement writes for a null timestamp, so it maps back to null here.
			if (activity.starttimestamp != null && activity.starttimestamp.getTime() == 0) {
				activity.starttimestamp = null;
			}
			activity.stoptimestamp = NemoDbAdapter.getFieldDate(cursor, "stoptimestamp");
			if (activity.stoptimestamp != null && activity.stoptimestamp.getTime() == 0) {
				activity.stoptimestamp = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		activity.taskid = NemoDbAdapter.getFieldString(cursor, "taskid");
		activity.workorderid = NemoDbAdapter.getFieldString(cursor, "workorderid");

		String indirecthourexternalcode = NemoDbAdapter.getFieldString(cursor, "indirecthourexternalcode");
		String indirecthourdescription = NemoDbAdapter.getFieldString(cursor, "indirecthourdescription");
		// A description alone is not enough; the code is restored only when its external code is
		// non-empty, matching the empty strings written for a null code.
		if (indirecthourexternalcode != null && !indirecthourexternalcode.isEmpty()) {
			CodeType codeType = new CodeType();
			codeType.description = indirecthourdescription;
			codeType.externalcode = indirecthourexternalcode;
			activity.setIndirecthourcode(codeType);
		}

		String location = NemoDbAdapter.getFieldString(cursor, "location");
		if (location != null && !location.isEmpty()) {
			activity.location = new Location(NemoDbAdapter.getFieldString(cursor, "location"));
		}

		return activity;
	}

	public void setIndirecthourcode(CodeType indirecthourcode) {
		this.indirecthourcode = indirecthourcode;
	}

	/**
	 * INSERT OR REPLACE: a conflicting row is overwritten rather than raising an error.
	 */
	@Override
	public String getQuery() {
		String query = "Insert";
		query+=" or Replace into ";
		query+=getTable();
		query+=" (_id, codedescription, codeinternalcode, codeexternalcode, codeisbillable, codeiswork, starttimestamp, stoptimestamp, taskid, workorderid, indirecthourexternalcode, indirecthourdescription, location)"
				+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		return query;
	}

	/**
	 * Binds by position in getQuery's column order, indices 1 to 13; reordering either side breaks
	 * the mapping. _id and code must be non-null, and booleans are stored as 1 or 0.
	 */
	@Override
	public SQLiteStatement bindStatement(SQLiteStatement statement) {
		statement.bindString(1, _id.toString());
		statement.bindString(2, code.description);
		statement.bindString(3, code.internalcode);
		statement.bindString(4, code.externalcode);
		statement.bindLong(5, code.isbillable ? 1 : 0);
		statement.bindLong(6, code.iswork ? 1 : 0);
		statement.bindLong(7, starttimestamp == null ? 0 : starttimestamp.getTime());
		statement.bindLong(8, stoptimestamp == null ? 0 : stoptimestamp.getTime());
		statement.bindString(9, taskid == null ? "" : taskid);
		statement.bindString(10, workorderid == null ? "" : workorderid);
		statement.bindString(11, indirecthourcode == null ? "" : indirecthourcode.externalcode);
		statement.bindString(12, indirecthourcode == null ? "" : indirecthourcode.description);
		statement.bindString(13, location == null ? "" : location.toString());
		return statement;
	}

	public static String getTable() {
		return "historyactivity";
	}

	public static String getSyncPath() {
		return "activity";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<DASActivity>>() {}.getType();
	}

	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("DAS");
	}
}
