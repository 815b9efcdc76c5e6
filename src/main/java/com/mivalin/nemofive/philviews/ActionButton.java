package com.mivalin.nemofive.philviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.FormAction;
import businessobjects.MAS.FormSubItem;

import com.mivalin.nemofive.R;

import views.DiscloseImageView;

/**
 * Form button showing the sub item's component label. A tap sends every action of the sub item,
 * in list order, to the action listener. It registers no answer of its own and no form variables.
 */
public class ActionButton extends InputBase {

    public ActionButton(Context context, ViewGroup formItem, FormSubItem formSubItem, OnItemActionListener actionListener) {
        super(context, formSubItem, null, actionListener);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_action_button, this, true);

        DiscloseImageView btn = findViewById(R.id.formitem_actionbutton);
        btn.setLabelText(formSubItem.component.label);
        btn.setOnClickListener(view -> {
            // With no actions a tap does nothing.
            if (mFormSubItem.actions != null) {
                for (FormAction action : mFormSubItem.actions) {
                    doAction(action);
                }
            }
        });
    }

    public void initAnswer(AnswerItem answerItem) {
        mAnswerItem = answerItem;
    }
}
