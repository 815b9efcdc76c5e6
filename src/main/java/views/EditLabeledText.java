/*
 * A horizontal or vertical LinearLayout that pairs a label TextView, a separator TextView used as
 * a fixed-width spacer, and a content row holding an EditText. For phone input on a device with
 * telephony, the content row also holds a dial icon. The constructor reads custom and standard
 * android: attributes, derives child sizes from orientation and weights, adds the children in
 * label, separator, content order, and finally calls init. init sets the label and separator text
 * and calls update, which copies mValue into the field and reports it to the
 * OnTextUpdatedListener. Subclasses can override init to change that start-up path.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

public class EditLabeledText extends LinearLayout {
    /**
     * Receives the view and the value update has just written to the field.
     */
    public interface OnTextUpdatedListener {
        void OnTextUpdated(EditLabeledText v, String text);
    }

    /**
     * Used to read standard android: attributes straight from the AttributeSet, since the
     * styleable covers only the custom ones.
     */
    private static final String ANDROID_NS       = "http://schemas.android.com/apk/res/android";

    /**
     * Alignment codes for setViewAlign; although they are powers of two, setViewAlign matches
     * exactly one code, so a combination such as align_left | align_top (9) changes nothing.
     */
    public static final int     align_left       = 1;

    public static final int     align_center     = 2;

    public static final int     align_right      = 4;

    public static final int     align_top        = 8;

    public static final int     align_bottom     = 16;

    protected TextView          labelField;

    protected EditText          editField;

    protected String mLabelText;
    protected String mSeparatorText;
    /**
     * Value shown by update; it follows typing only once getValue copies the field text back, so
     * update without a prior getValue restores the last set value.
     */
    private String mValue;

    protected int mLabelAlign;
    protected int mSpacing;
    protected float mLabelWeight;
    protected int mLabelWidth;
    protected int mLabelHeight;
    protected LinearLayout mContentLayout;
    protected float mContentWeight;
    protected int mContentWidth;
    protected int mContentHeight;
    protected TextView separatorField;
    /**
     * Enabled background colour, reapplied by setEnabled(true).
     */
    private final int mColor;

    /**
     * No-op default so update can call it without a null check.
     */
    protected OnTextUpdatedListener updateListener = (v, b) -> {
    };

    public EditLabeledText(Context context) {
        this(context, null);
    }

    public EditLabeledText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs the full constructor, and so init, with no value first, then calls init again to show
     * the given label and value; this label is used as given, while an XML label passes through
     * Translation.Translate.
     */
    public EditLabeledText(Context context, String labelText, String content) {
        this(context, null);
        mLabelText = labelText;
        mValue = content;
        init();
    }

    public EditLabeledText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Zero width with weight 1 lets the field fill whatever space its wrapper leaves.
        LayoutParams editFieldParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

        // Recycled in finally so the TypedArray is released even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditLabeledText, defStyle, 0);
        try {
            mLabelText = a.getString(R.styleable.EditLabeledText_label_text);
            mSeparatorText = a.getString(R.styleable.EditLabeledText_spacer_text);
            mValue = a.getString(R.styleable.EditLabeledText_content_text);
            if (mLabelText != null)
                mLabelText = Translation.Translate(mLabelText);
            mLabelWeight = a.getFloat(R.styleable.EditLabeledText_label_width, 0);
            mContentWeight = a.getFloat(R.styleable.EditLabeledText_content_width, 0);
            // Defaults are a centred label, no spacer width and a MATCH_PARENT label height.
            mLabelAlign = a.getInteger(R.styleable.EditLabeledText_label_align, align_center);
            mSpacing = a.getDimensionPixelSize(R.styleable.EditLabeledText_spacer_width, 0);
            mLabelHeight = a.getInteger(R.styleable.EditLabeledText_label_height, LayoutParams.MATCH_PARENT);
        } finally {
            a.recycle();
        }
        // Along the orientation, a positive weight sizes that dimension 0 so LinearLayout shares
        // free space by weight, otherwise it wraps content; across it the content wraps and the
        // label fills the parent, except that a horizontal layout keeps a non-zero label_height.
        if (getOrientation() == HORIZONTAL) {
            if (mLabelHeight == 0) {
                mLabelHeight = LayoutParams.MATCH_PARENT;
            }
            mContentHeight = LayoutParams.WRAP_CONTENT;
            mLabelWidth = mLabelWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
            mContentWidth = mContentWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        } else {
            mLabelWidth = LayoutParams.MATCH_PARENT;
            mContentWidth = LayoutParams.WRAP_CONTENT;
            mLabelHeight = mLabelWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
            mContentHeight = mContentWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        }

        editField = new EditText(context);
        editField.setFocusable(true);
        editField.setFocusableInTouchMode(true);
        editField.setLayoutParams(editFieldParams);
        int inputType = 0;
        // Standard attributes are read only when inflating from XML; a view built in code keeps
        // EditText defaults.
        if (attrs != null) {
            // singleLine defaults to true when the attribute is absent.
            boolean singleline = attrs.getAttributeBooleanValue(ANDROID_NS, "singleLine", true);
            editField.setSingleLine(singleline);
            int maxLines = attrs.getAttributeIntValue(ANDROID_NS, "maxLines", 0);
            if (maxLines > 0)
                editField.setMaxLines(maxLines);
            // An explicit inputType wins; without one, a multi-line field gets
            // sentence-capitalised multi-line text input, and the value is kept to decide on the
            // phone icon below.
            inputType = attrs.getAttributeIntValue(ANDROID_NS, "inputType", 0);
            if (inputType > 0)
                editField.setInputType(inputType);
            else if (!singleline)
                if (maxLines > 0 || maxLines == 0)
                    editField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            int minLines = attrs.getAttributeIntValue(ANDROID_NS, "minLines", 0);
            if (minLines > 0)
                editField.setMinLines(minLines);
        }

        // The disclosure drawable must inflate to a GradientDrawable or the cast throws
        // ClassCastException; its fill is set to the edit colour.
        editField.setBackgroundResource(R.drawable.disclosure);
        GradientDrawable background = (GradientDrawable) editField.getBackground();
        mColor = ContextCompat.getColor(getContext(), R.color.blue_edit_pca);
        background.setColor(mColor);
        // The context-taking overload is used below API 23 (M), where the single-argument form
        // does not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            editField.setTextAppearance(context, R.style.textBody); // deprecated
        }
        else {
            editField.setTextAppearance(R.style.textBody);
        }

        // The theme's textLabel attribute supplies the style for both label and separator.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.textLabel, typedValue, true);
        labelField = new TextView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            labelField.setTextAppearance(context, typedValue.resourceId); // deprecated
        }
        else {
            labelField.setTextAppearance(typedValue.resourceId);
        }
        if (mLabelWeight > 0) {
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight, mLabelWeight));
        } else
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight));
        mContentLayout = new LinearLayout(context);
        if (mContentWeight > 0) {
            LayoutParams contentLayoutParam = new LayoutParams(mContentWidth, mContentHeight, mContentWeight);
            mContentLayout.setLayoutParams(contentLayoutParam);
        } else {
            LayoutParams contentLayoutParam = new LayoutParams(mContentWidth, mContentHeight);
            mContentLayout.setLayoutParams(contentLayoutParam);
        }
        setViewAlign(labelField, mLabelAlign);
        separatorField = new TextView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            separatorField.setTextAppearance(context, typedValue.resourceId); // deprecated
        }
        else {
            separatorField.setTextAppearance(typedValue.resourceId);
        }
        // Sized by the spacer width, so with no text the separator acts as a fixed gap.
        separatorField.setLayoutParams(new LayoutParams(mSpacing, LayoutParams.WRAP_CONTENT));

        // The wrapper takes weight 1 in the content row, so a phone icon added after it keeps its
        // fixed size while the field takes the rest.
        LinearLayout editFieldLayout = new LinearLayout(context);
        editFieldLayout.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        editFieldLayout.addView(editField);
        mContentLayout.addView(editFieldLayout);
        // Only an exact TYPE_CLASS_PHONE input type gets the icon; its side is text size plus
        // twice the tile border radius, so 42 px text and an 8 px radius give a 58 px square.
        if (inputType == InputType.TYPE_CLASS_PHONE && Utils.isTelephonyEnabled(getContext())) {
            final IconTextView iconTextView = new IconTextView(context);
            iconTextView.setTextColor(ContextCompat.getColor(context, R.color.header_tile));
            iconTextView.setText(R.string.phoneicon);
            final float textSize = editField.getPaint().getTextSize();
            int padding = (int) context.getResources().getDimension(R.dimen.tile_border_radius);
            padding = padding * 2;
            LayoutParams params = new LayoutParams(Math.round(textSize) + padding, Math.round(textSize) + padding);
            iconTextView.setLayoutParams(params);
            iconTextView.setOnClickListener(v -> {
                // Empty text is not dialled.
                if (editField.getText().length() > 0) {
                    Utils.callNumber(getContext(), editField.getText().toString());
                }
            });
            mContentLayout.addView(iconTextView);
        }
        // Child order fixes the layout: label, separator, then content.
        addView(labelField);
        addView(separatorField);
        addView(mContentLayout);

        // Runs last so init, including a subclass override, sees every child already built.
        init();
    }

    /**
     * Width becomes 0 or WRAP_CONTENT whatever the orientation, while the label height from
     * construction is kept.
     */
    public void setLabelWeight(float weight) {
        mLabelWidth = weight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        if (weight > 0) {
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight, weight));
        } else
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight));
    }

    /**
     * Casts to LinearLayout.LayoutParams; returns 0 when the label was sized without a weight.
     */
    public float getLabelWeight() {
        LayoutParams layoutParams = (LayoutParams)labelField.getLayoutParams();
        return layoutParams.weight;
    }

    private void setViewAlign(TextView view, int align) {
        switch (align) {
            case align_left:
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            case align_center:
                view.setGravity(Gravity.CENTER);
                break;
            case align_right:
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
            case align_top:
                view.setGravity(Gravity.TOP);
                break;
            case align_bottom:
                view.setGravity(Gravity.BOTTOM);
        }

    }

    /**
     * Overridable start-up hook called at the end of the constructor.
     */
    protected void init() {
        setLabelText(mLabelText);
        setSeparatorText(mSeparatorText);
        update();
    }

    public String getLabelText() {
        return labelField.getText().toString();
    }
    public void setLabelText(String textString) {
        labelField.setText(textString);
    }
    public void setSeparatorText(String textString) {
        separatorField.setText(textString);
    }

    /**
     * Writes mValue to the field and notifies on every call, including during construction.
     */
    protected void update() {
        editField.setText(mValue);
        updateListener.OnTextUpdated(this, mValue);
    }

    public void setInputType(int inputType) {
        editField.setInputType(inputType);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Makes the field non-focusable so a tap cannot start text entry and instead reaches l;
        // the layout itself gets no listener.
        editField.setFocusable(false);
        editField.setOnClickListener(l);
    }

    public void setValue(String value) {
        // The guard only skips assigning an equal value; update runs either way, so the field is
        // rewritten and the listener notified even when nothing changed.
        if ((mValue != null && !mValue.equals(value)) || (mValue == null && value != null)) {
            mValue = value;
        }
        update();
    }

    public String getValue() {
        // Copies the field text back into mValue, so later update calls show what was typed.
        mValue = editField.getText().toString();
        return mValue;
    }

    /**
     * Replaces all existing filters, including a length limit from setMaxLength.
     */
    public void setFilters(InputFilter[] filters) {
        editField.setFilters(filters);
    }

    public void setText(CharSequence textString) {
        editField.setText(textString);
    }

    public void setLabelAlign(int align) {
        setViewAlign(labelField, align);
    }

    public void setContentAlign(int align) {
        setViewAlign(editField, align);
    }

    public void setContentWeight(float weight) {
        mContentWidth = weight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        if (weight > 0) {
            mContentLayout.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight, weight));
        } else
            mContentLayout.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight));

    }

    public float getContentWeight() {
        LayoutParams layoutParams = (LayoutParams)mContentLayout.getLayoutParams();
        return layoutParams.weight;
    }

    /**
     * Changes only the separator's width; mSpacing keeps the constructor value.
     */
    public void setSpacing(int spacing) {
        separatorField.setLayoutParams(new LayoutParams(spacing, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces all existing filters, including any from setFilters, with this single length limit.
     */
    public void setMaxLength(int maxLength) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        editField.setFilters(FilterArray);
    }

    /**
     * The error is shown on the label, not on the field.
     */
    public void setError(CharSequence error) {
        labelField.setError(error);
    }

    public EditText getEditField() {
        return editField;
    }

    public void setSingleLine(boolean singleline) {
        editField.setSingleLine(singleline);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the edit field is disabled; the layout's own enabled state is left alone, and
        // isEnabled reports the field's state.
        editField.setEnabled(enabled);
        // mutate gives this field its own drawable state, so the colour change does not reach
        // other views using the same drawable resource.
        GradientDrawable background = (GradientDrawable) editField.getBackground().mutate();
        if (enabled)
            background.setColor(mColor);
        else
            background.setColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
    }

    @Override
    public boolean isEnabled() {
        return editField.isEnabled();
    }
}
