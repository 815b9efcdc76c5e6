/*
 * Shows a drawing canvas, tinted and sized from the component's width and height in dp, with a
 * button that clears both the canvas and the answer. An existing answer is decoded from base64,
 * with any text up to the first comma stripped first. A new drawing is stored as base64 PNG only
 * when drawingToAnswer is called and the view reports it is signed, not on each stroke.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.Task;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import views.DiscloseImageView;
import views.DrawingView;

public class InputDrawing extends InputBase {
    protected final LayoutInflater inflater;
    private final DrawingView mValueView;

    public InputDrawing(Context context, ViewGroup formItem, FormSubItem formSubItem, FormRoot rootForm,
                        OnItemActionListener actionListener) {
        super(context, formSubItem, rootForm, actionListener);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_drawing, this, true);
        // Switches to vertical orientation after inflation, overriding the horizontal layout set
        // by InputBase.
        this.setOrientation(VERTICAL);
        mValueView = this.findViewById(R.id.formitem_drawing);
        DiscloseImageView clearDrawing = this.findViewById(R.id.formitem_clear_drawing);
        LinearLayout drawingBackground = this.findViewById(R.id.drawing_background);
        GradientDrawable shape = (GradientDrawable) drawingBackground.getBackground();
        shape.setColor(ContextCompat.getColor(getContext(), R.color.blue_edit_pca));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) drawingBackground.getLayoutParams();

        // Each dimension is overridden only for positive values; otherwise the size from the
        // layout file stays.
        if(formSubItem.component.height!=null && formSubItem.component.height>0) {
            layoutParams.height = (int) Utils.Views.getDpPixels(getContext(), formSubItem.component.height);
        }

        if(formSubItem.component.width!=null && formSubItem.component.width>0) {
            layoutParams.width = (int) Utils.Views.getDpPixels(getContext(), formSubItem.component.width);
        }

        drawingBackground.setLayoutParams(layoutParams);

            // Clearing wipes the canvas, removes the stored answer and sets the linked variable to
            // null.
            clearDrawing.setOnClickListener(v -> {
                mValueView.clear();
                removeAnswer();
            });
    }

    public View getValueView() {
        return mValueView;
    }

    public void initAnswer(AnswerItem answerItem, Task task, int repeater) {
        mAnswerItem = answerItem;
        mTask = task;
        mRepeater = repeater;
        AnswerSubItem itemDb = getAnswerSubItem();
        if (itemDb != null && itemDb.component.getValue() != null) {
            //keep initial value
            mOriginalValue = itemDb.component.getValue();
            // Drops everything up to and including the first comma, so "prefix,payload" becomes
            // "payload". The stripped string is what resetAnswer decodes later.
            if(mOriginalValue.contains(",")){
                mOriginalValue =mOriginalValue.substring(mOriginalValue.indexOf(",")+1);
            }
            final Bitmap btValue = Utils.Image.decodeBase64(mOriginalValue);
            // post queues setBitmap to run later on the view's thread instead of during
            // initAnswer.
            mValueView.post(() -> mValueView.setBitmap(btValue));
        }
    }

    /**
     * Encodes the canvas as PNG with quality 75 and stores it through addAnswerSubItem, which also
     * fires the item's actions. Nothing is stored while the view reports it is unsigned.
     */
    public void drawingToAnswer() {
        if (!mValueView.isSigned()) return;
        addAnswerSubItem(Utils.Image.encodeTobase64(mValueView.getBitmap(), Bitmap.CompressFormat.PNG, 75), null);
    }

    @Override
    public void resetAnswer() {
        // An empty original value means there was no stored drawing, so the canvas is cleared
        // instead of decoded.
        if (!mOriginalValue.isEmpty()) {
            final Bitmap btValue = Utils.Image.decodeBase64(mOriginalValue);
            mValueView.setBitmap(btValue);
        } else {
            mValueView.clear();
        }
    }

    /**
     * Decodes the first row's column as base64 without stripping a comma prefix, and does not
     * write an answer.
     */
    @Override
    public void queryAnswer(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) return;
        try {
            final String value = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
            if (value != null) {
                final Bitmap btValue = Utils.Image.decodeBase64(value);
                mValueView.setBitmap(btValue);
            }
        } catch (Exception ex) {
            LogInstrumentation.w("InputDrawing", "Error queryAnswer: " + ex.getMessage());
        }
    }
}
