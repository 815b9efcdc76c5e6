/*
 * Models one registration of worked time, built from a bare date or from a MASActivity, and keeps
 * an adjusted start, stop and duration computed by calcAdjustedTimes from the settings' hour
 * interval and rounding flag. Activity and labour codes are copied field by field into CodeType
 * objects that this registration holds itself. For display, getTableRow(Context, Block) works out
 * a user name and passes it to the protected overload, which fills employee, code, date, duration
 * and an optional price column. The static getLineRow and getTotalRow build the separator and
 * total rows placed under such rows. compareTo orders by timestamp, then by registered user.
 */
package businessobjects.Registration;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.Constants;
import businessobjects.MAS.CodeType;
import businessobjects.MAS.Duration;
import businessobjects.MAS.MASActivity;
import businessobjects.MDS.Activitycode;
import businessobjects.MDS.Labourcode;
import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Settings.BlockHours;
import businessobjects.MDS.Translation;
import businessobjects.Time;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class HourRegistration extends MASRegistration implements Comparable<HourRegistration> {

    private static final long serialVersionUID = -3292075789916322914L;
    public Date timestamp;
    public CodeType activitycode;
    public CodeType labourcode;
    public Duration adjustedduration;
    public Date adjustedstarttimestamp;
    public Date adjustedstoptimestamp;
    protected String registeredforuser;
    protected List<OvertimeCategory> overtimecategories;

    public HourRegistration() {

    }

    /**
     * The given date is used as both start and stop, so calcAdjustedTimes widens the empty span to
     * one hour interval in either branch; timestamp itself records the moment of construction.
     */
    public HourRegistration(Date timestamp) {
        this._id = UUID.randomUUID();
        this.timestamp = Time.now();
        calcAdjustedTimes(timestamp, timestamp);
    }

    public HourRegistration(MASActivity activity) {
        // Each registration built from an activity gets a fresh random id.
        this._id = UUID.randomUUID();
        SetMASActivity(activity);
    }

    /**
     * An existing activitycode object is reused, and its fields are overwritten.
     */
    private void SetMASActivity(MASActivity activity) {
        if (this.activitycode == null) {
            this.activitycode = new CodeType();
        }
        this.activitycode.setDescription(activity.code.getDescription());
        this.activitycode.internalcode = activity.code.internalcode;
        this.activitycode.externalcode = activity.code.externalcode;
        this.activitycode.isbillable = activity.code.isbillable;
        this.activitycode.iswork = activity.code.iswork;
        // The activity start may be null; timestamp then stays null, while calcAdjustedTimes
        // substitutes now for the adjusted times.
        this.timestamp = activity.starttimestamp;
        calcAdjustedTimes(activity.starttimestamp, activity.stoptimestamp);
    }

    /**
     * A null start or stop, or one at epoch zero, is replaced by now, so an open activity runs
     * until the moment of the call. hourInterval must be non-zero, or the modulo below throws.
     */
    private void calcAdjustedTimes(Date start, Date stop) {
        //Calc the timestamps
        int hourInterval = NemoApplication.getSettings().getHourInterval();
        Date now = Time.now();
        if (start == null || start.getTime() == 0){
            start = now;
        }
        if (stop == null || stop.getTime() == 0) {
            stop = now;
        }
        // Rounded mode rounds both ends with Utils.getRoundedDate and derives the duration from
        // the rounded pair.
        if (NemoApplication.getSettings().roundTimestamp()) {
            this.adjustedstarttimestamp = Utils.getRoundedDate(start, hourInterval);
            this.adjustedstoptimestamp = Utils.getRoundedDate(stop, hourInterval);
            // When start and stop round to the same instant, one interval is added so the duration
            // is never zero.
            if (this.adjustedstarttimestamp.getTime() == this.adjustedstoptimestamp.getTime()) {
                //Stop timestamp is equal to start timestamp, add one interval
                this.adjustedstoptimestamp = addInterval(this.adjustedstoptimestamp, hourInterval);
            }
            this.adjustedduration = new Duration(this.adjustedstarttimestamp, this.adjustedstoptimestamp);
        } else {
            //Don't round the starttimestamp, use exact moment as timestamp
            this.adjustedstarttimestamp = start;
            this.adjustedduration = new Duration(this.adjustedstarttimestamp, stop);
            // Seconds are rounded to the nearest minute: 30 seconds or more adds a minute, and at
            // 59 minutes the carry goes into hours, e.g. 1h59m40s becomes 2h00m.
            if (this.adjustedduration.seconds >= 30) {
                if (this.adjustedduration.minutes < 59) this.adjustedduration.minutes++;
                else {
                    this.adjustedduration.hours++;
                    this.adjustedduration.minutes = 0;
                }
            }
            this.adjustedduration.seconds = 0;
            // A span under one minute after rounding, e.g. 20 seconds, becomes exactly one
            // interval from the exact start.
            if (this.adjustedduration.getDurationInMinutes() < 1) {
                this.adjustedstoptimestamp = addInterval(this.adjustedstarttimestamp, hourInterval);
                this.adjustedduration = new Duration(this.adjustedstarttimestamp, this.adjustedstoptimestamp);
            } else {
                //Round the minutes up to the next interval
                int rest = this.adjustedduration.minutes % hourInterval;
                if (rest > 0) {
                    int totalminutes = this.adjustedduration.minutes - rest + hourInterval;
                    this.adjustedduration.minutes = 0;
                    this.adjustedduration.add(Calendar.MINUTE, totalminutes);
                }
                // The stop is recomputed from start plus the rounded duration, so it can lie later
                // than the raw stop.
                this.adjustedstoptimestamp = addInterval(this.adjustedstarttimestamp, this.adjustedduration.getDurationInMinutes());
            }
        }
    }

    /**
     * Calendar arithmetic carries minutes over into hours and days.
     */
    private Date addInterval(Date date, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MINUTE, minutes);
        return c.getTime();
    }

    /**
     * Created on first access so callers never get null; the returned list is the stored one, so
     * additions persist.
     */
    public List<OvertimeCategory> getOvertimecategories() {
        if (this.overtimecategories == null)
            this.overtimecategories = new ArrayList<>();
        return this.overtimecategories;
    }

    /**
     * The block must be a BlockHours or the cast throws. A labour code, when set, takes the place
     * of the activity code in the description column, so activitycode must be set whenever
     * labourcode is null.
     */
    protected TableRow getTableRow(Context context, Block block, String username) {

        TableRow tr = super.getTableRow(context, block);
        BlockHours blockHours = (BlockHours) block;

        int paddingLeft = (int) Utils.Views.getDpPixels(context, 15);

        //Employee
        TextView employee = Utils.Views.addText(context, tr, username);
        TextView activity;

        if (this.labourcode != null) {
            activity = Utils.Views.addText(context, tr, this.labourcode.getDescription());
        } else {
            //Activity
            activity = Utils.Views.addText(context, tr, this.activitycode.getDescription());
        }

        //Activity
        activity.setPadding(paddingLeft, 0, 0, 0);
        // Width 0 with weight 1 lets the description column take the remaining row width.
        activity.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        //Date
        TextView date = Utils.Views.addText(context, tr, this.adjustedstarttimestamp == null ? "" : Constants.DATETIME_FORMAT_DATE().format(this.adjustedstarttimestamp));
        date.setPadding(paddingLeft, 0, 0, 0);

        //Duration
        TextView duration = Utils.Views.addText(context, tr, this.adjustedduration == null ? "" : Duration.getDurationText(this.adjustedduration));
        duration.setPadding(paddingLeft, 0, 0, 0);

        // The price is 0 unless a labour code is set and its external code resolves to a
        // Labourcode; it is formatted with two decimals, e.g. 0 shows as "0.00", and aligned to
        // the end.
        if (blockHours.getPriceEnabled()) {
            BigDecimal totalPrice = new BigDecimal(0);
            if (this.labourcode != null) {
                Labourcode lc = Labourcode.fromExternalcode(this.labourcode.externalcode);
                if (lc != null) {
                    totalPrice = lc.getTotalPrice(this.adjustedduration);
                }
            }
            TextView price = Utils.Views.addText(context, tr, new DecimalFormat("0.00").format(totalPrice));
            price.setPadding(paddingLeft, 0, 0, 0);
            price.setGravity(Gravity.END);
            price.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
        return tr;
    }

    @Override
    public TableRow getTableRow(Context context, Block block) {
        // The registered user is looked up in the database first; failing that, the current user's
        // first and last name are joined, and if that yields at most one character, e.g. both
        // names null giving "", Utils.username is used.
        String username = null;
        if (registeredforuser != null)
            username = NemoApplication.dbHelper.getUserByUsername(registeredforuser, null);
        if (username == null) {
            username = (Utils.firstname != null ? Utils.firstname + " " : "") + (Utils.lastname != null ? Utils.lastname : "");
            if (username.length() <= 1)
                username = Utils.username;
        }
        return getTableRow(context, block, username);
    }

    /**
     * Builds a 1dp-high rule row: a weighted empty spacer, then coloured cells under the duration
     * columns, plus one under the amount only when prices are enabled and an amount is given,
     * mirroring getTotalRow.
     */
    public static TableRow getLineRow(Context context, Block block, BigDecimal amount) {
        int lineHeight = (int) Utils.Views.getDpPixels(context, 1);

        BlockHours blockHours = (BlockHours) block;
        TableRow tr = new TableRow(context);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        TextView empty = Utils.Views.addText(context, tr, "");
        empty.setLayoutParams(new TableRow.LayoutParams(0, lineHeight, 1));

        TextView lineDuration = Utils.Views.addText(context, tr, "");
        lineDuration.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, lineHeight));
        lineDuration.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color));

        TextView lineTotalDuration = Utils.Views.addText(context, tr, "");
        lineTotalDuration.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, lineHeight));
        lineTotalDuration.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color));

        if (blockHours.getPriceEnabled() && amount != null) {
            TextView lineTotalAmount = Utils.Views.addText(context, tr, "");
            lineTotalAmount.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, lineHeight));
            lineTotalAmount.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color));
        }

        return tr;
    }

    /**
     * The total row has a weighted spacer, the translated label, the duration text and, only when
     * prices are enabled and totalAmount is non-null, the amount with two decimals.
     */
    public static TableRow getTotalRow(Context context, Block block, int translationId, String totalDuration, BigDecimal totalAmount) {
        int paddingLeft = (int) Utils.Views.getDpPixels(context, 15);

        BlockHours blockHours = (BlockHours) block;
        TableRow tr = new TableRow(context);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        TextView empty = Utils.Views.addText(context, tr, "");
        empty.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));

        TextView lineTotalDuration = Utils.Views.addText(context, tr, Translation.Translate(context, translationId));
        TextView totalDurationText = Utils.Views.addText(context, tr, totalDuration);
        totalDurationText.setPadding(paddingLeft, 0, 0, 0);

        if (blockHours.getPriceEnabled() && totalAmount != null) {
            TextView totalAmountText = Utils.Views.addText(context, tr, new DecimalFormat("0.00").format(totalAmount));
            totalAmountText.setPadding(paddingLeft, 0, 0, 0);
        }

        return tr;
    }


    public String getRegisteredforuser() {
        return this.registeredforuser;
    }

    /**
     * True when no user is registered, the field is empty, or it equals the logged-in username.
     */
    public boolean ownHours() {
        return (this.registeredforuser == null || this.registeredforuser.isEmpty() || this.registeredforuser.equals(Utils.username));
    }

    public void setRegisteredforuser(String registeredforuser) {
        this.registeredforuser = registeredforuser;
    }


    /**
     * Copies the code's fields into the held activitycode, like SetMASActivity but leaving times
     * untouched.
     */
    public void SetActivity(Activitycode code) {
        if (this.activitycode == null) {
            this.activitycode = new CodeType();
        }
        this.activitycode.setDescription(code.getDescription());
        this.activitycode.internalcode = code.internalcode;
        this.activitycode.externalcode = code.externalcode;
        this.activitycode.isbillable = code.isbillable;
        this.activitycode.iswork = code.iswork;
    }

    /**
     * Only description and external code are copied; the external code is what getTableRow uses to
     * look up the price.
     */
    public void SetLabourCode(Labourcode code) {

        if(this.labourcode == null){
            this.labourcode = new CodeType();
        }
        this.labourcode.setDescription(code.getDescription());
        this.labourcode.externalcode = code.externalcode;
    }

    /**
     * Afterwards rows show the activity description again and the price falls back to 0.
     */
    public void removeLabourCode(){
        this.labourcode = null;
    }

    public static String getSyncPath() {
        return "hours";
    }

    /**
     * Timestamps decide only when both are present and differ; otherwise the registered user
     * decides, and a null user on either side makes the two equal.
     */
    @Override
    public int compareTo(HourRegistration another) {
        if (another.timestamp != null && this.timestamp != null && !this.timestamp.equals(another.timestamp))
            return this.timestamp.compareTo(another.timestamp);
        if (this.registeredforuser == null || another.registeredforuser == null)
            return 0;
        return this.registeredforuser.compareTo(another.registeredforuser);

    }

    /**
     * Every new category gets its own random id, an empty description and external code, and a
     * zero duration.
     */
    public static class OvertimeCategory implements Serializable{
        private static final long serialVersionUID = 4363105842205694689L;
        public final UUID _id = UUID.randomUUID();
        public final Duration adjustedduration;
        public final CodeType code = new CodeType();

        public OvertimeCategory() {
            this.code.setDescription("");
            this.code.externalcode = "";
            this.adjustedduration = new Duration(0L);
        }
    }

    @Override
    public String getQuery() {
        return null;
    }

    @Override
    public SQLiteStatement bindStatement(SQLiteStatement stm) {
        return null;
    }
}
