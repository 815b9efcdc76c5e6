/*
 * Describes a weekly repetition: a week interval, a last start date and one flag per weekday, with
 * day numbers following Joda-Time's DateTimeConstants where Monday is 1 and Sunday is 7. getDay
 * and setDay map those numbers to the flags, getFirstStartDayNumber and getFirstEndDayNumber scan
 * the flags from a given day to find runs of selected days, and compareTo orders repetitions by
 * their earliest selected day. getDayOfWeek and logDays turn the flags into translated names or a
 * debug string.
 */
package businessobjects.MDS;

import org.joda.time.DateTimeConstants;

import java.io.Serializable;
import java.util.Date;

public class Repetition implements Serializable, Comparable<Repetition> {

	private static final long serialVersionUID = -5509091078842203821L;
	
	public Date laststart;
	/**
	 * Defaults to every week; a new object has no days selected.
	 */
	public Integer weekinterval=1;
	public Boolean monday = false;
	public Boolean tuesday = false;
	public Boolean wednesday = false;
	public Boolean thursday = false;
	public Boolean friday = false;
	public Boolean saturday = false;
	public Boolean sunday = false;

	@Override
	public int compareTo(Repetition another) {
		// Orders by earliest selected day, so tuesday-only (2) sorts before friday-only (5), a
		// repetition with no day (0) sorts first, and ones sharing a first day compare equal
		// whatever their other days.
		return Integer.compare(getFirstStartDayNumber(DateTimeConstants.MONDAY), another.getFirstStartDayNumber(DateTimeConstants.MONDAY));
	}
	/**
	 * Returns the first selected day at or after fromDay, or 0 if none. For example, tuesday
	 * and friday set with fromDay 3 gives 5.
	 */
	int getFirstStartDayNumber(int fromDay){
		// Monday matches only when fromDay is exactly Monday, while the later days match any
		// fromDay at or below them.
		if(monday == true && fromDay == DateTimeConstants.MONDAY){
			return DateTimeConstants.MONDAY;
		}else if(tuesday == true && fromDay <=  DateTimeConstants.TUESDAY){
			return DateTimeConstants.TUESDAY;
		}else if(wednesday == true && fromDay <=  DateTimeConstants.WEDNESDAY){
			return DateTimeConstants.WEDNESDAY;
		}else if(thursday == true && fromDay <=  DateTimeConstants.THURSDAY){
			return DateTimeConstants.THURSDAY;
		}else if(friday == true && fromDay <=  DateTimeConstants.FRIDAY){
			return DateTimeConstants.FRIDAY;
		}else if(saturday == true && fromDay <=  DateTimeConstants.SATURDAY){
			return DateTimeConstants.SATURDAY;
		}else if(sunday == true && fromDay <=  DateTimeConstants.SUNDAY){
			return DateTimeConstants.SUNDAY;
		}
		// Reached when no selected day lies at or after fromDay, which compareTo then treats as
		// the lowest value.
		return 0;
	}
	// returns the day before the first unselected day from the given day on
	int getFirstEndDayNumber(int fromDay){
		// For example, monday to wednesday set with fromDay 1 gives 3. Returns 0 both when
		// Monday itself is unselected and when every day through Sunday is selected.
		if(monday == false && fromDay <=  DateTimeConstants.MONDAY){
			return DateTimeConstants.MONDAY-1;
		}else if(tuesday == false && fromDay <=  DateTimeConstants.TUESDAY){
			return DateTimeConstants.TUESDAY-1;
		}else if(wednesday == false && fromDay <=  DateTimeConstants.WEDNESDAY){
			return DateTimeConstants.WEDNESDAY-1;
		}else if(thursday == false && fromDay <=  DateTimeConstants.THURSDAY){
			return DateTimeConstants.THURSDAY-1;
		}else if(friday == false && fromDay <=  DateTimeConstants.FRIDAY){
			return DateTimeConstants.FRIDAY-1;
		}else if(saturday == false && fromDay <=  DateTimeConstants.SATURDAY){
			return DateTimeConstants.SATURDAY-1;
		}else if(sunday == false && fromDay <=  DateTimeConstants.SUNDAY){
			return DateTimeConstants.SUNDAY-1;
		}
		return 0;
	}
	/**
	 * Numbers outside 1 to 7 give an empty string.
	 */
	public String getDayOfWeek(int day){
		switch(day){
		case DateTimeConstants.MONDAY:
			return Translation.Translate("monday");
		case DateTimeConstants.TUESDAY:
			return Translation.Translate("tuesday");
		case DateTimeConstants.WEDNESDAY:
			return Translation.Translate("wednesday");
		case DateTimeConstants.THURSDAY:
			return Translation.Translate("thursday");
		case DateTimeConstants.FRIDAY:
			return Translation.Translate("friday");
		case DateTimeConstants.SATURDAY:
			return Translation.Translate("saturday");
		case DateTimeConstants.SUNDAY:
			return Translation.Translate("sunday");
		}
		return "";
	}
	/**
	 * Unboxes the Boolean field, so a field left null throws NullPointerException; numbers outside
	 * 1 to 7 give false.
	 */
	public boolean getDay(int day) {
		switch(day){
		case DateTimeConstants.MONDAY:
			return monday;
		case DateTimeConstants.TUESDAY:
			return tuesday;
		case DateTimeConstants.WEDNESDAY:
			return wednesday;
		case DateTimeConstants.THURSDAY:
			return thursday;
		case DateTimeConstants.FRIDAY:
			return friday;
		case DateTimeConstants.SATURDAY:
			return saturday;
		case DateTimeConstants.SUNDAY:
			return sunday;
		}
		return false;
	}
	/**
	 * Numbers outside 1 to 7 change nothing.
	 */
	public void setDay(int day, boolean value) {
		switch(day){
		case DateTimeConstants.MONDAY:
			monday = value;
			break;
		case DateTimeConstants.TUESDAY:
			tuesday = value;
			break;
		case DateTimeConstants.WEDNESDAY:
			wednesday = value;
			break;
		case DateTimeConstants.THURSDAY:
			thursday = value;
			break;
		case DateTimeConstants.FRIDAY:
			friday = value;
			break;
		case DateTimeConstants.SATURDAY:
			saturday = value;
			break;
		case DateTimeConstants.SUNDAY:
			sunday = value;
			break;
	}
		
	}
	/**
	 * Clears only the weekday flags; weekinterval and laststart keep their values.
	 */
	public void resetAllDays(){
		monday = false;
		tuesday = false;
		wednesday = false;
		thursday = false;
		friday = false;
		saturday = false;
		sunday = false;
	}
	/**
	 * Produces text such as mo:true,tu:false,we:false,th:false,fr:true,sa:false,su:false for
	 * logging.
	 */
	public String logDays()
	{	
		StringBuilder sb = new StringBuilder();
		sb.append("mo:");
		sb.append(monday);
		sb.append(",tu:");
		sb.append(tuesday);
		sb.append(",we:");
		sb.append(wednesday);
		sb.append(",th:");
		sb.append(thursday);
		sb.append(",fr:");
		sb.append(friday);
		sb.append(",sa:");
		sb.append(saturday);
		sb.append(",su:");
		sb.append(sunday);
		return sb.toString();
	}
}
