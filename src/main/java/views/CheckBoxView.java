package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Check box with an extra name string that stays null until setName is called.
 */
public class CheckBoxView extends AppCompatCheckBox {
    private String mName;

    public CheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
