/*
 * Row or column that shows a single-line label and an icon glyph on a rounded, colored background,
 * with the icon either before or after the label. The three-argument constructor, which the other
 * constructors reach through this(...), reads the title, icon, alignment, color and order from the
 * DiscloseImageView styleable. It translates the title unless in edit mode, sizes the label for
 * the orientation and adds both children. setBackgroundColor and setEnabled recolor the same
 * background drawable, and mColor holds the color to restore when the view is enabled again. mName
 * is a plain tag that callers set and read back.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

public class DiscloseImageView extends LinearLayout {

    /**
     * The values are separate bits, but setViewAlign matches one value at a time, so a combined
     * value matches no case and leaves the gravity unchanged.
     */
    public static final int align_left = 1;
    public static final int align_center = 2;
    public static final int align_right = 4;
    public static final int align_top = 8;

    public static final int align_bottom = 16;

    /**
     * Last color successfully applied. setEnabled(true) restores it after being disabled.
     */
    private int mColor;


    private String mName;


    protected TextView mImageField=null;
    private final TextView mLabelField;

    /**
     * Builds with default attributes, then sets the label and icon text from the arguments.
     */
    public DiscloseImageView(Context context, String titre, String icon) {

        this(context, null);
        setContents(titre, icon);
    }

    public DiscloseImageView(Context context) {
        this(context, null);
    }

    public DiscloseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscloseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int mAlign;
        String mTitle;
        String mIcon;
        boolean mIconFirst;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DiscloseImageView, defStyleAttr, 0);
        try {
            mTitle = a.getString(R.styleable.DiscloseImageView_titleText);
            // isInEditMode() stops the layout editor preview from calling Translation.
            if (mTitle != null && !isInEditMode())
                mTitle = Translation.Translate(mTitle);
            mAlign = a.getInteger(R.styleable.DiscloseImageView_align, align_center);
            mIcon = a.getString(R.styleable.DiscloseImageView_iconText);
            mColor = ContextCompat.getColor(context, a.getResourceId(R.styleable.DiscloseImageView_viewColor, R.color.light_grey_pca));
            mIconFirst = a.getBoolean(R.styleable.DiscloseImageView_iconFirst, false);
        } finally {
            a.recycle();
        }

        int margin_right = 0;
        int margin_bottom = 0;
        LinearLayout.LayoutParams lp;
        // lp1 = label
        int lp1_width = LayoutParams.WRAP_CONTENT;
        int lp1_height = 0;
        if (getOrientation() == HORIZONTAL) {
            lp1_width = 0;
            lp1_height = LinearLayout.LayoutParams.WRAP_CONTENT;
            margin_right = (int) Utils.Views.getDpPixels(context, 5);
        } else {
            margin_bottom = (int) Utils.Views.getDpPixels(context, 5);
        }

        TypedValue theme = new TypedValue();
        // Resolves the theme's textBody attribute to the style resource id used for the label's
        // appearance.
        context.getTheme().resolveAttribute(R.attr.textBody, theme, true);

        mLabelField = new TextView(context);
        mLabelField.setSingleLine(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            mLabelField.setTextAppearance(context, theme.resourceId);
        else
            mLabelField.setTextAppearance(theme.resourceId);
        mImageField = new IconTextView(context);

        // The weighted parameters are set only for a non-empty title. Otherwise the label keeps
        // the defaults given by addView.
        if (mTitle != null && !mTitle.isEmpty()) {
            lp = new LinearLayout.LayoutParams(lp1_width, lp1_height, 1);             // Poids à 1 pour occuper tout l'espace disponible
            // With the icon first, the gap goes on the label's left, between icon and label.
            // Otherwise it goes on the label's right.
            if (mIconFirst)
                lp.setMargins(margin_right, 0, 0, margin_bottom);
            else
                lp.setMargins(0, 0, margin_right, margin_bottom);

            mLabelField.setLayoutParams(lp);
        }
        setViewAlign(mLabelField, mAlign);
        if (mIconFirst) {
            addView(mImageField);
            addView(mLabelField);
        } else {
            addView(mLabelField);
            addView(mImageField);
        }
        // The background must be a GradientDrawable before the overridden setBackgroundColor casts
        // it.
        setBackgroundResource(R.drawable.disclosure);
        setBackgroundColor(mColor);
        setContents(mTitle, mIcon);
        // The icon box adds the padding only once. For example, 14 px text with a 6 px dimension
        // gives a 20 px square. With no icon text, the icon view is hidden.
        if (mIcon != null) {
            float mTextSize = mLabelField.getPaint().getTextSize();
            int borderitempadding = (int) context.getResources().getDimension(R.dimen.tile_border_radius);
            mImageField.setLayoutParams(new LinearLayout.LayoutParams(Math.round(mTextSize) + (borderitempadding), Math.round(mTextSize) + (borderitempadding)));
        } else
            mImageField.setVisibility(View.GONE);
    }

    /**
     * mutate() keeps the change private to this view. mColor is updated only when setColor
     * succeeds, and exceptions are printed and not rethrown.
     */
    @Override
    public void setBackgroundColor(int color) {
        final GradientDrawable bd = (GradientDrawable) this.getBackground().mutate();
        try {
            bd.setColor(color);
            mColor = color;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Disabling fills the background with transparent but keeps mColor, so enabling again restores
     * the previous color.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        final GradientDrawable bd = (GradientDrawable) this.getBackground();
        if (enabled) {
            bd.setColor(mColor);
        } else {
            bd.setColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }
    }

    public void setLabelAlign(int align) {
        setViewAlign(mLabelField, align);
    }

    /**
     * Applies the visibility to both children as well. Making the view VISIBLE therefore also
     * shows an icon that was hidden at construction.
     */
    @Override
    public void setVisibility(int v) {
        mLabelField.setVisibility(v);
        mImageField.setVisibility(v);
        super.setVisibility(v);
    }

    /**
     * Values other than the five constants leave the current gravity unchanged.
     */
    private void setViewAlign(TextView view, int align) {

        switch (align) {
            case align_left:
                view.setGravity(Gravity.LEFT);
                break;
            case align_center:
                view.setGravity(Gravity.CENTER);
                break;
            case align_right:
                view.setGravity(Gravity.RIGHT);
                break;
            case align_top:
                view.setGravity(Gravity.TOP);
                break;
            case align_bottom:
                view.setGravity(Gravity.BOTTOM);
                break;
        }
    }


    /**
     * Takes the glyph text and shows it as the icon view's text.
     */
    public void setIconResource(String iconname) {
        mImageField.setText(iconname);
    }

    public void setIconVisibility(int visibility) {
        mImageField.setVisibility(visibility);
    }

    public void setLabelText(String text) {
        mLabelField.setText(text);
    }

    public String getLabelText() {
        return mLabelField.getText().toString();
    }

    public void setContents(String mTitle, String mIcon) {
        setLabelText(mTitle);
        mImageField.setText(mIcon);
    }


    /**
     * Only stored and returned. Nothing else in this class reads it.
     */
    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

}
