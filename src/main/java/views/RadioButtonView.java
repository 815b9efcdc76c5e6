/*
 * A radio button that also carries a name string, which callers can set and read next to the usual
 * radio button behaviour.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class RadioButtonView extends AppCompatRadioButton {
    private String mName;

    public RadioButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
