/*
 * Holds stateless static helpers that each pass straight through to one platform or AndroidX call:
 * three build notification, job and media-session objects, three assign fields of a
 * BitmapFactory.Options, two forward saveAttributeDataForStyleable to a RecyclerView or a
 * ViewPager2, and one does nothing. None depends on another, so they can be called in any order.
 */
package businessobjects;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public final class NewerApiWrappers {
    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        // flags is 0 or JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, which also triggers
        // on changes to uris below this one.
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static void doNothing() {
    }

    /**
     * Sets the config the decode reports; the other setters set the preferred and reported color
     * spaces.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void saveAttributeDataForStyleable(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveAttributeDataForStyleable(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        // outColorSpace is a field that a decode fills in, so a value set here can be replaced
        // when these options are next used to decode.
        options.outColorSpace = colorSpace;
    }
}
