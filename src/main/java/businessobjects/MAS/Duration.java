/*
 * Signed span of time, kept as a sign plus day, hour, minute and second counts. setTime splits a
 * millisecond count into those parts and getTime joins them back. add works through a
 * getTime/setTime round trip, so every addition re-normalizes the fields. parse accepts
 * "[-][d.]hh:mm[:ss]" text, "/Date(millis)/" text and "P...T..." durations, and the static text
 * helpers format a Duration for display.
 */
package businessobjects.MAS;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Duration implements Serializable
    {
    private static final long serialVersionUID = 7895695140135779689L;
    private static final String TAG = Duration.class.getSimpleName();
    
    /*These constants are equal to 
     * java.util.Calendar.HOUR
     * java.util.Calendar.MINUTE
     * java.util.Calendar.SECOND
     * java.util.Calendar.DATE
     * 
     */
    public static final int HOUR = 10;
    public static final int MINUTE = 12;
    public static final int SECOND = 13;
    public static final int DAY_OF_MONTH = 5;
    /**
     * Either 1 or -1 when set by setTime or parse; the five-argument constructor stores whatever
     * it is given.
     */
    private int sign = 1;
    public int days = 0;
    public int hours;
    public int minutes;
    public int seconds = 0;

    public Duration()
        {
        
        }
    
    public Duration(long time)
        {
        this.setTime(time);
        }
    
    public Duration(Date date)
        {
        this.setTime(date.getTime());
        }
    
    /**
     * A begin later than end gives a negative duration.
     */
    public Duration(Date begin, Date end)
        {
        this.setTime(end.getTime() - begin.getTime());
        }
    
    public Duration(int sign, int days, int hours, int minutes, int seconds)
        {
        this.sign = sign;
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        }
    
    /**
     * The long pattern is tried first, because the short one would also match the start of
     * "hh:mm:ss" text and drop the seconds. find() is used, so the pattern may appear anywhere in
     * the string. Example: "1.02:30:15" gives 1 day, 2 hours and 30 minutes from parseNoSec, and
     * then 15 seconds are added.
     */
    public static Duration parse(String duration)
        {
        Pattern timeFormatLong = Pattern.compile("(-)?(?:([0-9]*)\\.)?([0-9]{2}):([0-9]{2}):([0-9]{2})");
        Pattern timeFormatShort = Pattern.compile("(-)?(?:([0-9]*)\\.)?([0-9]{2}):([0-9]{2})");
        Matcher timeMatcherLong = timeFormatLong.matcher(duration);
        Matcher timeMatcherShort = timeFormatShort.matcher(duration);
        if (timeMatcherLong.find())
            {
            Duration ret = parseNoSec(timeMatcherLong);          
            String seconds = timeMatcherLong.group(5);
            ret.add(SECOND, seconds != null && seconds.isEmpty() == false ? Integer.parseInt(seconds) : 0);
            return ret;
            }
        else if (timeMatcherShort.find())
            {
            return parseNoSec(timeMatcherShort);
            }
        else if (Pattern.compile("^/Date\\((-?\\d+)\\)/").matcher(duration).find())
            {
            // Cuts off the leading "/Date(" and the trailing ")/"; for "/Date(90000)/" this leaves
            // "90000", which setTime turns into 1 minute 30 seconds.
            String time = duration.substring(6, duration.length() - 2);
            long millis = Long.parseLong(time);
            Duration d = new Duration();
            d.setTime(millis);
            return d;
            }
        else
            {
            Duration d = parseXmlDuration(duration);
            if (d != null)
                {
                return d;
                }
            }
        // Input that no format accepts is logged and yields a zero-length positive duration
        // instead of null or an exception.
        LogInstrumentation.e(TAG, "Parse error: " + duration);
        return new Duration(1, 0, 0, 0, 0);
        }
    
    /**
     * Reads groups 1 to 4, which both patterns share: an optional minus sign, an optional day
     * count before the dot, then two-digit hours and minutes. Seconds are left at 0 for the caller
     * to add.
     */
    private static Duration parseNoSec(Matcher m)
        {
        String lsign = m.group(1);
        int sign = 1;
        if (lsign != null)
            {
            if (lsign.equals("-")) sign = -1;
            }
        String sDay = m.group(2);
        int days = 0;
        if (sDay != null)
            {
            if (sDay.isEmpty() == false) days = Integer.parseInt(sDay);
            }
        String sHours = m.group(3);
        int hours = sHours != null && sHours.isEmpty() == false ? Integer.parseInt(sHours) : 0;
        String sMinutes = m.group(4);
        int minutes = sMinutes != null && sMinutes.isEmpty() == false ? Integer.parseInt(sMinutes) : 0;
        
        return new Duration(sign, days, hours, minutes, 0);
        }
    
    /**
     * Formats as [-]hh:mm and folds days into the hour count. When the seconds round to one minute
     * (30 or more), 60 - seconds is added to the passed object itself, so the argument is
     * modified. Example: 1 day, 2 hours, 5 minutes and 40 seconds becomes 1 day 2:06:00 and prints
     * "26:06".
     */
    public static String getDurationText(Duration duration)
        {
        if (duration == null) return null;
        String sign = "";
        if (duration.sign < 0) sign = "-";
        if (Math.round(((float)duration.seconds / 60)) == 1) duration.add(SECOND, 60-duration.seconds);
        if (duration.days > 0)
            {
            int hours = duration.days * 24 + duration.hours;
            return String.format(Locale.US, sign + "%02d:%02d", hours, duration.minutes);    
            }
        else
            return String.format(Locale.US, sign + "%02d:%02d", duration.hours, duration.minutes);
        }
    
    /**
     * Unlike getDurationText, this prints no sign and keeps the seconds unchanged.
     */
    public static String getDurationSecondsText(Duration duration)
        {
        if (duration == null) return null;
        
        int hours = duration.days * 24 + duration.hours;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, duration.minutes, duration.seconds);
        }

    /**
     * Inverse of setTime: the components are summed in milliseconds and multiplied by sign, so 1
     * day and 1 second gives 86401000.
     */
    public long getTime(){
         return (long)this.sign * 
                 (long)(seconds*1000L + 
                 minutes*60000 +
                 hours*3600000 + 
                 days*8.64E07);
    }
    
    /**
     * Counts whole minutes only; with normalized fields seconds is below 60 and adds nothing.
     * Example: 1 hour 30 minutes gives 90.
     */
    public int getDurationInMinutes() {
        return this.sign *
                (seconds / 60 +
                        minutes +
                        hours * 60 +
                        days * 24 * 60);
    }

    /**
     * Stores the sign, then splits the magnitude by repeated floor division into days, hours,
     * minutes and seconds, subtracting each part before the next. Example: 90061000 ms gives 1 day
     * (86400000), leaving 3661000 for 1 hour, then 61000 for 1 minute and 1000 for 1 second.
     * Milliseconds below a second are dropped.
     */
    public void setTime(long length){
        sign = length >= 0 ? 1 : -1;
        if (sign == -1) length = length * -1;
        BigDecimal totalMillis = new BigDecimal(length);
        BigDecimal conv = new BigDecimal(24*60*60*1000);
        BigDecimal div = totalMillis.divide(conv, RoundingMode.FLOOR);
        int tempdays = div.intValue();
        long r = length - tempdays * 24L * 60 * 60 * 1000;
        days = tempdays;
        
        BigDecimal h = new BigDecimal(r);
        conv = new BigDecimal(60*60*1000);
        div = h.divide(conv, RoundingMode.FLOOR);
        int temphours = div.intValue();
        r -= temphours * 60 * 60 * 1000;
        hours = temphours;
        
        BigDecimal m = new BigDecimal(r);
        conv = new BigDecimal(60*1000);
        div = m.divide(conv, RoundingMode.FLOOR);
        int tempminutes = div.intValue();
        r -= tempminutes * 60 * 1000;
        minutes = tempminutes;
        
        BigDecimal s = new BigDecimal(r);
        conv = new BigDecimal(1000);
        div = s.divide(conv, RoundingMode.FLOOR);
        seconds = div.intValue();
        
        }
    
    /**
     * Fields other than the four constants are ignored. Because the result goes through setTime,
     * overflow between units is carried, so adding 90 minutes to a zero duration gives 1 hour 30
     * minutes.
     */
    public void add(int field, int value){
        switch(field){
            case (SECOND):{
                setTime(getTime() + (long)value * 1000);
                break;
            }
            case (MINUTE):{
                setTime(getTime() + value * 60 * 1000);
                break;
            }
            case (HOUR):{
                setTime(getTime() + value * 60 * 60 * 1000);
                break;
            }
            case (DAY_OF_MONTH):{
                setTime(getTime() + (long)value * 24 * 60 * 60 * 1000);
                break;
            }
        }
        
    }

    /**
     * Produces "[-][d.]hh:mm:ss", the same shape that the long pattern in parse reads back.
     * Minutes of 60 or more can come from the five-argument constructor, for example through
     * parse, and are carried into hours: hours 1 and minutes 75 print as "02:15" followed by the
     * seconds.
     */
    @Override
    public String toString()
    {
        String time = "";

        time += this.sign < 0 ? "-" : "";
        time += this.days > 0 ? this.days+"." : "";
        if(this.minutes >= 60)
        {
            int minutes = this.minutes % 60;
            int hours = this.hours + this.minutes / 60;
            time += String.format(Locale.US, "%02d", hours) +
                    ":" +
                    String.format(Locale.US, "%02d", minutes) +
                    ":" +
                    String.format(Locale.US, "%02d", seconds);
        }
        else
        {
            time += String.format(Locale.US, "%02d",this.hours) +
                    ":" +
                    String.format(Locale.US, "%02d", this.minutes) +
                    ":" +
                    String.format(Locale.US, "%02d", this.seconds);
        }
        return time;
    }

    /**
     * Reads a string such as "P1DT2H30M". Text before "T" is scanned for Y, M and D markers and
     * the rest for H, M and S, so M means months in the date part and minutes in the time part.
     * Digits are collected in buffer until a marker consumes them. A leading "-" makes the result
     * negative. Any exception, such as substring failing on a string without "T", is logged and
     * turns into null so parse can fall back.
     */
    private static Duration parseXmlDuration(String durationString){
        try{
            int factor = ((String)durationString.subSequence(0, 1)).matches("-") ? -1 : 1; 
            int indexOfSplit = durationString.indexOf("T");
            String dateString = durationString.substring(0,indexOfSplit);
            String timeString = durationString.substring(indexOfSplit);
            String buffer = "";
            int years, months, days;
            years = months = days = 0;
            for (int i = 0; i < dateString.length(); i++)
            {
                String test = new String(new char[]{dateString.charAt(i)});
                if (test.matches("\\d")) buffer += test;
                else if (test.matches("[Yy]"))
                    {
                    years = Integer.parseInt(buffer);
                    buffer = "";
                    }
                else if (test.matches("[Mm]"))
                    {
                    months = Integer.parseInt(buffer);
                    buffer = "";
                    }
                else if (test.matches("[Dd]"))
                    {
                    days = Integer.parseInt(buffer);
                    buffer = "";
                    }
            }
            
            int hours, minutes, seconds;
            hours = minutes = seconds = 0;
            for (int i = 0; i < timeString.length(); i++)
            {
                String test = new String(new char[]{timeString.charAt(i)});
                if (test.matches("\\d")) buffer += test;
                else if (test.matches("[Hh]"))
                    {
                    hours = Integer.parseInt(buffer);
                    buffer = "";
                    }
                else if (test.matches("[Mm]"))
                    {
                    minutes = Integer.parseInt(buffer);
                    buffer = "";
                    }
                else if (test.matches("[Ss]"))
                    {
                    seconds = Integer.parseInt(buffer);
                    buffer = "";
                    }
            }
            return new Duration(factor, days, hours, minutes, seconds);
            }
        catch(Exception ex){
            LogInstrumentation.e(TAG, "Parse XML error: " + durationString);
            return null;
            }
        }
    }
