/*
 * Detects the soft keyboard by watching this layout's height on every global layout pass. It keeps
 * the tallest height seen in the current orientation as the full app height. When the current
 * height plus the title bar height falls below that, the keyboard counts as shown. The listener is
 * called only on a change between shown and hidden. The context must be an Activity so the title
 * bar height can be measured.
 */
package views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

public class SoftKeyboardLinearLayout extends LinearLayout {
    /**
     * Starts at -1 so the first layout with a height change counts as an orientation change and
     * resets the app height.
     */
    private int mCurrentOrientation = -1;
    private int mPreviousHeight;
    /**
     * Tallest height seen since the last orientation change, used as the height with no keyboard.
     */
    private int mAppHeight;
    private int mTitleBarHeight = 0;
    private boolean mIsKeyboardVisible;
    private SoftKeyboardVisibilityChangeListener listener;
    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int currentHeight = SoftKeyboardLinearLayout.this.getHeight();
            // Retried on each pass while still zero or less, since the window may not be measured
            // on early passes.
            if (SoftKeyboardLinearLayout.this.mTitleBarHeight <= 0) {
                SoftKeyboardLinearLayout.this.mTitleBarHeight = SoftKeyboardLinearLayout.this.getTitleBarHeight();
            }

            if (currentHeight != SoftKeyboardLinearLayout.this.mPreviousHeight) {
                SoftKeyboardLinearLayout.this.mPreviousHeight = currentHeight;
                // Rotation changes the full height, so the maximum is reset and rebuilt from the
                // next heights.
                if (SoftKeyboardLinearLayout.this.getContext().getResources().getConfiguration().orientation != SoftKeyboardLinearLayout.this.mCurrentOrientation) {
                    SoftKeyboardLinearLayout.this.mCurrentOrientation = SoftKeyboardLinearLayout.this.getContext().getResources().getConfiguration().orientation;
                    SoftKeyboardLinearLayout.this.mAppHeight = 0;
                }

                if (currentHeight >= SoftKeyboardLinearLayout.this.mAppHeight) {
                    SoftKeyboardLinearLayout.this.mAppHeight = currentHeight;
                }

                // A zero height, for example before layout, gives no visibility event, and without
                // a listener the visible flag is left as it was.
                if (currentHeight != 0) {
                    if (SoftKeyboardLinearLayout.this.listener != null) {
                        // With app height 1800 and title bar 0, a height of 1000 reports show, and
                        // returning to 1800 reports hide.
                        if (SoftKeyboardLinearLayout.this.mAppHeight > currentHeight + SoftKeyboardLinearLayout.this.mTitleBarHeight) {
                            if (!SoftKeyboardLinearLayout.this.mIsKeyboardVisible) {
                                SoftKeyboardLinearLayout.this.mIsKeyboardVisible = true;
                                SoftKeyboardLinearLayout.this.listener.onSoftKeyboardShow();
                            }
                        } else if (SoftKeyboardLinearLayout.this.mIsKeyboardVisible) {
                            SoftKeyboardLinearLayout.this.mIsKeyboardVisible = false;
                            SoftKeyboardLinearLayout.this.listener.onSoftKeyboardHide();
                        }
                    }

                }
            }
        }
    };

    public SoftKeyboardLinearLayout(Context context) {
        super(context);
        this.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public SoftKeyboardLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public SoftKeyboardLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Distance from the top of the visible display frame down to the top of the content view.
     */
    private int getTitleBarHeight() {
        Rect r = new Rect();
        Window window = ((Activity) this.getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        int viewTop = r.top;
        int contentTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        return contentTop - viewTop;
    }

    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Also detaches the layout listener, and setOnSoftKeyboardVisibilityChangeListener does not
     * attach it again, so detection stops for good.
     */
    public void removeOnSoftKeyboardVisibilityChangeListener() {
        this.listener = null;
        this.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }
}
