/*
 * A full-width footer row, with 5dp above and below, that shows the item's group description;
 * without a description, the label keeps whatever text the form_item_footer layout defines.
 */
package com.mivalin.nemofive.philviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import businessobjects.MAS.FormItem;
import businessobjects.Utils;

import com.mivalin.nemofive.R;

public class GroupFooter extends LinearLayout {

    protected final LayoutInflater inflater;

    public GroupFooter(Context context, FormItem item) {
        super(context);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_footer, this, true);

        setOrientation(HORIZONTAL);
        // The view sets its own LinearLayout params, so it is meant to be added to a LinearLayout
        // parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) Utils.Views.getDpPixels(context, 5), 0, (int) Utils.Views.getDpPixels(context, 5));
        setLayoutParams(params);

        TextView textLabel = findViewById(R.id.formitem_textlabel);

        if (item.group != null && item.group.description != null) {
            textLabel.setText(item.group.description);
        }
    }
}
