/*
 * Inflates the disclose layout into itself and keeps its icon, label and content text views, then
 * tints the disclosure background and fills in the two texts. Unlike DiscloseTextView, it reads no
 * XML attributes, translates nothing and never changes visibility when content is empty.
 */
package views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivalin.nemofive.R;

public class DiscloseView extends LinearLayout {

    private final IconTextView mIconView;
    private final TextView mLabelView;
    private final TextView mContentView;

    public DiscloseView(Context context, String labelText, String contentText, int color) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.disclose, this, true);

            mIconView = findViewById(R.id.icon_text);
            mLabelView = findViewById(R.id.label_text);
            mContentView = findViewById(R.id.content_text);
            setBackgroundResource(R.drawable.disclosure);
            setBackgroundColor(color);
            setContents(labelText,contentText);
    }

    public void setIconResource(String iconResource)
    {
        // The icon is given as a string and shown as text in the icon view.
        mIconView.setText(   iconResource);
    }
    @Override
    public void setBackgroundColor(int color)
    {
        // mutate separates this background from the shared resource state, so only this view is
        // recolored. A null background throws inside the try and is caught and printed.
        GradientDrawable drawable = (GradientDrawable)this.getBackground();
        try {
            drawable.mutate();
            drawable.setColor(color);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setContents( String labelText, String contentText)
    {
        mLabelView.setText(labelText);
        mContentView.setText(contentText);

    }
    public void setContentTextColor(int color){
        mContentView.setTextColor(color);
    }

    public void setIconColor(int color) {
        mIconView.setTextColor(color);
    }

    public void setContentText(String content) {
        mContentView.setText(content);
    }

}
