/*
 * Builds a label and content text pair in code inside a LinearLayout, reading text, weights,
 * alignments, maximum content lines and a color resource from XML attributes. The constructor
 * sizes both child TextViews from the layout orientation and weights, styles them from the theme's
 * textLabel and textBody appearances, then sets the disclosure background and tints it. Setters
 * later replace layout params, gravity, text and tint on the same two fields. Setting content text
 * also shows or hides both fields, depending on whether the content is empty.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

// Label and content text pair shown on a disclosure background
public class DiscloseTextView extends LinearLayout {

    /**
     * Align codes are distinct bits, but getViewAlign matches only single codes. A combined value
     * such as 9 (left and top) falls to -1 and leaves the field's gravity as it was.
     */
    public static final int align_left = 1;
    public static final int align_center = 2;
    public static final int align_right = 4;
    public static final int align_top = 8;
    public static final int align_bottom = 16;

    protected TextView mImageField;
    protected TextView labelField;
    protected TextView contentField;

    protected String mLabelText;
    protected String mContentText;
    protected float  mLabelWeight;
    protected float  mContentWeight;
    protected int   mLabelAlign;
    protected int   mContentAlign;
    protected int   mContentMaxLines;
    protected int   mColor;

    /**
     * Heights are fixed once in the constructor from the orientation. The weight setters change
     * only the widths, so those two fields cannot be final.
     */
    private final int mLabelHeight;
    private final int mContentHeight;
    private int mLabelWidth;
    private int mContentWidth;

    /**
     * Runs the attribute constructor with no attributes first, so the color and texts passed here
     * replace the defaults it applied.
     */
    public DiscloseTextView(Context context, String labelText, String contentText, int color) {
        this(context, null);
        setBackgroundColor(color);
        setContents(labelText, contentText);
    }


    public DiscloseTextView(Context context) {
        this(context, null);
    }

    public DiscloseTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscloseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only the label text goes through Translation.
        TypedArray styled = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DiscloseTextView, defStyleAttr, 0);


        try {
            mLabelText = styled.getString(R.styleable.DiscloseTextView_labelText);
            if (mLabelText != null)
                mLabelText = Translation.Translate(mLabelText);

            mContentText = styled.getString(R.styleable.DiscloseTextView_contentText);
            mLabelWeight = styled.getFloat(R.styleable.DiscloseTextView_labelWeight, 0);
            mContentWeight = styled.getFloat(R.styleable.DiscloseTextView_contentWeight, 0);
            mLabelAlign = styled.getInteger(R.styleable.DiscloseTextView_labelAlign, align_center);
            mContentAlign = styled.getInteger(R.styleable.DiscloseTextView_contentAlign, align_center);
            // The default of -1 means no limit, since only positive values reach setMaxLines.
            mContentMaxLines = styled.getInteger(R.styleable.DiscloseTextView_contentMaxLines, -1);
            mColor = ContextCompat.getColor(context, styled.getResourceId(R.styleable.DiscloseTextView_viewColor, R.color.transparent));
        } finally {
            styled.recycle();
        }

        // Orientation was already read from the attributes by the super constructor. Along the
        // main axis a weighted field gets size 0 so the weight alone divides the free space. For
        // example, horizontal weights 1 and 2 give the label a third of the width and the content
        // two thirds.
        if( getOrientation() == LinearLayout.HORIZONTAL )
        {
            mLabelHeight = LayoutParams.MATCH_PARENT;
            mContentHeight = LayoutParams.WRAP_CONTENT;
            mLabelWidth = (mLabelWeight>0)?0:LayoutParams.WRAP_CONTENT;
            mContentWidth = (mContentWeight>0)?0:LayoutParams.WRAP_CONTENT;
        }
        else
        {
            mLabelWidth = LayoutParams.MATCH_PARENT;
            mContentWidth = LayoutParams.WRAP_CONTENT;
            mLabelHeight = (mLabelWeight>0)?0:LayoutParams.WRAP_CONTENT;
            mContentHeight = (mContentWeight>0)?0:LayoutParams.WRAP_CONTENT;
        }

        TypedValue lvalue = new TypedValue();
        TypedValue cvalue = new TypedValue();

        // Each attribute resolves to a text appearance style id, which is applied to the matching
        // field below.
        context.getTheme().resolveAttribute(R.attr.textLabel, lvalue, true);
        context.getTheme().resolveAttribute(R.attr.textBody, cvalue, true);


        labelField = new TextView(context);
        // The context overload is used below API 23, where the single-argument form is not
        // available.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            labelField.setTextAppearance(context, lvalue.resourceId);
        }
        else {
            labelField.setTextAppearance(lvalue.resourceId);
        }

        contentField = new TextView(context);
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            contentField.setTextAppearance(context, cvalue.resourceId);
        }
        else {

            contentField.setTextAppearance(cvalue.resourceId);
        }

        if( mContentMaxLines > 0)
            contentField.setMaxLines(mContentMaxLines);

        if(mLabelWeight > 0)
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight, mLabelWeight));
        else
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight));

        if(mContentWeight > 0)
            contentField.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight, mContentWeight));
        else
            contentField.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight));

        setLabelAlign(mLabelAlign);
        setContentAlign(mContentAlign);

        // Adding the label first places it before the content, to the left or above depending on
        // orientation.
        addView(labelField);
        addView(contentField);

        // The resource must be attached before tinting, because setBackgroundColor recolors
        // whatever background is currently set.
        setBackgroundResource(R.drawable.disclosure);
        setBackgroundColor(mColor);
        // Content text absent from the attributes is null here, which hides both fields through
        // setContentText.
        setContents(mLabelText, mContentText);
    }

    public void setContentMaxLines(Integer maxline)
    {
        // Zero or negative values are ignored and keep the previous limit.
        if( maxline > 0) {
            mContentMaxLines = maxline;
            contentField.setMaxLines(mContentMaxLines);
        }
    }

    public void setError( String error )
    {

        // The error indicator is attached to the label, not the content field.
        labelField.setError( error );
    }

    @Override
    public void setBackgroundColor(int color)
    {
        mColor = color;
        // Mutating before setColor keeps the tint off other views sharing the disclosure
        // drawable's state. A null background throws inside the try and is only printed, with
        // mColor still updated.
        GradientDrawable drawable = (GradientDrawable)this.getBackground();
        try {
            drawable = (GradientDrawable)drawable.mutate();
            drawable.setColor(mColor);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setLabelWeight(float labelWeight)
    {
        // Only the width is recomputed, and the height chosen in the constructor is kept. A weight
        // of zero or less drops the weight and wraps the width.
        mLabelWidth = (labelWeight>0)?0:LayoutParams.WRAP_CONTENT;
        if(labelWeight > 0)
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight, labelWeight));
        else
            labelField.setLayoutParams(new LayoutParams(mLabelWidth, mLabelHeight));
    }

    public void setContentWeight(float contentWeight)
    {
        // Mirrors setLabelWeight for the content field.
        mContentWidth = (contentWeight>0)?0:LayoutParams.WRAP_CONTENT;
        if(contentWeight > 0)
            contentField.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight, contentWeight));
        else
            contentField.setLayoutParams(new LayoutParams(mContentWidth, mContentHeight));
    }

    public void setLabelAlign(int labelAlign)
    {
        setViewAlign( labelField, labelAlign);

    }

    public void setContentAlign(int contentAlign)
    {
        setViewAlign( contentField , contentAlign);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // super is not called, so the layout itself keeps its visibility and background; only the
        // two fields are hidden or shown.
        labelField.setVisibility(visibility);
        contentField.setVisibility(visibility);
    }

    private void setViewAlign( TextView v, int align )
    {
        int gravity = getViewAlign(align);
        if ( gravity > -1)
        {
            v.setGravity(gravity);
        }
    }

    public void setContentText(String content) {
        // Null or empty content hides the label too, through the overridden setVisibility.
        if( content == null || content.isEmpty())
            setVisibility(GONE);
        else
            setVisibility(VISIBLE);

        contentField.setText(content);
    }

    public void setLabelText(String content) {
        labelField.setText(content);
    }

    public void setContents( String labelText, String contentText)
    {
        setLabelText(labelText);
        setContentText(contentText);
    }
    public void setContentTextColor(int color){
        contentField.setTextColor(color);
    }

    // Maps an align code to a gravity, or -1 for an unknown code
    private int getViewAlign( int aligncode)
    {
        switch (aligncode)
        {
            case align_center:
                return Gravity.CENTER;
            case align_bottom:
                return Gravity.BOTTOM;
            case align_top:
                return Gravity.TOP;
            case align_left:
                return Gravity.LEFT| Gravity.CENTER_VERTICAL;
            case align_right:
                return Gravity.RIGHT| Gravity.CENTER_VERTICAL;
            default:
                return -1;
        }

    }
}
