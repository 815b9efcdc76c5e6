package helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point for Glide requests in this app: hands out GlideRequests, which
 * com.bumptech.glide.GeneratedAppGlideModuleImpl makes Glide create.
 */
public final class GlideApp {
    private GlideApp() {
    }

    /**
     * Requests follow the lifecycle of the given context (activity or application).
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
