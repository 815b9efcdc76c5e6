/*
 * Models a staff resource cached in the SQLite table "resource" and synced under the MDS system.
 * getQuery and bindStatement act as a pair: they either delete by _id or upsert the ids, the login
 * and the whole object as JSON, and getInstance rebuilds the resource from that JSON. compareTo
 * orders resources for display. getBreaks scans the weekly-repeating shifts for the one in force
 * on a date, using differenceIgnoreTime for whole-day gaps.
 */
package businessobjects.MDS;

import adapters.NemoDbAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import businessobjects.Exclude;
import businessobjects.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MDSResource extends MDSSimpleCodeType implements Comparable<Object>, Serializable {

	/**
	 * Class values are compared ignoring case in compareTo and isThirdParty, where a null class
	 * ranks like Employee.
	 */
	public static final String THIRDPARTY = "Thirdparty";
	public static final String EMPLOYEE = "Employee";
	public static final String ACTIVE = "A";
    public static final String INACTIVE = "I";
	private static final long serialVersionUID = -4584429604419333615L;

	public String loginname;
	public String externalresourceid;
	public String status;
    public String firstname;
    public String lastname;
    public String middlename;
	public Boolean isteamleader;
	public String region;
	public String resourceclass;
	@Exclude
	public boolean teammeber;
	public List<Shift> shifts;

	public MDSResource (String loginname) {
		this.loginname = loginname;
		this.status = ACTIVE;
	}

	@Override
	public SQLiteStatement bindStatement(SQLiteStatement stmt) {
		// A delete fills only the single placeholder of the DELETE from getQuery, so the statement
		// must come from getQuery with the same deleted state.
		if (isDeleted()) {
			stmt.bindString(1, _id.toString());
			return stmt;
		}
        stmt.bindString(1, _id.toString());
        // SQLiteStatement.bindString rejects null, so a missing id or login is stored as an empty
        // string.
        stmt.bindString(2, this.externalresourceid == null ? "" : this.externalresourceid);
        stmt.bindString(3, loginname == null ? "" : loginname);

		final Gson gson = Utils.getGson(true);
		final String resourceAsString;
		if(!(gson instanceof Gson)) {
			resourceAsString = gson.toJson(this);
		} else {
			resourceAsString = GsonInstrumentation.toJson(gson, this);
		}

        stmt.bindString(4, resourceAsString);

        return stmt;
    }

	@Override
	public String getQuery() {
		if (isDeleted()) {
			return "Delete FROM " + getTable() + " WHERE _id = ? ";
		}
		return  "Insert or Replace into " + getTable() + " (_id, externalresourceid, loginname, json) values(?,?,?,?)";
	}

	public static String getTable() {
		return "resource";
	}

	public static String getSyncPath() {
		return "resource";
	}

	public static Type getTypeForList() {
		return new TypeToken<List<MDSResource>>(){}.getType();
	}

	public static MDSResource getInstance(Cursor cursor) {
		final Gson gson = Utils.getGson(true);
		// Only the json column is read; the id and login columns are not consulted.
		final String json = NemoDbAdapter.getFieldString(cursor, "json");

		if(!(gson instanceof Gson)) {
			return gson.fromJson(json, MDSResource.class);
		} else {
			return GsonInstrumentation.fromJson(gson, json, MDSResource.class);
		}
	}
	
	public static Utils.UrlBuilder.collectionSystem getSyncSystem() {
		return new Utils.UrlBuilder.collectionSystem("MDS");
	}

    public String getName() {
        // The login is used only when all three name parts are null; otherwise the parts are
        // joined with spaces.
        if (firstname == null && middlename == null && lastname == null) {
            return loginname;
        } else {
            return Utils.join(" ", firstname, middlename, lastname);
        }
    }
	
	@Override
	public String toString() {
		return getName();
	}

	@Override
    public int compareTo(Object another) {
	    MDSResource anotherResource = (MDSResource)another;
        // The signed-in user's own resource sorts first, before any other rule is checked.
        if (Utils.username.equalsIgnoreCase(loginname)) {
            return -1;
        }
        if (Utils.username.equalsIgnoreCase(anotherResource.loginname)) {
            return 1;
        }

        // Команда сотрудника всегда выше, чем другие ресурсы.
        if (this.teammeber && !anotherResource.teammeber) {
            return -1;
        }
        if (!this.teammeber && anotherResource.teammeber) {
            return 1;
        }

        // Ресурсы класса Thirdparty всегда ниже
        if (resourceclass != null && resourceclass.equalsIgnoreCase(THIRDPARTY)
            && (anotherResource.resourceclass == null || anotherResource.resourceclass.equalsIgnoreCase(EMPLOYEE))) {
            // This applies only to Thirdparty against Employee or no class; other class pairs fall
            // through to the name comparison.
            return 1;
        }
        if ((resourceclass == null || resourceclass.equalsIgnoreCase(EMPLOYEE))
                && (anotherResource.resourceclass != null && anotherResource.resourceclass.equalsIgnoreCase(THIRDPARTY))) {
            return -1;
        }

        return toString().compareToIgnoreCase(anotherResource.toString());
    }

    /**
     * Возвращает перерывы сотрудника по расписанию, действующему в указанную дату.
     */
    public List<Break> getBreaks (Date date) {
		// Returns the breaks of the first shift in list order that matches the date. The result is
		// null when shifts is null, when nothing matches, or when the matching shift has no
		// breaks.
		if (shifts != null) {
			// поиск расписания, которое действует в указанную дату
			for (Shift shift : shifts) {
				Shift validShift = null;
				int weekDiff;

				if (shift.repetition == null) {
					// Неповторяющиеся расписания не учитываются
					continue;
				} else {
					// Если повторяющееся, то есть ли день, дата когда оно создано через 7-ь или его кратное число дней
					weekDiff = (new BigDecimal(differenceIgnoreTime(date, shift.start))).divide(new BigDecimal(7), RoundingMode.FLOOR).intValue();

					// Если дата окончания есть, то должна попадать в указанный диапазон
					int lastDayDiff = -1;
					// lastDayDiff stays -1 when there is no last start, so an open-ended shift
					// passes the end check.
					if (shift.repetition.laststart != null) {
						lastDayDiff = differenceIgnoreTime(date, shift.repetition.laststart);
					}

					// Rejects dates before the start (a negative gap floors to -1 or less),
					// outside every weekinterval-th week, or after laststart. Example: start on
					// the 1st and date on the 15th give 14 days and weekDiff 2, which passes for
					// weekinterval 2 but not 3.
					if (shift.repetition == null || weekDiff < 0 || (weekDiff % shift.repetition.weekinterval) != 0 || lastDayDiff > 0) {
						continue;
					}

					// А теперь проверим день недели
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);

					// The day is taken in the default time zone and must have its flag set in the
					// repetition.
					int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

					if (
							(dayOfWeek == Calendar.MONDAY    && shift.repetition.monday)    ||
							(dayOfWeek == Calendar.TUESDAY   && shift.repetition.tuesday)   ||
							(dayOfWeek == Calendar.WEDNESDAY && shift.repetition.wednesday) ||
							(dayOfWeek == Calendar.THURSDAY  && shift.repetition.thursday)  ||
							(dayOfWeek == Calendar.FRIDAY    && shift.repetition.friday)    ||
							(dayOfWeek == Calendar.SATURDAY  && shift.repetition.saturday)  ||
							(dayOfWeek == Calendar.SUNDAY    && shift.repetition.sunday)
							) {
						validShift = shift;
					}
				}
				if (validShift != null) {
					return validShift.breaks;
				}
			}
		}
		return null;
	}

	/**
	 * Возвращает разницу в днях между двумя датами, отбрасывая время
	 */
	int differenceIgnoreTime(Date date1, Date date2) {
		// Returns date1 minus date2 in whole days: both dates are cut to midnight and the gap is
		// floor-divided by 86,400,000 ms. Example: the 10th at 15:00 minus the 8th at 23:00 gives
		// 2.
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTime(date1);
		// Обнуляем время
		cal1.set(Calendar.HOUR_OF_DAY, 0);
		cal1.set(Calendar.MINUTE, 0);
		cal1.set(Calendar.SECOND, 0);
		cal1.set(Calendar.MILLISECOND, 0);

		cal2.setTime(date2);
		// Обнуляем время
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);

		Date dayStart = cal1.getTime();
		Date dayEnd = cal2.getTime();

		long diff = dayStart.getTime() - dayEnd.getTime();

		return (new BigDecimal(diff)).divide(new BigDecimal(1000 * 60 * 60 * 24), RoundingMode.FLOOR).intValue();
	}
	
	public boolean isThirdParty() {
		return resourceclass!=null && resourceclass.equalsIgnoreCase(THIRDPARTY);
	}
}
