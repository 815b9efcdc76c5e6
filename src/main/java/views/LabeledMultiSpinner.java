/*
 * Shows a label, a separator and a MultiSpinner in one LinearLayout, with the spinner wrapped in
 * an inner LinearLayout that carries the content size and weight. The constructor builds the child
 * views, then init() fills in the label and separator text, and update() selects the option that
 * matches the initial value. setValue and getValue keep mValue in step with the spinner: setValue
 * selects by a case-insensitive match, and getValue reads the current selection back. The weight,
 * alignment and spacing setters replace the layout params or the gravity of the child views after
 * construction.
 */
package views;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivalin.nemofive.R;

import java.util.List;

public class LabeledMultiSpinner extends LinearLayout {
    /**
     * Single-bit alignment flags for setViewAlign; a combination such as align_left | align_top
     * (9) matches no case there and leaves the gravity unchanged.
     */
    public final static int align_left = 0x0001;
    public final static int align_center = 0x0002;
    public final static int align_right = 0x0004;
    public final static int align_top = 0x0008;
    public final static int align_bottom = 0x0010;
    protected float mContentWeight;
    protected float mLabelWeight;
    protected int mLabelAlign;
    protected int mLabelWidth;
    protected int mLabelHeight;
    protected int mSpacing;
    protected int mContentWidth;
    protected int mContentHeight;
    protected String mLabelText;
    protected String mSeparatorText;
    protected TextView labelField;
    protected LinearLayout mContentLayout;
    protected MultiSpinner editField;
    protected TextView separatorField;
    private String mValue;
    private List<String> mOptions;

    public LabeledMultiSpinner(Context context, String aLabelText, String aValue, List<String> aOptions) {
        super(context);
        mLabelText = aLabelText;
        mOptions = aOptions;
        mValue = aValue;

        // Settings for horizontal orientation
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            // A LinearLayout built from code starts out horizontal, so this branch is the one
            // taken here. The weight fields still hold Java's default 0 during the constructor, so
            // the label and content widths resolve to WRAP_CONTENT.
            mLabelHeight = LinearLayout.LayoutParams.FILL_PARENT;
            mContentHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
            mLabelWidth = mLabelWeight > 0 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
            mContentWidth = mContentWeight > 0 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;

        }
        // Settings for vertical orientation
        else {
            mLabelWidth = LinearLayout.LayoutParams.FILL_PARENT;
            mContentWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
            mLabelHeight = mLabelWeight > 0 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
            mContentHeight = mContentWeight > 0 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        editField = new MultiSpinner(context, mValue, mOptions);
        editField.setMultiSelect(false);
        TypedValue labelStyleAttribute = new TypedValue();
        // Resolves the theme's textLabel attribute to a style resource; both the label and the
        // separator use this style, so they render alike.
        context.getTheme().resolveAttribute(R.attr.textLabel, labelStyleAttribute, true);
        labelField = new TextView(context);
        // Below API 23 only the two-argument setTextAppearance exists; newer levels use the
        // single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            labelField.setTextAppearance(context, labelStyleAttribute.resourceId);
        }
        else {
            labelField.setTextAppearance(labelStyleAttribute.resourceId);
        }
        if (mLabelWeight > 0) {
            labelField.setLayoutParams(new LinearLayout.LayoutParams(mLabelWidth, mLabelHeight, mLabelWeight));
        }
        else {
            labelField.setLayoutParams(new LinearLayout.LayoutParams(mLabelWidth, mLabelHeight));
        }
        mContentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams lp;
        if (mContentWeight > 0) {
            lp = new LinearLayout.LayoutParams(mContentWidth, mContentHeight, mContentWeight);
        }
        else {
            lp = new LinearLayout.LayoutParams(mContentWidth, mContentHeight);
        }
        mContentLayout.setLayoutParams(lp);
        // mLabelAlign is still 0 here and matches no case in setViewAlign, so the label keeps its
        // default gravity until setLabelAlign is called.
        setViewAlign(labelField, mLabelAlign);

        separatorField = new TextView(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            separatorField.setTextAppearance(context, labelStyleAttribute.resourceId);
        }
        else {
            separatorField.setTextAppearance(labelStyleAttribute.resourceId);
        }
        // mSpacing is still 0 here, so the separator starts zero pixels wide until setSpacing
        // replaces these params.
        separatorField.setLayoutParams(new LinearLayout.LayoutParams(mSpacing, LayoutParams.WRAP_CONTENT));

        // A width of 0 with weight 1 lets the spinner take all the width that its inner layout
        // gives it.
        editField.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mContentLayout.addView(editField);

        addView(labelField);
        addView(separatorField);
        addView(mContentLayout);

        // Runs last because it writes into the child views created above.
        init();
    }

    public void setLabelWeight(float labelWeight) {
        // Only the width switches between 0 and WRAP_CONTENT, and the height keeps mLabelHeight.
        // The weight is not stored in mLabelWeight, so getLabelWeight reads it back from the
        // layout params, which give 0 when unweighted.
        mLabelWidth = labelWeight > 0 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;

        if (labelWeight > 0) {
            labelField.setLayoutParams(new LinearLayout.LayoutParams(mLabelWidth, mLabelHeight, labelWeight));
        }
        else {
            labelField.setLayoutParams(new LinearLayout.LayoutParams(mLabelWidth, mLabelHeight));
        }
    }

    public float getLabelWeight() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) labelField.getLayoutParams();
        return lp.weight;
    }

    private void setViewAlign(TextView view, int align) {
        switch (align) {
            case (align_left): {
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                break;
            }

            case (align_center): {
                view.setGravity(Gravity.CENTER);
                break;
            }

            case (align_right): {
                view.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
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

    protected void init() {
        setLabelText(mLabelText);
        setSeparatorText(mSeparatorText);
        update();
    }

    public String getLabelText() {
        return labelField.getText().toString();
    }

    public void setLabelText(String labelText) {
        labelField.setText(labelText);
    }

    public void setSeparatorText(String separatorText) {
        separatorField.setText(separatorText);
    }

    /**
     * Selects the first adapter item that equals mValue ignoring case; for example, the value
     * "red" selects the item "Red". With no adapter, a null value or no match, the selection is
     * left alone. Items are cast to String, so a non-String item throws ClassCastException.
     */
    private void update() {
        Adapter adapter = editField.getAdapter();
        if (adapter != null && mValue != null) {
            for (int position = 0; position < adapter.getCount(); position++) {
                if (mValue.equalsIgnoreCase((String) adapter.getItem(position))) {
                    editField.setSelection(position);
                    break;
                }
            }
        }
    }

    public void setValue(String aValue) {
        // Whichever branch is taken, mValue ends up equal to aValue, and update() then moves the
        // spinner to it. A null aValue leaves the selection as it was.
        if ((mValue == null) || (!mValue.equals(aValue) && mValue != null) || (mValue == null && aValue != null) ) {
            mValue = aValue;
        }
        update();
    }

    public String getValue() {
        // Caches the live selection in mValue so that a later update() reselects it.
        mValue = (String) editField.getSelectedItem();
        return mValue;
    }

    public void setLabelAlign(int align) {
        setViewAlign(labelField, align);
    }

    public void setContentWeight(float contentWeight) {
        // As with the label, only the width follows the weight; the height stays mContentHeight.
        mContentWidth = contentWeight > 0 ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;

        if (contentWeight > 0) {
            mContentLayout.setLayoutParams(new LinearLayout.LayoutParams(mContentWidth, mContentHeight,
                    contentWeight));
        }
        else {
            mContentLayout.setLayoutParams(new LinearLayout.LayoutParams(mContentWidth, mContentHeight));
        }

    }

    public float getContentWeight() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentLayout.getLayoutParams();
        return lp.weight;
    }

    /**
     * Sets the separator's width in pixels, replacing its params outright.
     */
    public void setSpacing(int px) {
        separatorField.setLayoutParams(new LinearLayout.LayoutParams(px, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The error indicator appears on the label TextView, not on the spinner.
     */
    public void setError(CharSequence error) {
        labelField.setError(error);
    }

    public MultiSpinner getEditField() {
        return editField;
    }

    /**
     * Only the spinner is enabled or disabled; the label and this layout's own enabled flag are
     * untouched, and isEnabled reports the spinner's state.
     */
    public void setEnabled(boolean enabled) {
        editField.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return editField.isEnabled();
    }

    public void setSelection(int position) {
        editField.setSelection(position);
    }

    public Object getSelectedItem() {
        return editField.getSelectedItem();
    }

}
