/*
 * Text view that shows glyphs from the icon typeface supplied by FontIconTypefaceHolder, centred
 * and auto-sized uniformly to fit its bounds.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import businessobjects.FontIconTypefaceHolder;

public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview it keeps the default typeface, gravity and sizing.
        if (isInEditMode()) return;
        this.setTypeface(FontIconTypefaceHolder.getTypeface());
        this.setGravity(Gravity.CENTER);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
