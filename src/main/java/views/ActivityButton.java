package views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.Activitycode;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

/**
 * Button for one activity code: the code's icon above its description, on a rounded background in
 * the code's colour. Inside a task the colour can differ (see Activitycode.getColor).
 */
public class ActivityButton extends LinearLayout {
    private final Activitycode mCode;

    public ActivityButton(Activitycode code, boolean inTask, Context context) {
        super(context);
        mCode = code;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        // With resolveRefs false, typedValue.data holds the attribute's color resource id.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.text_color_tile, typedValue, false);
        int textColor = ContextCompat.getColor(context, typedValue.data);

        IconTextView icon = new IconTextView(context);
        icon.setText(code.getResource());
        icon.setTextColor(textColor);
        int iconSize = (int) Utils.Views.getDpPixels(context, 48);
        addView(icon, new LayoutParams(iconSize, iconSize));

        TextView description = new TextView(context);
        description.setText(code.getDescription());
        description.setTextColor(textColor);
        description.setGravity(Gravity.CENTER);
        addView(description, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(getResources().getDimension(R.dimen.tile_border_radius));
        background.setColor(code.getColor(context, inTask));
        setBackground(background);
    }

    public Activitycode getCode() {
        return mCode;
    }
}
