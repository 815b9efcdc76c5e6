/*
 * Composite text field made of an EditText in an inner layout with weight 1 and an icon button
 * placed after it. For a plain text-password field the button toggles masking; otherwise it clears
 * the text. init copies android: XML attributes onto the field, resolves and translates the hint,
 * and picks a multi-line input type when no inputType is given. It decides the password mode and
 * the icon once, from that XML inputType. Most public methods pass calls to the inner EditText,
 * addTextChangedListener keeps at most one watcher of its own, and setEnabled switches the
 * background between the viewColor color and grey.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

public class ClearEditText  extends LinearLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * The -1 starting value is always overwritten in init before anything reads it.
     */
    private int mColor = -1;
    protected LinearLayout mContentLayout;
    private EditText mTextEdit;
    /**
     * Kept as a field so hideClearButton can change the button's visibility later.
     */
    private IconTextView mImgRemoveButton;

    /**
     * Set only in init from the XML inputType. Later calls to setInputType or setRawInputType do
     * not change it, so the icon and click behavior stay as chosen at creation.
     */
    private Boolean mIsPassword;
    /**
     * The one watcher this wrapper tracks, so the next addTextChangedListener call can remove it.
     */
    private TextWatcher mTextWatcher;

    public ClearEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Runs from every constructor. When attrs is null, every attribute step is skipped and the
     * field is focusable, uses its default input type and gets the trash icon.
     */
    void init(final Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ClearEditText,
                defStyleAttr, 0);
        try {
            mColor = ContextCompat.getColor(context, a.getResourceId(R.styleable.ClearEditText_viewColor, R.color.blue_edit_pca));
        } finally {
            a.recycle();
        }

        mTextEdit = new EditText(context);

        // Starts false so a field without attributes, or without an inputType, gets clear
        // behavior.
        mIsPassword = false;
        boolean focusable;

        if (attrs != null) {
            String attrValue = attrs.getAttributeValue(ANDROID_NS, "hint");
            if (attrValue != null) {
                if (attrValue.startsWith("@")) {
                    int id = attrs.getAttributeResourceValue(ANDROID_NS, "hint", 0);
                    attrValue = mTextEdit.getResources().getString(id);
                }
                // The hint, once any resource reference is resolved, passes through
                // Translation.Translate before display.
                mTextEdit.setHint(Translation.Translate(attrValue));
            }

            attrValue = attrs.getAttributeValue(ANDROID_NS, "imeActionLabel");
            if (attrValue != null) {
                if (attrValue.startsWith("@")) {
                    int id = attrs.getAttributeResourceValue(ANDROID_NS, "imeActionLabel", 0);
                    attrValue = mTextEdit.getResources().getString(id);
                }
                int actionId = attrs.getAttributeIntValue(ANDROID_NS, "imeActionId", -1);
                mTextEdit.setImeActionLabel(attrValue, actionId);
            }

            int imeOptions = attrs.getAttributeIntValue(ANDROID_NS, "imeOptions", 0);
            mTextEdit.setImeOptions(imeOptions);

            // maxLines is read before inputType because the default input type below depends on
            // it.
            int maxLines = attrs.getAttributeIntValue(ANDROID_NS, "maxLines", 0);
            if (maxLines > 0)
                mTextEdit.setMaxLines(maxLines);

            int inputType = attrs.getAttributeIntValue(ANDROID_NS, "inputType", 0);
            if (inputType > 0) {
                mTextEdit.setInputType(inputType);
                // Only this exact value turns on the eye toggle. Other password types, such as
                // numberPassword (18) or textVisiblePassword (145), keep the trash icon.
                mIsPassword = inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (maxLines > 1 || maxLines == 0) {       // by default  lines > 1 is a multiline
                // Applies only when no inputType is given. If maxLines is absent (0) or greater
                // than 1, the field becomes multi-line text with sentence capitals. With
                // maxLines="1" the default single-line type remains.
                mTextEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            int minLines = attrs.getAttributeIntValue(ANDROID_NS, "minLines", 0);
            if (minLines > 0)
                mTextEdit.setMinLines(minLines);

            int maxLength = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 0);
            if (maxLength > 0) {
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                mTextEdit.setFilters(FilterArray);
            }
        }

        // Focusable defaults to true both when there are no attributes and when the attribute is
        // absent.
        focusable = (attrs == null) || attrs.getAttributeBooleanValue(ANDROID_NS, "focusable", true);
        mTextEdit.setFocusable(focusable);

        mTextEdit.setGravity(Gravity.TOP);


        mContentLayout = new LinearLayout(context);


        // "-2" is how wrap_content appears in the raw attributes. Any other height, such as
        // match_parent or a fixed size, makes the inner layout and field fill the height.
        if (attrs != null &&
                !attrs.getAttributeValue(ANDROID_NS, "layout_height")
                        .equals(Integer.toString(LinearLayout.LayoutParams.WRAP_CONTENT))
                ) {

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            lp.setMargins(0, 0, 0, 0);
            mContentLayout.setLayoutParams(lp);
            mTextEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {


            mContentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            mTextEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Format Pane
        mContentLayout.addView(mTextEdit);
        // Set before the text size is read, so the icon box matches the styled text.
        setTextAppearance(context, R.style.textBody);


        mImgRemoveButton = new IconTextView(context);


        mImgRemoveButton.setTextColor(ContextCompat.getColor(context, R.color.header_tile));
        // The icon is chosen once: an eye for the password type, a trash glyph for everything
        // else.
        if (mIsPassword)
            mImgRemoveButton.setText(R.string.eyeicon);
        else
            mImgRemoveButton.setText(R.string.trashicon);

        float mTextSize = mTextEdit.getPaint().getTextSize();


        int borderitempadding = (int) context.getResources().getDimension(R.dimen.tile_border_radius);
        // Square side = rounded text size + 2 × padding. For example, 14 px text and a 6 px
        // dimension give 26 px.
        mImgRemoveButton.setLayoutParams(new LinearLayout.LayoutParams(Math.round(mTextSize) + (borderitempadding * 2), Math.round(mTextSize) + (borderitempadding * 2)));

        // onclick is a field initializer, already assigned because Java runs it before the
        // constructor calls init.
        mImgRemoveButton.setOnClickListener(onclick);

        // Format le fond du champ
        mTextEdit.setBackgroundResource(R.drawable.disclosure);
        // mutate() keeps the color change private to this field. setEnabled later recolors the
        // same mutated instance.
        final GradientDrawable bd = (GradientDrawable) mTextEdit.getBackground().mutate();
        bd.setColor(mColor);
        this.addView(mContentLayout);
        this.addView(mImgRemoveButton);

    }

    public void setText(String text) {
        mTextEdit.setText(text);
    }

    public void setError(CharSequence error) {
        mTextEdit.setError(error);
    }

    public Editable getText() {
        return mTextEdit.getText();
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEnterListener) {
        mTextEdit.setOnEditorActionListener(onEnterListener);
    }

    @SuppressWarnings("deprecation")
    public void setTextAppearance(Context context, int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            mTextEdit.setTextAppearance(context, resId);
        else
            mTextEdit.setTextAppearance(resId);
    }

    /**
     * Replaces rather than adds: calling with A and then B leaves only B attached. Passing null
     * removes the current watcher and attaches nothing. Watchers attached through getTextEditView
     * are not tracked here.
     */
    public void addTextChangedListener(final TextWatcher watcher) {
        if (mTextWatcher != null)
            mTextEdit.removeTextChangedListener(mTextWatcher);
        mTextWatcher = watcher;
        if (watcher != null)
            mTextEdit.addTextChangedListener(watcher);
    }

    public void setInputType(int type) {
        mTextEdit.setInputType(type);
    }

    public void setFilters(InputFilter[] FilterArray) {
        mTextEdit.setFilters(FilterArray);
    }

    public void setText(Editable text) {
        mTextEdit.setText(text);
    }

    public Integer getSelectionStart() {
        return mTextEdit.getSelectionStart();
    }

    public Integer getSelectionEnd() {
        return mTextEdit.getSelectionEnd();
    }

    public Editable getEditableText() {
        return mTextEdit.getEditableText();
    }

    /**
     * mColor always holds a resolved color, so re-enabling restores the XML viewColor or the blue
     * default. Only the inner field's enabled state changes.
     */
    public void setEnabled(boolean enabled) {
        // Format enable ou non du champ
        mTextEdit.setEnabled(enabled);
        GradientDrawable bd = (GradientDrawable) mTextEdit.getBackground();
        if (enabled)
            bd.setColor(mColor);
        else
            bd.setColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
    }

    /**
     * Values of 0 or less are ignored. A positive value replaces all existing filters with one
     * length filter.
     */
    public void setMaxLength(int maxLength) {
        if (maxLength > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            mTextEdit.setFilters(FilterArray);
        }
    }

    public void setMaxLines(int maxLines) {
        mTextEdit.setMaxLines(maxLines);
    }

    /**
     * Focus is turned off so taps reach the listener instead of opening text entry.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mTextEdit.setFocusable(false);
        mTextEdit.setOnClickListener(listener);
    }

    public void setRawInputType(int type) {
        mTextEdit.setRawInputType(type);
    }

    public void setOnTouchListener(View.OnTouchListener touchListener) {
        mTextEdit.setOnTouchListener(touchListener);
    }

    public void setSelection(int index) {
        mTextEdit.setSelection(index);
    }

    /**
     * Returns the inner field itself. Changes made through it bypass the wrapper's bookkeeping,
     * such as the tracked watcher.
     */
    public TextView getTextEditView() {
        return mTextEdit;
    }

    /**
     * GONE frees the button's width, which the weighted inner layout then takes up.
     */
    public void hideClearButton(boolean hide) {
        if (hide)
            mImgRemoveButton.setVisibility(GONE);
        else
            mImgRemoveButton.setVisibility(VISIBLE);
    }

    /**
     * In password mode a null transformation means the text is visible. setInputType applies a
     * PasswordTransformationMethod for the password variation, so the first tap reveals the text
     * and the next masks it again. Otherwise the text is cleared, but only while the field is
     * enabled.
     */
    private final OnClickListener onclick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mIsPassword) {
                if (mTextEdit.getTransformationMethod() != null)
                    mTextEdit.setTransformationMethod(null);
                else
                    mTextEdit.setTransformationMethod(new PasswordTransformationMethod());
            } else {
                if (mTextEdit.isEnabled()) {
                    mTextEdit.setText("");
                }
            }
        }
    };
}
