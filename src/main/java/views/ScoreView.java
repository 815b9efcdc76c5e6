/*
 * Score picker that lays out one numbered TextView per value from minValue to maxValue, with equal
 * widths, followed by a trash icon. Tapping a number selects it and tapping the trash clears the
 * selection to -1, and each tap is forwarded to the registered click listener. A change of value
 * restyles the numbers from theme attributes resolved once in the constructor, while changing min
 * or max rebuilds every child.
 */
package views;

import android.content.Context;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivalin.nemofive.R;

import java.util.Locale;

public class ScoreView extends LinearLayout {
    /**
     * Tag of the trash view; number views carry Integer tags, so equals against this string tells
     * the two kinds apart.
     */
    private static final String DUSTBIN = "deleteValue";
    private int minValue = 1;
    private int maxValue = 10;
    /**
     * -1 means no selection, and it matches no number view's tag, so no number is styled as
     * selected.
     */
    private int value = -1;
    private final TypedValue textScoreview = new TypedValue();
    private final TypedValue textScoreviewSelected = new TypedValue();
    private final TypedValue textScoreviewSelectedDisabled = new TypedValue();
    private OnClickListener onClickListener;
    private boolean mEnabled;
    private final View.OnClickListener onNumberClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ScoreView.this.mEnabled) {
                // While disabled, taps are ignored; otherwise the value is set and the listener is
                // called even if the value did not change.
                ScoreView.this.setValue(!view.getTag().equals(DUSTBIN) ? (int) view.getTag() : -1);
                if (ScoreView.this.onClickListener != null) {
                    ScoreView.this.onClickListener.onClick(ScoreView.this);
                }
            }
        }
    };

    public ScoreView(Context context) {
        this(context, null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        context.getTheme().resolveAttribute(R.attr.textScoreviewSelectedDisabled, this.textScoreviewSelectedDisabled, true);
        context.getTheme().resolveAttribute(R.attr.textScoreviewSelected, this.textScoreviewSelected, true);
        context.getTheme().resolveAttribute(R.attr.textScoreview, this.textScoreview, true);

        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        // The fields already hold 1 and 10, so these calls do not rebuild, which is why setup() is
        // called explicitly below.
        this.setMinValue(1);
        this.setMaxValue(10);

        this.setup();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        this.onClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On ACTION_DOWN the container gives haptic feedback and notifies the listener, then
        // returns false, so it gets no later events of that gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            this.invalidate();
            if (this.onClickListener != null && this.mEnabled) {
                this.onClickListener.onClick(this);
            }
            return false;
        }
        return super.onTouchEvent(event);
    }

    private void setup() {
        // Rebuilding drops every old child and re-enables the view, so an earlier
        // setEnabled(false) is undone by a min or max change.
        this.removeAllViews();
        this.mEnabled = true;
        TextPaint paint = null;
        for (int number = this.minValue; number <= this.maxValue; number++) {
            TextView textView = new TextView(this.getContext());
            // Zero width with weight 1 gives each number an equal share of the row.
            textView.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            textView.setGravity(Gravity.CENTER);
            textView.setTag(number);
            textView.setText(String.format(Locale.US, "%d", number));
            textView.setOnClickListener(this.onNumberClicked);
            paint = textView.getPaint();
            this.addView(textView);
            this.setupNumber(textView);
        }

        // paint is non-null only if the loop ran at least once; with min 5 and max 3 the row gets
        // neither numbers nor the trash icon.
        if (paint != null) {
            IconTextView textView = new IconTextView(this.getContext());
            textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.header_tile));
            textView.setText(R.string.trashicon);
            textView.setTag(DUSTBIN);
            int fontSize = (int) this.getContext().getResources().getDimension(R.dimen.font_size);
            int undoSpace = (int) this.getContext().getResources().getDimension(R.dimen.tile_border_radius);
            // The trash icon is a fixed square of font size plus twice the border radius on each
            // side.
            LayoutParams layoutParams = new LayoutParams(fontSize + undoSpace * 2, fontSize + undoSpace * 2);
            textView.setLayoutParams(layoutParams);
            textView.setOnClickListener(this.onNumberClicked);
            this.addView(textView);
        }
    }

    private void valueChanged() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) {
                // Only number views are restyled; the trash keeps the color set in setup.
                if (getChildAt(i).getTag() == null || !getChildAt(i).getTag().equals(DUSTBIN)) {
                    this.setupNumber((TextView) getChildAt(i));
                }
            }
        }
    }

    private void setupNumber(TextView textView) {
        if (!textView.getTag().equals(DUSTBIN)) {
            int styleId;
            // The selected number uses the selected style, or the selected-disabled style when
            // disabled; every other number uses the plain style.
            if ((int) textView.getTag() == this.value) {
                if (!this.mEnabled) {
                    styleId = this.textScoreviewSelectedDisabled.resourceId;
                } else {
                    styleId = this.textScoreviewSelected.resourceId;
                }
            } else {
                styleId = this.textScoreview.resourceId;
            }
            // Before API 23 only the Context-taking setTextAppearance exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                textView.setTextAppearance(this.getContext(), styleId);
            } else {
                textView.setTextAppearance(styleId);
            }
        }
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        // Setting the current value again does nothing, so no restyle happens.
        if (this.value != value) {
            this.value = value;
            this.valueChanged();
        }
    }

    public int getMinValue() {
        return this.minValue;
    }

    public void setMinValue(int value) {
        if (this.minValue != value) {
            this.minValue = value;
            this.setup();
        }
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(int value) {
        if (this.maxValue != value) {
            this.maxValue = value;
            this.setup();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only stores the flag for click handling and styling; the selected number's style changes
        // at the next value change, not here.
        this.mEnabled = enabled;
    }
}
