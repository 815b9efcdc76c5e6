/*
 * A labelled text field that edits a signed hours:minutes duration, reusing the numeric field's
 * layout and step handling but swapping its text watcher for one that parses duration text. Each
 * edit is parsed and checked against the min and max limits. Then one of three things happens: the
 * value is stored and reported to the OnDurationUpdatedListener, the text is reverted to the
 * stored duration, or an error is flagged on both label and field. Stepping through adjust and
 * calls to setDuration both go through update, which rewrites the text from the stored duration.
 */
package views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import businessobjects.MAS.Duration;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.util.Locale;

public class EditDuration extends EditNumber {
    /**
     * Receives the view and the duration it now holds, which is the stored instance itself rather
     * than a copy.
     */
    public interface OnDurationUpdatedListener {
        void OnDurationUpdated(EditDuration v, Duration d);
    }

    /**
     * Null while the text does not parse. It has no initializer so the value set by init, which
     * runs inside the superclass constructor, is not overwritten when this class's field
     * initializers run afterwards.
     */
    private Duration      duration;
    /**
     * Limits are compared through getTime(); like the listener below, they are still null while
     * init runs.
     */
    private Duration      mMinDuration = new Duration();

    private Duration      mMaxDuration = new Duration(1, Integer.MAX_VALUE, 0, 0, 0);

    /**
     * No-op default so every notification site can call it without a check;
     * setOnDurationUpdatedListener must not be given null for the same reason, and this field, not
     * the base OnTextUpdatedListener, is the one this class notifies.
     */
    protected OnDurationUpdatedListener updateListener = (v, d) -> {
    };

    public EditDuration(Context context) {
        this(context, null);
    }

    public EditDuration(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Lets the anonymous watcher pass the view, since this inside it refers to the watcher.
     */
    private final EditDuration mSelf = this;

    public EditDuration(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        editField.setRawInputType(32);
        // Removes the base numeric watcher so only the duration watcher below reacts to edits.
        editField.removeTextChangedListener(numberChange);
        TextWatcher durationChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Integer hours = null;
                Integer minutes = null;
                String val = s.toString().trim();
                // Only a leading minus is carried into the result, and the hour part still goes
                // through parseHours, which rejects negatives, so "-1:30" is rejected while
                // "-0:30" formats as "-00:30".
                boolean negative = val.startsWith("-");
                String sgn = negative ? "-" : "";
                // "7:5" splits into hours 7 and minutes 5; "7:" yields one part because split
                // drops trailing empty strings, so minutes stays null and the text is rejected;
                // ":30" gives an empty hour part that parseHours rejects.
                if (val.contains(":")) {
                    String[] parts = val.split(":");
                    if (parts.length > 0)
                        hours = parseHours(parts[0]);
                    if (parts.length > 1)
                        minutes = parseMinutes(parts[1]);
                } else if (isInteger(val)) {
                    hours = parseHours(val);
                    minutes = 0;
                }
                if (hours == null || minutes == null) {
                    duration = null;
                    labelField.setError(Translation.Translate(getContext(), R.string.invalid_time));
                    editField.setError(Translation.Translate(getContext(), R.string.invalid_time));
                    return;
                }
                Duration d = null;
                // Rebuilds the text in one zero-padded shape before parsing, so "7:5" reaches
                // Duration.parse as "07:05".
                String formatted = String.format(Locale.US, sgn + "%02d:%02d", hours, minutes);
                try {
                    d = Duration.parse(formatted);
                } catch (Exception e) {
                    duration = null;
                    labelField.setError(Translation.Translate(getContext(), R.string.invalid_time));
                    editField.setError(Translation.Translate(getContext(), R.string.invalid_time));
                }
                if (d != null) {
                    labelField.setError(null);
                    editField.setError(null);
                    // An out-of-range value that differs from the stored one is discarded by
                    // rewriting the text from the stored duration without notifying; a value equal
                    // to the stored duration misses both revert branches and is stored and
                    // reported again.
                    if (d.getTime() > mMaxDuration.getTime() && (duration == null || duration.getTime() != d.getTime())) {
                        update(false);
                    } else if (d.getTime() < mMinDuration.getTime() && (duration == null || duration.getTime() != d.getTime())) {
                        update(false);
                    } else {
                        duration = d;
                        updateListener.OnDurationUpdated(mSelf, duration);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editField.addTextChangedListener(durationChange);
    }

    /**
     * Called from the EditLabeledText constructor, so it runs before this class's field
     * initializers and before durationChange is attached.
     */
    @Override
    protected void init() {
        // Does not call the base init, so the base update and its OnTextUpdatedListener call are
        // skipped; nothing here may use the limits or updateListener, which are still null at this
        // point.
        duration = new Duration(0L);
        setText(Duration.getDurationText(duration));
        setLabelText(mLabelText);
        setSeparatorText(mSeparatorText);
    }

    /**
     * The listener is called only when updateDuration is true.
     */
    protected void update(boolean updateDuration) {
        setText(Duration.getDurationText(duration));
        if (updateDuration)
            updateListener.OnDurationUpdated(this, duration);
    }

    public void setOnDurationUpdatedListener(OnDurationUpdatedListener listener) {
        updateListener = listener;
    }

    /**
     * Accepts 0 to 23; empty, non-numeric or overflowing text makes parseInt throw and is logged
     * and returned as null, as is any out-of-range value.
     */
    private Integer parseHours(String s) {
        try {
            if (Integer.parseInt(s) >= 24) //not valid
                return null;
            if (Integer.parseInt(s) < 0) //not valid
                return null;
            return Integer.parseInt(s);
        } catch (Exception e) {
            LogInstrumentation.i("EditDuration", "Invalid hours");
            return null;
        }
    }

    /**
     * Same scheme as parseHours, with the range 0 to 59.
     */
    private Integer parseMinutes(String s) {
        try {
            if (Integer.parseInt(s) > 59) //not valid
                return null;
            if (Integer.parseInt(s) < 0) //not valid
                return null;
            return Integer.parseInt(s);
        } catch (Exception e) {
            LogInstrumentation.i("EditDuration", "Invalid minutes");
            return null;
        }
    }

    /**
     * New limits apply from the next edit or step; the current duration is not rechecked.
     */
    public void setMin(Duration min) {
        mMinDuration = min;
    }

    public void setMax(Duration max) {
        mMaxDuration = max;
    }

    @Override
    protected void adjust(int step) {
        // The step is tried on a copy first so a step past either limit leaves the stored value
        // untouched; at 00:50 with a max of 01:00, a step of 15 is refused and a step of 10 is
        // applied.
        if (duration != null) {
            Duration d = new Duration(duration.getTime());
            d.add(Duration.MINUTE, step);
            if (d.getTime() > mMaxDuration.getTime())
                return;
            if (d.getTime() < mMinDuration.getTime())
                return;
            // Changes the stored instance itself, the object last passed to setDuration or built
            // by the watcher, then redraws and notifies.
            duration.add(Duration.MINUTE, step);
            update(true);
        }
    }

    public void setDuration(Duration d) {
        setDuration(d, false);
    }

    /**
     * An equal time returns early, so neither text nor listener is touched even when notify is
     * true; limits are not checked, and d must be non-null whenever a duration is stored because
     * its time is read first.
     */
    public void setDuration(Duration d, boolean notify) {
        if (duration != null && duration.getTime() == d.getTime())
            return;
        duration = d;

        update(notify);
    }

    /**
     * Null while the text is invalid.
     */
    public Duration getDuration() {
        return duration;
    }

    /**
     * parseInt accepts a leading sign, so "-5" counts as an integer and is then rejected by
     * parseHours, while "+3" becomes 03:00.
     */
    private boolean isInteger( String input ) {
        try {
            Integer.parseInt( input );
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }
}
