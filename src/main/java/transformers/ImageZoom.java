package transformers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import businessobjects.DMS.DmsDocument;

import com.mivalin.nemofive.NemoApplication;

import views.TouchImageView;
import workers.BitmapDownloadTask;

/**
 * Grows a thumbnail into a full-size image over its container, and shrinks it back when the
 * expanded image is tapped.
 */
public class ImageZoom {
    private final int mAnimDuration;
    private Animator mCurrentAnimator;

    public ImageZoom(int animDuration) {
        mAnimDuration = animDuration;
    }

    /**
     * The image is the document with the given external code: the local copy when there is one,
     * otherwise it is downloaded at the container's size. The expanded view must lie in the
     * container, at its top left. A null thumbnail shows the image without the growing
     * animation.
     */
    public void zoomImageFromThumb(final View container, final ImageView thumbView, final TouchImageView expandedImageView, String externalcode) {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        DmsDocument document = NemoApplication.dbHelper.getDocumentByExternalCode(externalcode);
        if (document != null) {
            document.loadImage(expandedImageView);
        } else {
            new BitmapDownloadTask(null, null, expandedImageView,
                    Math.max(container.getWidth(), container.getHeight())).getDocument(externalcode);
        }

        // Both rectangles are taken relative to the container.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        container.getGlobalVisibleRect(finalBounds, globalOffset);
        if (thumbView != null) {
            thumbView.getGlobalVisibleRect(startBounds);
        } else {
            startBounds.set(finalBounds);
        }
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // The start rectangle gets the final aspect ratio, widened or heightened around the
        // thumbnail's centre, so the image scales evenly in both directions.
        final float startScale;
        if (finalBounds.width() == 0 || finalBounds.height() == 0 || startBounds.width() == 0 || startBounds.height() == 0) {
            startScale = 1f;
            startBounds.set(finalBounds);
        } else if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        if (thumbView != null) {
            thumbView.setAlpha(0f);
        }
        expandedImageView.setVisibility(View.VISIBLE);
        expandedImageView.setPivotX(0f);
        expandedImageView.setPivotY(0f);

        animate(expandedImageView, startBounds, startScale, finalBounds, 1f, null);

        expandedImageView.setOnClickListener(view -> {
            if (mCurrentAnimator != null) {
                mCurrentAnimator.cancel();
            }
            animate(expandedImageView, finalBounds, 1f, startBounds, startScale, () -> {
                if (thumbView != null) {
                    thumbView.setAlpha(1f);
                }
                expandedImageView.setVisibility(View.GONE);
            });
        });
    }

    /**
     * Moves and scales the view from the from-rectangle to the to-rectangle; onDone runs when the
     * animation ends or is cancelled.
     */
    private void animate(View view, Rect from, float fromScale, Rect to, float toScale, final Runnable onDone) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(view, View.X, from.left, to.left))
                .with(ObjectAnimator.ofFloat(view, View.Y, from.top, to.top))
                .with(ObjectAnimator.ofFloat(view, View.SCALE_X, fromScale, toScale))
                .with(ObjectAnimator.ofFloat(view, View.SCALE_Y, fromScale, toScale));
        set.setDuration(mAnimDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            // Also called after a cancel.
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        set.start();
        mCurrentAnimator = set;
    }
}
