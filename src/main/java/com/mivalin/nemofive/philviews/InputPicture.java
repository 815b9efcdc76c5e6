/*
 * Form field whose answer is the external code of a stored document, usually a picture. A document
 * found by that code is shown as a Glide-loaded image, a video thumbnail or a type icon, and a
 * missing one as a broken-link image. The capture and select buttons call into MainActivity with a
 * PhotoPickedListener. A single pick becomes this field's answer, while several picks are saved as
 * repeated answers of the form through FormsRegistration. initAnswer must run before the buttons
 * work, because it sets the task and repeater they use and wires their click handler.
 */
package com.mivalin.nemofive.philviews;

import adapters.NemoDbAdapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.Form;
import businessobjects.MAS.FormRoot;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;
import businessobjects.PhotoPickedListener;
import businessobjects.Registration.FormsRegistration;
import businessobjects.Utils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import helpers.GlideApp;

import java.util.List;
import java.util.UUID;

import views.DiscloseImageView;

public class InputPicture extends InputBase
{
  protected final LayoutInflater inflater;
  private final ImageView mValueView;
  private final FormsRegistration mformsRegistration;
  private final UUID mParentId;
  private final Form mForm;
  /**
   * Document currently shown; stays null until a stored, picked or queried code resolves to a
   * document.
   */
  private DmsDocument mImage;

  public InputPicture(Context context, ViewGroup viewGroup, FormSubItem formSubItem, FormRoot formRoot, Form form, OnItemActionListener onItemActionListener, FormsRegistration formsRegistration, UUID parentId)
  {
    super(context, formSubItem, formRoot, onItemActionListener);

    mformsRegistration = formsRegistration;
    mParentId = parentId;
    mForm = form;

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.form_item_picture, this, true);
    setOrientation(LinearLayout.VERTICAL);

    mValueView = findViewById(R.id.formitem_image);

    // Document fields drop the capture button, leaving only picking. Otherwise the option value
    // "capture" or "select" hides the other button.
    if (formSubItem.component.type.equalsIgnoreCase("inputDocument")) {
      View ivAddImg = findViewById(R.id.formitem_add_image);
      ivAddImg.setVisibility(GONE);
    } else if (mFormSubItem.option != null && mFormSubItem.option.value != null) {
      if (mFormSubItem.option.value.equalsIgnoreCase("capture")) {
        View ivPickImg = findViewById(R.id.formitem_select_image);
        ivPickImg.setVisibility(GONE);

      }
      if (mFormSubItem.option.value.equalsIgnoreCase("select")) {
        View ivAddImg = findViewById(R.id.formitem_add_image);
        ivAddImg.setVisibility(GONE);
      }
    }

    // The video marker icon starts hidden and is shown by showThumbnail only for videos.
    View icon = findViewById(R.id.icon);
    icon.setVisibility(GONE);
  }

  public View getValueView()
  {
    return mValueView;
  }

  public void initAnswer(AnswerItem answerItem, Task task, int repeaterNum)
  {
    this.mAnswerItem = answerItem;
    this.mTask = task;
    this.mRepeater = repeaterNum;

    AnswerSubItem answerSubItem = getAnswerSubItem();
    if (answerSubItem != null && answerSubItem.component.getValue() != null) {

      // mOriginalValue is set even when no document matches, so a reset looks up the same code
      // again.
      mImage = NemoApplication.dbHelper.getDocumentByExternalCode(answerSubItem.component.getValue());
      mOriginalValue = answerSubItem.component.getValue();

      if (mImage != null) {
        showThumbnail(mImage, mValueView);
      } else {
        mValueView.setImageDrawable(ContextCompat.getDrawable(mValueView.getContext(), R.drawable.broken_link));
        mValueView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      }
    }

    setPhotoHandler();
  }

  private void setPhotoHandler() {
    DiscloseImageView ivAddImg = findViewById(R.id.formitem_add_image);
    DiscloseImageView ivPickImg = findViewById(R.id.formitem_select_image);

    // Picks are tied to the task's id when a task is set, and to no task otherwise.
    PhotoPickedListener photoPickedListener = new PhotoPickedListener(mTask != null ? mTask._id : null, null, false)
    {
      @Override
      public void onPhotoPicked(List<String> imageCodes) {
        // Several pictures are stored as repeated answers of the form
        if (imageCodes != null && imageCodes.size() > 1) {
          // This field itself is not updated for multiple picks; the registration stores each code
          // as its own repeater entry.
          mformsRegistration.saveRepeaterAnswers(mForm, mRepeater, imageCodes, mParentId);
        } else if (imageCodes != null && imageCodes.size() == 1) {
          // With a task, the task id is passed to the lookup as well.
          if (mTask != null) {
            mImage = NemoApplication.dbHelper.getDocumentByExternalCode(imageCodes.get(0), mTask.getId());
          } else {
            mImage = NemoApplication.dbHelper.getDocumentByExternalCode(imageCodes.get(0));
          }
          // A code that resolves to nothing leaves the view and the answer unchanged; a null or
          // empty list does nothing at all.
          if (mImage != null) {
            showThumbnail(mImage, mValueView);
            addAnswerSubItem(mImage.externalcode, null);
          }
        }
      }

      @Override
      public void onError(String errorMsg) {
        Toast.makeText(getContext(), Translation.Translate(errorMsg), Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onCanceled() {

      }
    };

    View.OnClickListener clickListener = v -> {
      int id = v.getId();
      if (id == R.id.formitem_add_image) {
        ((MainActivity) getContext()).takePhoto(photoPickedListener);
      } else if (id == R.id.formitem_select_image) {
        // Multi-selection is requested only for inputDocument fields. The last flag is true only
        // when no answer is registered yet for the next repeater index and the form's
        // isPictureForm() is not null.
        boolean isMultiAnswer = mFormSubItem.component.type.equalsIgnoreCase("inputDocument");

        boolean allowNewAnswer = mformsRegistration.getRegisteredAnswer(mForm.getId(), mRepeater + 1, mParentId) == null;

        ((MainActivity)getContext()).pickImage(photoPickedListener, isMultiAnswer, allowNewAnswer && mForm.isPictureForm() != null);
      }
    };
    ivAddImg.setOnClickListener(clickListener);
    ivPickImg.setOnClickListener(clickListener);
  }

  private void showThumbnail(DmsDocument image, ImageView imageView) {
    if (imageView.getContext() != null) {
      if (image.isImage()) {
        GlideApp.with(imageView.getContext())
          .load(image.getLocation())
          .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
          .override(400, Target.SIZE_ORIGINAL)
          .error(R.drawable.broken_link)
          .listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
              LogInstrumentation.e("InputPicture", "Error loading image", e);
              NewRelic.recordHandledException(e);
              // Returning false lets Glide go on to apply the error drawable after the failure is
              // logged and reported.
              return false;
            }

          @Override
          public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
          }
        })
          .into(imageView);
      } else if (image.isVideo()) {
        // On API 29 and later, the thumbnail is 400 px wide, as the images, within the view's max
        // height. Older versions use the full-screen thumbnail kind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          Size size = new Size(400, imageView.getMaxHeight());
          Bitmap thumb = Utils.Image.loadThumbnail(Utils.Image.getFilePathByUri(image.getLocation()), size, new CancellationSignal());
          imageView.setImageBitmap(thumb);
        } else {
          Bitmap thumb = Utils.Image.loadThumbnail(Utils.Image.getFilePathByUri(image.getLocation()), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
          imageView.setImageBitmap(thumb);
        }
      } else {
        // Neither image nor video: the document's own icon is shown centered and not scaled up.
        imageView.setImageDrawable(image.getIconDrawable(imageView.getContext()));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      }
    }

    // This runs even without a context, so the video marker always follows the last document
    // passed in.
    View icon = findViewById(R.id.icon);
    icon.setVisibility(image.isVideo() ? VISIBLE : GONE);
  }

  /**
   * Returns null until a document has been resolved.
   */
  public DmsDocument getImage() {
    return mImage;
  }

  @Override
  public void resetAnswer() {
    // An empty original clears the view to transparent. A code that no longer resolves leaves the
    // current picture in place.
    if (!mOriginalValue.isEmpty()) {
      mImage = NemoApplication.dbHelper.getDocumentByExternalCode(mOriginalValue);
      if (mImage != null) {
        showThumbnail(mImage, mValueView);
      }
    } else {
      mValueView.setImageResource(android.R.color.transparent);
    }
  }

  @Override
  public void queryAnswer(Cursor cursor)
  {
    if (cursor != null && cursor.moveToFirst()) {
      try {
        // Unlike the text fields, the queried code is written to the answer directly, since this
        // view has no text watcher.
        String text = NemoDbAdapter.getFieldString(cursor, mValueQueryColumn);
        if (text != null) {
          mImage = NemoApplication.dbHelper.getDocumentByExternalCode(text);
          if (mImage != null) {
            showThumbnail(mImage, mValueView);
            addAnswerSubItem(mImage.externalcode, null);
          }
        }
      } catch (Exception e) {
        LogInstrumentation.w("InputPicture", "Error queryAnswer: " + e.getMessage());
      }
    }
  }
}
