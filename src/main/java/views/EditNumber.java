/*
 * A labelled numeric input that lays out a label, a fixed-width separator and a content row of
 * minus icon, text field and plus icon, all built in code by the three-argument constructor. The
 * value lives in mValue as a BigDecimal and moves both ways. update() formats mValue into the text
 * field, and the numberChange watcher parses each edit back, keeps it within mMinValue..mMaxValue
 * and reports it through OnNumberUpdatedListener. The icons step the value by mInterval through
 * adjust(), once per click or repeatedly while held, with valueRunnable on mTimerHandler doing the
 * repeats.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class EditNumber extends LinearLayout
{
    /**
     * Told of each typed value that parses and falls within the limits; the first argument is the
     * control itself.
     */
    public interface OnNumberUpdatedListener {
        void OnNumberUpdated(EditNumber edit, BigDecimal value);
    }

    protected TextView labelField;
    protected TextView separatorField;
    protected LinearLayout mContentLayout;
    protected EditText editField;
    protected IconTextView imagePlusField;
    protected IconTextView imageMinusField;

    /**
     * Limits are ints but are compared as BigDecimal; the defaults span the whole int range, so
     * without setMin/setMax they only matter near Integer.MIN_VALUE or MAX_VALUE.
     */
    private int mMinValue=Integer.MIN_VALUE;
    private int mMaxValue=Integer.MAX_VALUE;

    protected String mLabelText;
    protected String mSeparatorText;

    protected int mInterval;
    protected float mLabelWeight;
    protected float mContentWeight;
    protected int mLabelAlign;
    protected int mSpacing;
    protected int mColor;
    protected int mLabelHeight;
    protected int mLabelWidth;
    protected int mContentHeight;
    protected int mContentWidth;

    /**
     * Becomes null when the text is empty or fails to parse; adjust() then does nothing unless the
     * current text parses again.
     */
    private BigDecimal mValue = new BigDecimal(0);

    protected OnNumberUpdatedListener updateListener = (value, e) -> {};

    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so
     * valueRunnable runs on that thread.
     */
    private final Handler mTimerHandler = new Handler();
    /**
     * Auto-repeat step: while one direction flag is set it moves the value by one interval and
     * reposts itself 100 ms later. Once the touch listener clears both flags, the next run does
     * nothing and the chain ends.
     */
    private final  Runnable valueRunnable = new Runnable() {

        @Override
        public void run() {
            if (mAutoIncrement) {
                adjust(mInterval);
                valueUpdate(100);
            }
            else if (mAutoDecrement) {
                adjust(-mInterval);
                valueUpdate(100);
            }
        }
    };

    /**
     * setViewAlign handles only these single values; a combination such as align_left|align_top
     * (9) matches no case and leaves the gravity as it was.
     */
    public static final int align_left = 1;
    public static final int align_center = 2;
    public static final int align_right = 4;
    public static final int align_top = 8;
    public static final int align_bottom = 16;

    private final EditNumber mSelf = this;

    public EditNumber(Context context) {
        this(context,null);

    }

    public EditNumber(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs the full build first, including init() with no label or value, then stores the
     * arguments and calls init() again. This time the watcher is attached, so writing the value
     * also passes through numberChange. Unlike the layout attribute, labelText is not run through
     * Translation here.
     */
    public EditNumber(Context context, String labelText, BigDecimal value) {
        this(context, null);
        mLabelText = labelText;
        mValue = value;
        init();
    }

    private final static String ANDROID_NS="http://schemas.android.com/apk/res/android";

    public EditNumber(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditNumber,defStyle,0);

        try {
            mLabelText = a.getString(R.styleable.EditNumber_labelText);
            mSeparatorText = a.getString(R.styleable.EditNumber_separatorText);

            // The value attribute goes through the BigDecimal string constructor, so it must use
            // '.' as the decimal point; other text throws NumberFormatException out of the
            // constructor.
            if (a.getString(R.styleable.EditNumber_value) != null)
                mValue = new BigDecimal(a.getString(R.styleable.EditNumber_value));

            if (mLabelText!=null)
                mLabelText = Translation.Translate(mLabelText);

            mInterval = a.getInteger(R.styleable.EditNumber_interval,1);
            mLabelWeight = a.getFloat(R.styleable.EditNumber_labelWeight, 0);
            mContentWeight = a.getFloat(R.styleable.EditNumber_contentWeight, 0);
            mLabelAlign = a.getInteger(R.styleable.EditNumber_labelAlign, align_center);
            mSpacing = a.getDimensionPixelSize(R.styleable.EditNumber_spacing,0);

            mColor = ContextCompat.getColor(context,a.getResourceId(R.styleable.EditNumber_viewColor, R.color.blue_edit_pca));
            // 0 is also turned into MATCH_PARENT below. In vertical orientation this is
            // overwritten.
            mLabelHeight = a.getInteger(R.styleable.EditNumber_labelHeight,LayoutParams.MATCH_PARENT);
        } finally {
            a.recycle();
        }

        // Weighted children get 0 along the layout's axis so LinearLayout shares that space by
        // weight, while unweighted ones wrap. Across the axis, horizontal keeps the label height
        // from the attributes and vertical makes the label fill the width.
        if (getOrientation()==LinearLayout.HORIZONTAL){
            if (mLabelHeight==0)
                mLabelHeight = LayoutParams.MATCH_PARENT;

            mContentHeight = LayoutParams.WRAP_CONTENT;

            mLabelWidth = mLabelWeight>0 ? 0 : LayoutParams.WRAP_CONTENT;

            mContentWidth = mContentWeight>0 ? 0 : LayoutParams.WRAP_CONTENT;
        } else {
            mLabelWidth = LayoutParams.MATCH_PARENT;
            mContentWidth = LayoutParams.WRAP_CONTENT;

            mLabelHeight = mLabelWeight>0 ? 0 : LayoutParams.WRAP_CONTENT;

            mContentHeight = mContentWeight>0 ? 0 : LayoutParams.WRAP_CONTENT;
        }


        editField = new EditText(context);
        editField.setFocusable(true);
        editField.setFocusableInTouchMode(true);
        editField.setGravity(Gravity.CENTER);
        editField.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        int textInputType =
                InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED;
        // The raw input type only chooses the keyboard and does not filter characters, so
        // onTextChanged must cope with any text.
        editField.setRawInputType(textInputType);

        int ime = attrs != null ? attrs.getAttributeResourceValue(ANDROID_NS,"imeOptions", 0) : 0;
        editField.setImeOptions(ime);

        boolean singleLine = attrs == null || attrs.getAttributeBooleanValue(ANDROID_NS, "singleLine", true);

        editField.setSingleLine(singleLine);

        editField.setBackgroundResource(R.drawable.disclosure);
        ((GradientDrawable)editField.getBackground()).setColor(mColor);

        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.textLabel, tv, true);

        labelField = new TextView(context);

        if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M)
            labelField.setTextAppearance(context, tv.resourceId);
        else
            labelField.setTextAppearance(tv.resourceId);

        if(mLabelWeight>0)
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight,mLabelWeight));
        else
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight));

        mContentLayout = new LinearLayout(context);

        if(mContentWeight>0)
            mContentLayout.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight,mContentWeight));
        else
            mContentLayout.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight));

        setViewAlign(labelField,mLabelAlign);

        separatorField = new TextView(context);

        if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M)
            separatorField.setTextAppearance(context, tv.resourceId);
        else
            separatorField.setTextAppearance(tv.resourceId);

        // The separator's width is the spacing, so it acts as a gap that can also show
        // mSeparatorText.
        separatorField.setLayoutParams(new LayoutParams(mSpacing, ViewGroup.LayoutParams.MATCH_PARENT));

        imagePlusField = new IconTextView(context);
        imageMinusField = new IconTextView(context);
        imagePlusField.setTextColor(ContextCompat.getColor(context,R.color.green_pca));
        imageMinusField.setTextColor(ContextCompat.getColor(context,R.color.red_pca));
        imagePlusField.setText(R.string.pluscircleicon);
        imageMinusField.setText(R.string.minuscircleicon);

        LinearLayout lEditField = new LinearLayout(context);
        lEditField.setLayoutParams(new LayoutParams(0, mContentHeight, 1.0f));
        lEditField.addView(editField);

        mContentLayout.addView(imageMinusField);
        mContentLayout.addView(lEditField);
        mContentLayout.addView(imagePlusField);


        addView(labelField);
        addView(separatorField);
        addView(mContentLayout);

        // Icons are square, sized from the field's text size plus padding on each side; for
        // example, text size 42 px and padding 8 px give 58 x 58 px.
        float px = editField.getPaint().getTextSize();
        int padding = (int)getContext().getResources().getDimension(R.dimen.tile_border_radius);
        imagePlusField.setLayoutParams(new LayoutParams(Math.round(px) + 2*padding, Math.round(px) + 2*padding));
        imageMinusField.setLayoutParams(new LayoutParams(Math.round(px) + 2*padding, Math.round(px) + 2*padding));

        OnClickListener listener = v -> {
            if(v.equals(imagePlusField))
                adjust(mInterval);
            else
                adjust(-mInterval);
        };

        imagePlusField.setOnClickListener(listener);
        imageMinusField.setOnClickListener(listener);

        // A long press picks the direction, clears the other flag and schedules the first repeat
        // 10 ms later. Returning false leaves the long press unconsumed, so the click listener
        // also runs on release and adds one more step.
        OnLongClickListener longListener = v -> {
            if(v.equals(imagePlusField)) {
                mAutoIncrement = true;
                mAutoDecrement = false;
            }
            else {
                mAutoDecrement = true;
                mAutoIncrement = false;
            }
            valueUpdate(10);
            return false;
        };

        imagePlusField.setOnLongClickListener(longListener);
        imageMinusField.setOnLongClickListener(longListener);

        // Lifting or cancelling the touch clears both flags, which ends the repeat chain.
        // Returning false keeps normal click and long-press detection working.
        OnTouchListener touchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mAutoDecrement = false;
                mAutoIncrement = false;
            }
            return false;
        };

        imagePlusField.setOnTouchListener(touchListener);
        imageMinusField.setOnTouchListener(touchListener);

        // Must come before the watcher is added, or the initial setText would be parsed and
        // reported. A subclass overriding init() gets this call before its own field initialisers
        // run.
        init();

        editField.addTextChangedListener(numberChange);

        setTextAppearance(context, R.style.textBody);
    }

    private void valueUpdate(int delayMillis){
        mTimerHandler.postDelayed(valueRunnable,delayMillis);
    }

    public  void setLabelWeight(float weight){
        if (getOrientation()==LinearLayout.HORIZONTAL)
            mLabelWidth = weight>0 ? 0 : LayoutParams.WRAP_CONTENT;
        else
            mLabelHeight = weight>0 ? 0 : LayoutParams.WRAP_CONTENT;

        if (weight>0) {
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight, weight));
        } else
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight));
    }

    private void setViewAlign(TextView tv, int align){
        switch (align){
            case align_left:
                tv.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                break;
            case align_center:
                tv.setGravity(Gravity.CENTER);
                break;
            case align_right:
                tv.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
                break;
            case align_bottom:
                tv.setGravity(Gravity.BOTTOM);
                break;
            case align_top:
                tv.setGravity(Gravity.TOP);
                break;
        }
    }

    protected void init(){
        setLabelText(mLabelText);
        setSeparatorText(mSeparatorText);
        update();
    }

    public void setLabelText(String text) { labelField.setText(text); }

    public void setSeparatorText(String text){
        separatorField.setText(text);
    }

    /**
     * Formats with the default locale and no grouping, so adjust() and the watcher can parse the
     * text back with the same locale. NumberFormat keeps at most three fraction digits by default,
     * so 1234.5678 shows as 1234.568 with a dot or 1234,568 with a comma. Once the watcher is
     * attached, this setText runs onTextChanged again.
     */
    protected void update() {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
        nf.setGroupingUsed(false);

        if (mValue !=null) {
            String s = nf.format(mValue);
            editField.setText(s);
        } else
            editField.setText(null);
    }

    public void setError(String error){
        labelField.setError(error);
    }

    public void addTextChangedListener(TextWatcher watcher){
        editField.addTextChangedListener(watcher);
    }

    public  void setOnNumberUpdatedListener(OnNumberUpdatedListener listener){
        updateListener = listener;
    }

    /**
     * Only the keyboard changes here, offering a minus sign just when negative values are allowed;
     * the limit itself is checked in adjust() and the watcher.
     */
    public void setMin(int value) {
        mMinValue =value;
        if (value<0) {
            int textInputType =
                    InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED;
            editField.setRawInputType(textInputType);
        }
        else
            editField.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setMax(int value) {
        mMaxValue =value;
    }

    /**
     * Re-reads the text first so that a value typed since the last parse counts, swapping '.' and
     * ',' to the locale's decimal separator so either key works. A failed parse keeps the previous
     * mValue. Inside the limits the step is applied; below the minimum the value stays and the
     * text is rewritten; above the maximum it is set to the maximum. Example with min 0 and max
     * 10: 7 + 5 gives 10, and 3 - 5 leaves 3.
     */
    protected void adjust(int value) throws IllegalStateException {

        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());

        boolean decimalComma = dfs.getDecimalSeparator()==',';

        if (editField.getText()!=null) {

            String s = decimalComma ?
                    editField.getText()
                            .toString()
                            .replace('.', ',')
                    :
                    editField.getText()
                            .toString()
                            .replace(',', '.');

            try {

                NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());

                // parse reads from the start of the string and may stop early, so "12abc" gives
                // 12.
                Number n = nf.parse(s);

                // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 stays 0.1 rather
                // than its binary expansion.
                if (n != null)
                    mValue = BigDecimal.valueOf(n.doubleValue());

            } catch (ParseException w) { }
        }
        else
            mValue = null;

        if (mValue!=null) {

            labelField.setError(null);
            BigDecimal d = new BigDecimal(value);

            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (( mValue.add(d).compareTo(new BigDecimal(mMaxValue)) <= 0)
                    &&  ( mValue.add(d).compareTo(new BigDecimal(mMinValue)) >= 0) ) {
                mValue = mValue.add(d);
                update();
            } else if (mValue.add(d).compareTo(new BigDecimal(mMinValue)) < 0) {
                update();
            } else if (mValue.add(d).compareTo(new BigDecimal(mMaxValue)) > 0) {
                mValue = new BigDecimal(mMaxValue);
                update();
            }
        }
    }

    /**
     * Assigns only when the values differ or either side is null, so an equal value of another
     * scale (1.00 for 1.0) keeps the old instance. update() runs either way, and its setText
     * passes through the watcher.
     */
    public void setValue(BigDecimal value) {
        if (((mValue == null) || (value == null) || mValue.compareTo(value) != 0))
            mValue = value;

        update();
    }

    /**
     * Parses the text directly with BigDecimal after turning ',' into '.', so "1,5" gives 1.5.
     * Empty text gives null, and text BigDecimal rejects, such as a lone "-", leaves the previous
     * mValue in place.
     */
    public BigDecimal getValue(){
        if ((editField.getText() == null) || editField.getText().toString().isEmpty())
            mValue = null;
        else {
            String s = editField.getText().toString().replace(',', '.');

            try {
                mValue = new BigDecimal(s);
            } catch (Exception e) {
            }
        }

        return mValue;
    }

    /**
     * A lone "-", "." or "," counts as unfinished input and changes nothing. A parse failure flags
     * an error on the label and the field and nulls mValue, and empty text nulls mValue with no
     * error. A value in range becomes mValue and is reported. Out of range, mValue is clamped only
     * if it was null or also out of range; then update() rewrites the text and re-enters here.
     * Example with max 100 and mValue 50: typing 150 reverts the text to 50, but with mValue null
     * it becomes 100.
     */
    protected final TextWatcher numberChange = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());

            BigDecimal bd=null;

            if (s.length()>0) {

                String value = s.toString();

                if (dfs.getDecimalSeparator()==',')
                    value = s.toString().replace('.', ',');
                else
                    value = s.toString().replace(',', '.');

                try {
                    NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
                    if((value.equalsIgnoreCase("-")) || (value.equalsIgnoreCase(".")) || (value.equalsIgnoreCase(","))) {
                        bd = null;
                    } else {
                        Number n = nf.parse(value);
                        if (n != null)
                            bd = BigDecimal.valueOf(n.doubleValue());
                    }
                } catch (Exception e) {
                    bd = null;
                    mValue = null;
                    labelField.setError(Translation.Translate(getContext(), R.string.invalid_number));
                    editField.setError(Translation.Translate(getContext(),R.string.invalid_number));
                }
            }else {
                mValue = null;
                bd = null;
            }

            if (bd != null) {
                labelField.setError(null);
                editField.setError(null);
                if (bd.compareTo(new BigDecimal(mMaxValue)) >= 1) {
                    if ((mValue == null) || (mValue.compareTo(new BigDecimal(mMaxValue)) >= 1)) {
                        mValue = new BigDecimal(mMaxValue);
                    }
                    update();
                } else if (bd.compareTo(new BigDecimal(mMinValue)) <= -1) {
                    if ((mValue == null) || (mValue.compareTo(new BigDecimal(mMinValue)) <= -1))
                        mValue = new BigDecimal(mMinValue);
                    update();
                } else {
                    mValue = bd;
                    if (updateListener!=null)
                        updateListener.OnNumberUpdated(mSelf, mValue);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void setFilters(InputFilter[] filters){
        editField.setFilters(filters);

    }

    /**
     * Goes through the attached watcher like any edit, so the text is parsed, limited and
     * reported.
     */
    public void setText(CharSequence s){
        editField.setText(s);
    }

    public void setLabelAlign(int align){
        setViewAlign(labelField,align);
    }

    public void setContentAlign(int align){
        setViewAlign(editField,align);
    }

    public void setContentWeight(float weight){

        mContentWidth = weight>0 ? 0 : LayoutParams.WRAP_CONTENT;

        if (weight>0)
            mContentLayout.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight,weight));
        else
            mContentLayout.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight));
    }

    public void setSpacing(int spacing){
        separatorField.setLayoutParams(new LayoutParams(spacing, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Styles the edit field only; the label and separator keep the theme's textLabel appearance.
     */
    public void setTextAppearance (Context context, int resid){
        if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M)
            editField.setTextAppearance(context, resid);
        else
            editField.setTextAppearance(resid);
    }

    public String getLabelText(){

        return labelField.getText().toString();
    }

    public void setInterval(int interval){
        mInterval = interval;
    }
}
