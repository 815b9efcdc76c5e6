package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

/**
 * Row of a label, a separator and a content TextView, configured from XML attributes or through
 * the setters.
 */
public class LabeledTextView extends LinearLayout {
    public final static int align_left = 0x0001;
    public final static int align_center = 0x0002;
    public final static int align_right = 0x0004;
    public final static int align_top = 0x0008;
    public final static int align_bottom = 0x0010;
    protected float mLabelWeight;
    protected float mContentWeight;
    protected int mLabelAlign;
    protected int mContentAlign;
    protected String mLabelText;
    protected String mContentText;
    protected String mSeparatorText;
    protected int mSpacing;
    protected int mContentMaxLines;
    protected TextView labelField;
    protected TextView separatorField;
    protected TextView contentField;
    private final int mLabelHeight;
    private final int mContentHeight;
    private int mLabelWidth;
    private int mContentWidth;
    private boolean mContentSelectable;

    public LabeledTextView(Context context, String aLabelText, String aContentText, String aSeparatorText) {
        // With null attrs every styled attribute takes its default; setContents then applies the
        // given texts.
        this(context, null);
        setContents(aLabelText, aContentText, aSeparatorText);
    }

    /**
     * @param aLabelText   Text for the label field
     * @param aContentText Text for the content field
     */
    public LabeledTextView(Context context, String aLabelText, String aContentText) {
        this(context, null);
        // The separator is set to an empty string.
        setContents(aLabelText, aContentText, "");
    }

    // This is used to dynamically instanciate LabeledTextView from code.
    // If created from template, the other constructor is used instead.

    public LabeledTextView(Context context) {
        this(context, null);
    }

    public LabeledTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabeledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // read the custom view attributes, and set values here
        TypedArray borrowedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LabeledTextView, defStyleAttr, 0);

        // recycle sits in finally so the TypedArray is returned even if reading an attribute
        // throws.
        try {
            mLabelText = borrowedAttributes.getString(R.styleable.LabeledTextView_labelText);
            if (mLabelText != null) {
                // Only the label text from XML is translated; content and separator texts are used
                // as written.
                mLabelText = Translation.Translate(mLabelText);
            }
            mContentText = borrowedAttributes.getString(R.styleable.LabeledTextView_contentText);
            mSeparatorText = borrowedAttributes.getString(R.styleable.LabeledTextView_separatorText);
            mLabelWeight = borrowedAttributes.getFloat(R.styleable.LabeledTextView_labelWeight, 0);
            mContentWeight = borrowedAttributes.getFloat(R.styleable.LabeledTextView_contentWeight, 0);
            mLabelAlign = borrowedAttributes.getInteger(R.styleable.LabeledTextView_labelAlign, align_center);
            mContentAlign = borrowedAttributes.getInteger(R.styleable.LabeledTextView_contentAlign, align_center);
            mSpacing = borrowedAttributes.getDimensionPixelSize(R.styleable.LabeledTextView_spacing, 0);
            // -1 means no line limit; only positive values are applied to the content field.
            mContentMaxLines = borrowedAttributes.getInteger(R.styleable.LabeledTextView_contentMaxLines, -1);
            mContentSelectable = borrowedAttributes.getBoolean(R.styleable.LabeledTextView_contentSelectable, false);
        }
        finally {
            borrowedAttributes.recycle();
        }

        // Set the initial width and height depending on the configured weight.

        // Settings for horizontal orientation
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            mLabelHeight = LayoutParams.WRAP_CONTENT;
            mContentHeight = LayoutParams.WRAP_CONTENT;
            mLabelWidth = mLabelWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
            mContentWidth = mContentWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;

        }
        // Settings for vertical orientation
        else {
            mLabelWidth = LayoutParams.WRAP_CONTENT;
            mContentWidth = LayoutParams.WRAP_CONTENT;
            mLabelHeight = mLabelWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
            mContentHeight = mContentWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        }

        TypedValue labelStyleAttribute = new TypedValue();
        TypedValue contentStyleAttribute = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.textLabel, labelStyleAttribute, true);
        context.getTheme().resolveAttribute(R.attr.textBody, contentStyleAttribute, true);
        separatorField = new TextView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            separatorField.setTextAppearance(context, labelStyleAttribute.resourceId);
        }
        else {
            separatorField.setTextAppearance(labelStyleAttribute.resourceId);
        }

        // Spacing is applied along the layout axis: as width when horizontal, as height when
        // vertical.
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            separatorField.setLayoutParams(new LinearLayout.LayoutParams(mSpacing, LayoutParams.WRAP_CONTENT));
        }
        else {
            separatorField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mSpacing));
        }

        labelField = new TextView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            labelField.setTextAppearance(context, labelStyleAttribute.resourceId);
        }
        else {
            labelField.setTextAppearance(labelStyleAttribute.resourceId);
        }
        contentField = new TextView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            contentField.setTextAppearance(context, contentStyleAttribute.resourceId);
        }
        else {
            contentField.setTextAppearance(contentStyleAttribute.resourceId);
        }

        if (mContentMaxLines > 0) {
            contentField.setMaxLines(mContentMaxLines);
        }

        if (mLabelWeight > 0) {
            labelField.setLayoutParams(new LinearLayout.LayoutParams(mLabelWidth, mLabelHeight, mLabelWeight));
        }
        else {
            labelField.setLayoutParams(new LinearLayout.LayoutParams(mLabelWidth, mLabelHeight));
        }

        if (mContentWeight > 0) {
            contentField.setLayoutParams(new LinearLayout.LayoutParams(mContentWidth, mContentHeight, mContentWeight));
        }
        else {
            contentField.setLayoutParams(new LinearLayout.LayoutParams(mContentWidth, mContentHeight));
        }

        setViewAlign(labelField, mLabelAlign);
        setViewAlign(contentField, mContentAlign);

        // The order of addView fixes the on-screen order: label, separator, content.
        addView(labelField);
        addView(separatorField);
        addView(contentField);

        // Must run after the children are added; empty or null content hides all three of them.
        setContents(mLabelText, mContentText, mSeparatorText);
        contentField.setTextIsSelectable(mContentSelectable);
    }

    public void setContentSelectable(boolean aSelectable) {
        mContentSelectable = aSelectable;
        contentField.setTextIsSelectable(mContentSelectable);
    }

    /**
     * Values of 0 or less are ignored, so an existing limit cannot be removed here. A null
     * argument throws NullPointerException on unboxing.
     */
    public void setContentMaxLines(Integer aContentMaxLines) {
        if (aContentMaxLines > 0) {
            mContentMaxLines = aContentMaxLines;
            contentField.setMaxLines(mContentMaxLines);
        }
    }

    /**
     * Sets the separator width in pixels; mSpacing is not updated.
     */
    public void setSpacing(int px) {
        separatorField.setLayoutParams(new LinearLayout.LayoutParams(px, LayoutParams.WRAP_CONTENT));
    }

    @SuppressWarnings("unused")
    public void setLabelWeight(float labelWeight) {
        // A weight of 0 or less drops the weight and goes back to WRAP_CONTENT along the layout
        // axis; the size across the axis is kept.
        int labelHeight = mLabelHeight;
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            mLabelWidth = labelWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        }
        else {
            labelHeight = labelWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        }

        if (labelWeight > 0) {
            labelField.setLayoutParams(new LinearLayout.LayoutParams(mLabelWidth, labelHeight, labelWeight));
        }
        else {
            labelField.setLayoutParams(new LinearLayout.LayoutParams(mLabelWidth, labelHeight));
        }
    }

    @SuppressWarnings("unused")
    public void setContentWeight(float contentWeight) {
        int contentHeight = mContentHeight;
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            mContentWidth = contentWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        }
        else {
            contentHeight = contentWeight > 0 ? 0 : LayoutParams.WRAP_CONTENT;
        }

        if (contentWeight > 0) {
            contentField.setLayoutParams(new LinearLayout.LayoutParams(mContentWidth, contentHeight, contentWeight));
        }
        else {
            contentField.setLayoutParams(new LinearLayout.LayoutParams(mContentWidth, contentHeight));
        }
    }

    @SuppressWarnings("unused")
    public void setLabelAlign(int align) {
        setViewAlign(labelField, align);
    }

    @SuppressWarnings("unused")
    public void setContentAlign(int align) {
        setViewAlign(contentField, align);
    }

    /**
     * Changes only the three children; the layout's own visibility stays as it is.
     */
    public void setVisibility(int visibility) {
        labelField.setVisibility(visibility);
        contentField.setVisibility(visibility);
        separatorField.setVisibility(visibility);
    }

    /**
     * Use android native functions for setting when possible (for instance
     * setTextAlignment).
     *
     * @param view  The view to set the alignment for.
     * @param align The align variable to use for the alignemnt.
     */
    private void setViewAlign(TextView view, int align) {
        switch (align) {
            case (align_left): {
                view.setGravity(Gravity.START);
                break;
            }

            case (align_center): {
                view.setGravity(Gravity.CENTER);
                break;
            }

            case (align_right): {
                view.setGravity(Gravity.END);
                break;
            }

            case (align_top): {
                view.setGravity(Gravity.TOP);
                break;
            }

            case (align_bottom): {
                view.setGravity(Gravity.BOTTOM);
                break;
            }
        }
    }

    /**
     * Sets the separator characters to insert between the label and the content field.
     *
     * @param separatorText Data to display in the separator field.
     */
    public void setSeparatorText(String separatorText) {
        separatorField.setText(separatorText);
    }

    /**
     * Sets the text characters to display in the content field.
     *
     * @param contentText Data to display in the content field.
     */
    public void setContentText(String contentText) {
        // Null or empty content hides the label and the separator too, because setVisibility is
        // overridden to act on all three children.
        if (contentText != null && !contentText.isEmpty()) {
            setVisibility(VISIBLE);
        }
        else {
            setVisibility(GONE);
        }
        contentField.setText(contentText);
    }

    /**
     * Sets the text characters to display in the label field.
     *
     * @param labelText Data to display in the label field.
     */
    public void setLabelText(String labelText) {
        labelField.setText(labelText);
    }

    /**
     * Returns a human readable label for the linear layout
     */
    public String getLabelText() {
        return labelField.getText().toString();
    }

    /**
     * Sets all contents at one time.
     *
     * @param labelText     Data to display in the label field.
     * @param contentText   Data to display in the content field.
     * @param separatorText Separator text to insert between the label and text fields.
     */
    public void setContents(String labelText, String contentText, String separatorText) {
        setLabelText(labelText);
        setContentText(contentText);
        setSeparatorText(separatorText);
    }

    /**
     * Sets the label and content at one time; the separator is left unchanged.
     *
     * @param labelText   Data to display in the label field.
     * @param contentText Data to display in the content field.
     */
    public void setContents(String labelText, String contentText) {
        setLabelText(labelText);
        setContentText(contentText);
    }

    public String getContentText() {
        return contentField.getText().toString();
    }

    /**
     * Does nothing when the content is empty. The tag is set only when non-null, so a tag set
     * earlier stays.
     */
    public void linkify(OnClickListener aClickListener, String aTag) {
        String contentString = contentField.getText().toString();

        if (!contentString.isEmpty()) {
            SpannableString content = new SpannableString(contentString);
            // Underlines the whole content text, e.g. characters 0 to 5 for "12345".
            content.setSpan(new UnderlineSpan(), 0, contentString.length(), 0);
            contentField.setText(content);
            contentField.setTextColor(ContextCompat.getColor(getContext(), R.color.linkblue));
            setContentSelectable(false);
            if (aTag != null) {
                contentField.setTag(aTag);
            }
            contentField.setOnClickListener(aClickListener);
        }
    }

    /**
     * Changes the color of the contentField
     *
     * @param resColor The resId for the color to be changed to
     */
    public void setContentColor(int resColor) {
        contentField.setTextColor(ContextCompat.getColor(getContext(), resColor));
    }

    /**
     * Linkify inside this method refers to the android.text.util class, not to the method.
     * Failures are swallowed and the text stays plain.
     */
    public void Linkify() {
        try {
            Linkify.addLinks(contentField, Linkify.ALL);
        }
        catch (Exception ignored) {
            // failures while adding links are ignored
        }
    }
}
