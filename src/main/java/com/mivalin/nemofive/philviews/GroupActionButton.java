/*
 * A button row for a form item that reports every action of the item, in list order, to the given
 * listener when tapped, together with the item and its repeater index.
 */
package com.mivalin.nemofive.philviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import businessobjects.MAS.FormAction;
import businessobjects.MAS.FormItem;

import com.mivalin.nemofive.R;

import views.DiscloseImageView;
import views.FormView;

public class GroupActionButton extends LinearLayout {

    private final FormItem mFormItem;
    private final FormView.OnActionListener mActionListener;
    /**
     * Passed back unchanged with each action so the listener knows which repeated instance was
     * tapped; it may be null.
     */
    private final Integer mRepeater;

    public GroupActionButton(Context context, FormItem item, FormView.OnActionListener actionListener, Integer repeater) {
        super(context);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_action_button, this, true);

        mFormItem = item;
        mActionListener = actionListener;
        mRepeater = repeater;

        //Button
        DiscloseImageView btn = findViewById(R.id.formitem_actionbutton);
        btn.setLabelText(mFormItem.component.label);
        // The item's actions are read at click time, so changes to the list after construction
        // still apply; an empty or null list makes the tap do nothing.
        btn.setOnClickListener(view -> {
            if (mFormItem.actions != null && !mFormItem.actions.isEmpty()) {
                for(FormAction action : mFormItem.actions) {
                    mActionListener.OnAction(mFormItem, action, mRepeater);
                }
            }
        });
    }
}
