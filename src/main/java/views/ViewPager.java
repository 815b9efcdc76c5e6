package views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The AndroidX ViewPager under the project's own name, as the layouts inflate it.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
