/*
 * Compound view that inflates the info_badge layout and keeps its icon and text views, so callers
 * can set the icon from a string resource and the badge text directly. Its only constructor takes
 * an AttributeSet.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivalin.nemofive.R;

public class InfoBadge extends RelativeLayout {
    private final IconTextView mIcon;
    private final TextView mText;

    public InfoBadge(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attach set to true, inflate returns this view as the root, so the cast to
        // RelativeLayout holds.
        RelativeLayout view = (RelativeLayout) factory.inflate(R.layout.info_badge, this, true);

        mIcon = view.findViewById(R.id.iconTextView);
        mText = view.findViewById(R.id.badgeTextView);
    }

    public void setIconText(int resource)
    {
        mIcon.setText(resource);
    }

    public void setBadgeText(String text)
    {
        mText.setText(text);
    }


}
