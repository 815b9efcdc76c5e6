/*
 * IconTextView variant that replaces the base icon typeface with the extra icon typeface after the
 * base setup has run.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import businessobjects.FontIconTypefaceHolder;

public class IconExtraTextView extends IconTextView {

    public IconExtraTextView(Context context) {
        this(context, null);
    }

    public IconExtraTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(FontIconTypefaceHolder.getTypefaceExtra());
    }
}
