/*
 * A time-of-day input built on the numeric control's layout and plus/minus icons. It replaces the
 * numeric watcher with one that checks hour and minute ranges, parses the text with
 * SimpleDateFormat, moves the result onto the calendar day of mOriginalDate and reports it through
 * OnTimeUpdatedListener. The icons step mDate by mInterval minutes within mMinDate..mMaxDate, and
 * every change to mDate is written back as text, which the watcher parses again.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import businessobjects.MDS.Translation;
import businessobjects.Time;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditTime extends EditNumber {

    private SimpleDateFormat format;
    private Date mDate;
    /**
     * Supplies the calendar day for typed times; init(), setTime() and in-range typed times move
     * it, but adjust() does not.
     */
    private Date mOriginalDate;
    private String mDisplayFormat;
    private Date mMinDate;
    private Date mMaxDate;

    /**
     * Separate from the parent's updateListener field of the same name; only this one is called
     * for times.
     */
    private OnTimeUpdatedListener updateListener = (edit, value) -> {};

    public EditTime(Context context) {
        this(context, null);
    }

    public EditTime(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private final EditTime mSelf = this;

    public EditTime(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditTime, defStyle,0);

        try {
            mDisplayFormat = a.getString(R.styleable.EditTime_displayFormat);

            if (mDisplayFormat == null || "".equals(mDisplayFormat))
                mDisplayFormat = "HH:mm";

            format = new SimpleDateFormat(mDisplayFormat, Locale.US);

        } finally {
            a.recycle();
        }

        mMinDate = new Date(0); //default min Date 01/01/1970 00:00:00 (Epoch Time)
        mMaxDate = new Date(Long.MAX_VALUE); //default max Date

        // Read from the app settings and used as minutes by adjust(), replacing any interval
        // attribute.
        mInterval = NemoApplication.getSettings().getHourInterval();

        editField.setRawInputType(32);

        // Without this, the numeric watcher would also handle text like "08:30" as a number.
        editField.removeTextChangedListener(numberChange);

        TextWatcher timeChange =new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String time = s.toString();

                // Range check only for text containing a colon: hours 0..23 and minutes 0..59
                // written with two digits, so "8:05" passes while "8:5" and "24:00" fail.
                // Non-digits land in the catch, and a failure nulls time so parsing is skipped.
                if (time.contains(":")){

                    String [] timeValues= time.split(":");

                    try {
                        if (timeValues.length>0 && (Integer.parseInt(timeValues[0])>23 || Integer.parseInt(timeValues[0])<0)){
                            mDate = null;
                            time = null;
                            labelField.setError(Translation.Translate(getContext(),R.string.invalid_time));
                            editField.setError(Translation.Translate(getContext(),R.string.invalid_time));
                        }

                        if (timeValues.length>1&& (Integer.parseInt(timeValues[1]) > 59 ||  (Integer.parseInt(timeValues[1]) < 0 || timeValues[1].length() < 2))){
                            mDate = null;
                            time = null;
                            labelField.setError(Translation.Translate(getContext(),R.string.invalid_time));
                            editField.setError(Translation.Translate(getContext(),R.string.invalid_time));
                        }
                    }catch (NumberFormatException e){
                        mDate = null;
                        time = null;
                        labelField.setError(Translation.Translate(getContext(),R.string.invalid_time));
                        editField.setError(Translation.Translate(getContext(),R.string.invalid_time));
                    }
                }

                Date d = null;

                if (time!=null){
                    try {
                        // The parsed time sits on the epoch day. Copying year, month and day from
                        // mOriginalDate (or today when it is null) keeps the hour and minute, so
                        // "14:30" becomes 14:30 on mOriginalDate's day.
                        d = format.parse(time);

                        Calendar dayCalendar = Calendar.getInstance();
                        Calendar timeCalendar = Calendar.getInstance();

                        if (mOriginalDate!=null){
                            dayCalendar.setTime(mOriginalDate);
                        }

                        timeCalendar.setTime(d);

                        timeCalendar.set(dayCalendar.get(Calendar.YEAR),dayCalendar.get(Calendar.MONTH),dayCalendar.get(Calendar.DAY_OF_MONTH));

                        d.setTime(timeCalendar.getTimeInMillis());

                    } catch (ParseException e) {
                        mDate = null;
                        d = null;
                        labelField.setError(Translation.Translate(getContext(),R.string.invalid_time));
                        editField.setError(Translation.Translate(getContext(),R.string.invalid_time));
                    }
                }

                if (d!= null){
                    labelField.setError(null);
                    editField.setError(null);

                    // Both branches keep and report the date; only a date within the bounds also
                    // becomes the new mOriginalDate.
                    if ((mMaxDate != null) && (d.getTime()<= mMaxDate.getTime()) && (mMinDate != null) && d.getTime()>=mMinDate.getTime()) {
                        mDate = d;
                        mOriginalDate = mDate;
                        updateListener.OnTimeUpdated(mSelf, mDate);
                    } else {
                        mDate = d;
                        updateListener.OnTimeUpdated(mSelf, mDate);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        editField.addTextChangedListener(timeChange);

        // The watcher reparses this text, so mDate ends as the parsed time on mOriginalDate's day,
        // with anything finer than the format dropped.
        setText(format.format(mDate));
    }

    @Override
    protected void init(){
        // This runs from the parent constructor before this class reads its attributes, so the
        // format is still null here. The first text is written with "HH:mm", and the constructor
        // then rewrites it in the display format.
        if (mDisplayFormat==null|| mDisplayFormat.isEmpty())
            mDisplayFormat = "HH:mm";

        format = new SimpleDateFormat(mDisplayFormat, Locale.US);

        //if null use current date
        if (mDate ==null)
            mDate = Time.now();

        mOriginalDate = mDate;

        setText(format.format(mDate));

        setLabelText(mLabelText);
        setSeparatorText(mSeparatorText);
    }

    /**
     * setText alone already reaches the listener through the watcher when the text parses; the
     * flag adds a direct call with mDate as the watcher left it.
     */
    protected void update(boolean updateListeners){
        setText(format.format(mDate));

        if (updateListeners){
            updateListener.OnTimeUpdated(this, mDate);
        }
    }

    public interface OnTimeUpdatedListener {
        void OnTimeUpdated(EditTime edit, Date date);
    }

    public  void setOnTimeUpdatedListener(OnTimeUpdatedListener listener){
        updateListener = listener;
    }

    /**
     * adjust() skips a null bound; in the watcher a null bound sends every typed time to the
     * branch that leaves mOriginalDate alone.
     */
    public void setMin(Date date) {
        mMinDate= date;
    }

    public void setMax(Date date) {
        mMaxDate = date;
    }

    /**
     * Steps by whole minutes and ignores a step that would leave the bounds instead of clamping
     * it. Because the new text is reparsed onto mOriginalDate's day, crossing midnight wraps:
     * 23:50 plus 30 gives 00:20 on the same day, though the bound check sees the next day's time.
     */
    protected void adjust(int value){

        Calendar calendar = Calendar.getInstance();

        Date d = mDate == null ? Time.now() : mDate;

        calendar.setTime(d);

        calendar.add(Calendar.MINUTE, value);

        if (mMaxDate!=null && calendar.getTimeInMillis()> mMaxDate.getTime())
            return;

        if (mMinDate!=null && calendar.getTimeInMillis()< mMinDate.getTime())
            return;

        mDate = calendar.getTime();

        update(true);
    }

    public void setTime(Date d){
        setTime(d,false);
    }

    /**
     * Ignores null and the current instant. The copy becomes mOriginalDate so that typed times
     * land on its day. With fireEvent false, the listener can still be reached through the watcher
     * when the text is rewritten.
     */
    public void setTime(Date d, boolean fireEvent){
        if (mDate==null)
            mDate = Time.now();

        if (d!=null && mDate.getTime()!= d.getTime()) {

            mDate = (Date) d.clone();
            mOriginalDate = mDate;
            update(fireEvent);
        }
    }

    public Date getTime(){
        return mDate;
    }
}
