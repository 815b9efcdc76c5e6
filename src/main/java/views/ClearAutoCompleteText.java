/*
 * Composite input that puts an AutoCompleteTextView inside an inner layout with weight 1, so it
 * takes all spare width, and adds an icon after it that empties the text when clicked. Each
 * constructor runs init, which copies a set of android: XML attributes onto the inner field (hint,
 * IME settings, input type, line counts, max length, focusable) and then fills the field's rounded
 * background with the viewColor color. The public methods pass their calls on to the inner field,
 * so callers reach text, listeners, the adapter and errors through this wrapper. setEnabled also
 * switches the background between that color and grey.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivalin.nemofive.R;

public class ClearAutoCompleteText extends LinearLayout {

    /**
     * Platform attributes that the custom styleable does not declare are read straight from the
     * raw AttributeSet under this namespace.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Holds a resolved color value, not a resource id, so setEnabled can reapply it without
     * another lookup.
     */
    private int mColor;
    protected LinearLayout mContentLayout;
    private AutoCompleteTextView mTextEdit;

    public ClearAutoCompleteText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ClearAutoCompleteText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ClearAutoCompleteText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * attrs is null when the view is built from code. In that case the attribute block and the
     * fill-height branch are skipped, and the field keeps the widget defaults.
     */
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {

        // The viewColor attribute is read as a color resource id and resolved to a color once,
        // here. Without it, blue_edit_pca is used.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ClearEditText,
                defStyleAttr, 0);
        // The try/finally recycles the TypedArray even if resolving the color throws for a bad
        // resource id.
        try {
            mColor = ContextCompat.getColor(context, a.getResourceId(R.styleable.ClearEditText_viewColor, R.color.blue_edit_pca));
        } finally {
            a.recycle();
        }
        mTextEdit = new AutoCompleteTextView(context);
        // A threshold of 1 shows suggestions as soon as one character is typed.
        mTextEdit.setThreshold(1);

        if (attrs != null) {
            String attrValue;
            attrValue = attrs.getAttributeValue(ANDROID_NS, "hint");
            if (attrValue != null) {
                // A value starting with "@" is the raw form of a resource reference, not the text
                // itself, so the id is read and resolved to its string.
                if (attrValue.startsWith("@")) {                                     // pas de traduction ici
                    int id = attrs.getAttributeResourceValue(ANDROID_NS, "hint", 0);
                    attrValue = mTextEdit.getResources().getString(id);
                }
                mTextEdit.setHint(attrValue);
            }

            attrValue = attrs.getAttributeValue(ANDROID_NS, "imeActionLabel");
            if (attrValue != null) {
                if (attrValue.startsWith("@")) {
                    int id = attrs.getAttributeResourceValue(ANDROID_NS, "imeActionLabel", 0);
                    attrValue = mTextEdit.getResources().getString(id);
                }
                // imeActionId falls back to -1 when absent, and the label is still applied with
                // that id.
                int actionId = attrs.getAttributeIntValue(ANDROID_NS, "imeActionId", -1);
                mTextEdit.setImeActionLabel(attrValue, actionId);
            }

            // imeOptions is applied even when absent, which sets it to 0 and replaces whatever the
            // field had.
            int imeOptions = attrs.getAttributeIntValue(ANDROID_NS, "imeOptions", 0);
            mTextEdit.setImeOptions(imeOptions);

            int inputType = attrs.getAttributeIntValue(ANDROID_NS, "inputType", 0);
            // The > 0 test keeps the field's default input type when the attribute is missing.
            if (inputType > 0)
                mTextEdit.setInputType(inputType);

            int maxLines = attrs.getAttributeIntValue(ANDROID_NS, "maxLines", 0);
            if (maxLines > 0)
                mTextEdit.setMaxLines(maxLines);

            int minLines = attrs.getAttributeIntValue(ANDROID_NS, "minLines", 0);
            if (minLines > 0)
                mTextEdit.setMinLines(minLines);

            int maxLength = attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 0);
            if (maxLength > 0) {
                // Replaces any existing filters with one length filter.
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxLength);
                mTextEdit.setFilters(FilterArray);
            }

            // Defaults to true when the attribute is absent.
            boolean focusable = attrs.getAttributeBooleanValue(ANDROID_NS, "focusable", true);
            mTextEdit.setFocusable(focusable);

        }

        mContentLayout = new LinearLayout(context);

        // "-1" is how match_parent appears in the raw attributes. When the wrapper fills its
        // parent's height, the inner layout and field stretch to fill it too. Otherwise both wrap
        // their content.
        if (attrs != null &&
                attrs.getAttributeValue(ANDROID_NS, "layout_height")
                        .equals("-1")
                ) {
            mContentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            mTextEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mContentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
            mTextEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mTextEdit.setGravity(Gravity.TOP);
        // Format Pane
        mContentLayout.addView(mTextEdit);
        // Must run before the text size is read below, because the style sets the size used for
        // the icon box.
        setTextAppearance(context, R.style.textBody);

        final IconTextView img = new IconTextView(context);

        img.setTextColor(ContextCompat.getColor(context, R.color.header_tile));
        img.setText(R.string.trashicon);

        // The icon is a square of text size plus twice the padding dimension. For example, 16 px
        // text with an 8 px dimension gives 16 + 16 = 32 px per side.
        float mTextSize = mTextEdit.getPaint().getTextSize();

        int borderitempadding = (int) context.getResources().getDimension(R.dimen.tile_border_radius);
        img.setLayoutParams(new LinearLayout.LayoutParams(Math.round(mTextSize) + (borderitempadding * 2), Math.round(mTextSize) + (borderitempadding * 2)));
        // onclick is an instance field initializer, which Java runs right after super() returns
        // and before init, so it is already set here.
        img.setOnClickListener(onclick);

        // Format le fond du champ
        mTextEdit.setBackgroundResource(R.drawable.disclosure);
        // mutate() gives this field its own drawable state, so recoloring does not change other
        // views that use the same drawable. The cast requires the disclosure drawable to be a
        // GradientDrawable.
        final GradientDrawable bd = (GradientDrawable) mTextEdit.getBackground().mutate();
        bd.setColor(mColor);
        // Adding the content first places the icon after the field.
        this.addView(mContentLayout);
        this.addView(img);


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

    /**
     * The Context overload is deprecated from API 23 (M), so it is only used on older releases.
     */
    @SuppressWarnings("deprecation")
    public void setTextAppearance(Context context, int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            mTextEdit.setTextAppearance(context, resId);
        else
            mTextEdit.setTextAppearance(resId);
    }

    public void addTextChangedListener(TextWatcher watcher) {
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
     * Only the inner field is disabled, and super is not called. getBackground returns the
     * drawable already mutated in init, so the new color stays local to this field.
     */
    public void setEnabled(boolean enabled) {
        // Format enable ou non du champ
        mTextEdit.setEnabled(enabled);
        GradientDrawable bd = (GradientDrawable) mTextEdit.getBackground();
        if (enabled) {
            // Si on a affecté une couleur en propriété de la vue on ne lui applique pas la couleur par défaut :
            if (mColor != 0) {
                bd.setColor(mColor);
            } else {
                bd.setColor(ContextCompat.getColor(getContext(), R.color.blue_edit_pca));
            }
        } else
            bd.setColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
    }

    public void setMaxLines(int maxLines) {
        mTextEdit.setMaxLines(maxLines);
    }

    /**
     * Focus is turned off so a tap goes to the listener instead of starting text entry. The
     * listener is set on the inner field, not on the wrapper.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mTextEdit.setFocusable(false);
        mTextEdit.setOnClickListener(listener);
    }

    /**
     * The bound requires the adapter to be both a ListAdapter and Filterable, as
     * AutoCompleteTextView needs in order to filter suggestions.
     */
    public <T extends ListAdapter & Filterable > void setAdapter(T list) {
        mTextEdit.setAdapter(list);
    }

    /**
     * Clearing happens only while the field is enabled, so a disabled field keeps its text.
     * Setting "" still notifies any text watchers.
     */
    private final OnClickListener onclick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mTextEdit.isEnabled()) {
                mTextEdit.setText("");
            }
        }
    };

    /**
     * Called when the user picks a suggestion from the dropdown.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mTextEdit.setOnItemClickListener(listener);
    }
}
