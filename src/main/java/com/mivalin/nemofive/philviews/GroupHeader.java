/*
 * A themed, centred header tile for a form section. The private constructor does the shared setup:
 * it inflates the layout, sets full width with the tile_title_height dimension as height and 5dp
 * vertical margins, and sets the background from the header_tile_color theme attribute. Each
 * public constructor then fills the label, either from a registered answer's component name plus
 * an optional repeater label such as "2/3", or from a form item's group title. Answers uses the
 * answer-based form.
 */
package com.mivalin.nemofive.philviews;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.FormItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

public class GroupHeader extends LinearLayout {

    protected final LayoutInflater inflater;

    private GroupHeader(Context context) {
        super(context);

        TypedValue typedValue = new TypedValue();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_header, this, true);

        setOrientation(HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.tile_title_height));
        params.setMargins(0, (int) Utils.Views.getDpPixels(context, 5), 0, (int) Utils.Views.getDpPixels(context, 5));
        setLayoutParams(params);
        setGravity(Gravity.CENTER);

        // Resolves the theme attribute to a resource id so the background follows the active
        // theme.
        context.getTheme().resolveAttribute(R.attr.header_tile_color, typedValue, true);

        setBackgroundResource(typedValue.resourceId);
    }

    public GroupHeader(Context context, RegisteredAnswer item, String repeater) {
        this(context);

        TextView textLabel = findViewById(R.id.formitem_textlabel);

        if (item.component != null && item.component.name != null) {
            // The repeater label is null for single instances; Utils.join combines it with the
            // name using a space.
            textLabel.setText(Utils.join(" ", item.component.name, repeater));
        }
    }

    public GroupHeader(Context context, FormItem item) {
        this(context);

        TextView textLabel = findViewById(R.id.formitem_textlabel);

        // If there is no group or title, the label keeps the layout's default text.
        if (item.group != null && item.group.title != null) {
            textLabel.setText(item.group.title);
        }
    }
}
