/*
 * A typed request builder that wraps each chaining method of Glide's RequestBuilder so that it
 * returns GlideRequest<T> instead of the base type. Every override delegates to the superclass and
 * casts the result. The casts rely on the superclass returning this builder or a copy of the same
 * runtime class, which the constructors and clone() keep as GlideRequest. Instances come from
 * GlideRequests.as(). Options, listeners, thumbnails and the model are then set by chaining calls
 * on one builder.
 */
package helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * A {@link com.bumptech.glide.RequestBuilder} whose chained methods return {@code GlideRequest}.
 *
 * @param <T> The type of resource that will be loaded. See
 *            {@link com.bumptech.glide.RequestBuilder} for more details.
 */
public class GlideRequest<T> extends RequestBuilder<T> implements Cloneable {

    /**
     * Copies the settings of another builder under a new resource type. getDownloadOnlyRequest
     * uses it to turn this request into a File request.
     */
    GlideRequest(@NonNull Class<T> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Used by GlideRequests.as() to start a fresh builder tied to that manager and context.
     */
    GlideRequest(@NonNull Glide glide,
            @NonNull RequestManager requestManager,
            @NonNull Class<T> transcodeClass,
            @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @NonNull
    protected GlideRequest<File> getDownloadOnlyRequest() {
        // apply() is overridden below to return GlideRequest, so the File-typed copy needs no
        // cast. DOWNLOAD_ONLY_OPTIONS is inherited from the superclass.
        return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> sizeMultiplier(float sizeMultiplier) {
        // Like each method below, this only narrows the return type. The work happens in the
        // superclass, and the cast lets a chain such as sizeMultiplier(0.5f).centerCrop() keep
        // returning GlideRequest.
        return (GlideRequest<T>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    @SuppressWarnings({"deprecation", "unchecked"})
  /*
   * Please refer to RequestBuilder and RequestOptions for further documentation.
   */
    public GlideRequest<T> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (GlideRequest<T>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    @NonNull
    @SuppressWarnings({"deprecation", "unchecked"})
  /*
   * Please refer to RequestBuilder and RequestOptions for further documentation.
   */
    public GlideRequest<T> useAnimationPool(boolean flag) {
        return (GlideRequest<T>) super.useAnimationPool(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> onlyRetrieveFromCache(boolean flag) {
        // The flag is passed to the superclass unchanged; only the return type differs.
        return (GlideRequest<T>) super.onlyRetrieveFromCache(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideRequest<T>) super.diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> priority(@NonNull Priority priority) {
        return (GlideRequest<T>) super.priority(priority);
    }

    /**
     * Placeholder, fallback and error each come in two forms, one taking a drawable resource id
     * and one taking a nullable Drawable. Each form only narrows the return type.
     */
    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> placeholder(@DrawableRes int resourceId) {
        return (GlideRequest<T>) super.placeholder(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> placeholder(@Nullable Drawable drawable) {
        return (GlideRequest<T>) super.placeholder(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> fallback(@DrawableRes int resourceId) {
        return (GlideRequest<T>) super.fallback(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> fallback(@Nullable Drawable drawable) {
        return (GlideRequest<T>) super.fallback(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> error(@DrawableRes int resourceId) {
        return (GlideRequest<T>) super.error(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> error(@Nullable Drawable drawable) {
        return (GlideRequest<T>) super.error(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> theme(@Nullable Resources.Theme theme) {
        return (GlideRequest<T>) super.theme(theme);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> skipMemoryCache(boolean skip) {
        return (GlideRequest<T>) super.skipMemoryCache(skip);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> override(int width, int height) {
        // Width and height go to the superclass as given. The single-int overload below passes one
        // size that is used for both sides.
        return (GlideRequest<T>) super.override(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> override(int size) {
        return (GlideRequest<T>) super.override(size);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> signature(@NonNull Key key) {
        return (GlideRequest<T>) super.signature(key);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> GlideRequest<T> set(@NonNull Option<Y> option, @NonNull Y y) {
        // The type parameter Y ties the value to its option, so passing a value of the wrong type
        // fails at compile time.
        return (GlideRequest<T>) super.set(option, y);
    }

    @Override
    @NonNull
    public GlideRequest<T> decode(@NonNull Class<?> resourceType) {
        // Unlike most methods here, this one has no @CheckResult, so ignoring its result draws no
        // lint warning.
        return (GlideRequest<T>) super.decode(resourceType);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (GlideRequest<T>) super.encodeFormat(format);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> encodeQuality(int quality) {
        return (GlideRequest<T>) super.encodeQuality(quality);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> frame(long frameTimeMicros) {
        return (GlideRequest<T>) super.frame(frameTimeMicros);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> format(@NonNull DecodeFormat format) {
        return (GlideRequest<T>) super.format(format);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> disallowHardwareConfig() {
        return (GlideRequest<T>) super.disallowHardwareConfig();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideRequest<T>) super.downsample(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> timeout(int timeoutMs) {
        return (GlideRequest<T>) super.timeout(timeoutMs);
    }

    /**
     * Each crop or fit method comes in an optional form and a required form, and both forms only
     * forward to the superclass.
     */
    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> optionalCenterCrop() {
        return (GlideRequest<T>) super.optionalCenterCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> centerCrop() {
        return (GlideRequest<T>) super.centerCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> optionalFitCenter() {
        return (GlideRequest<T>) super.optionalFitCenter();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> fitCenter() {
        return (GlideRequest<T>) super.fitCenter();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> optionalCenterInside() {
        return (GlideRequest<T>) super.optionalCenterInside();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> centerInside() {
        return (GlideRequest<T>) super.centerInside();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> optionalCircleCrop() {
        return (GlideRequest<T>) super.optionalCircleCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> circleCrop() {
        return (GlideRequest<T>) super.circleCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<T>) super.transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> transform(@NonNull Transformation<Bitmap>... transformations) {
        // The varargs form takes several bitmap transformations in one call, where the form above
        // takes a single one.
        return (GlideRequest<T>) super.transform(transformations);
    }

    @Override
    @Deprecated
    @NonNull
    @CheckResult
    public GlideRequest<T> transforms(@NonNull Transformation<Bitmap>... transformations) {
        return (GlideRequest<T>) super.transforms(transformations);
    }

    @Override
    @NonNull
    public GlideRequest<T> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<T>) super.optionalTransform(transformation);
    }

    @Override
    @NonNull
    public <Y> GlideRequest<T> optionalTransform(
            @NonNull Class<Y> transcodeClass, @NonNull Transformation<Y> transformation) {
        // The class argument selects the resource type the transformation is registered for, and Y
        // must match that transformation's type.
        return (GlideRequest<T>) super.optionalTransform(transcodeClass, transformation);
    }

    @Override
    @NonNull
    public <Y> GlideRequest<T> transform(
            @NonNull Class<Y> transcodeClass, @NonNull Transformation<Y> transformation) {
        return (GlideRequest<T>) super.transform(transcodeClass, transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> dontTransform() {
        return (GlideRequest<T>) super.dontTransform();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> dontAnimate() {
        return (GlideRequest<T>) super.dontAnimate();
    }

    @Override
    @NonNull
    public GlideRequest<T> lock() {
        // lock and autoClone return this builder typed as GlideRequest, so they chain the same way
        // the option setters do.
        return (GlideRequest<T>) super.lock();
    }

    @Override
    @NonNull
    public GlideRequest<T> autoClone() {
        return (GlideRequest<T>) super.autoClone();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> apply(@NonNull BaseRequestOptions<?> requestOptions) {
        // Accepts any BaseRequestOptions subtype. getDownloadOnlyRequest also goes through this
        // override.
        return (GlideRequest<T>) super.apply(requestOptions);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> transition(
            @NonNull TransitionOptions<?, ? super T> transitionOptions) {
        // The transition options only need to accept a supertype of T, so one transition
        // definition can serve builders of several resource types.
        return (GlideRequest<T>) super.transition(transitionOptions);
    }

    @Override
    @NonNull
    public GlideRequest<T> listener(@Nullable RequestListener<T> requestListener) {
        // listener() and addListener() take the same nullable argument. In Glide, the first
        // replaces the registered listeners and the second appends to them.
        return (GlideRequest<T>) super.listener(requestListener);
    }

    @Override
    @NonNull
    public GlideRequest<T> addListener(@Nullable RequestListener<T> requestListener) {
        return (GlideRequest<T>) super.addListener(requestListener);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> error(@Nullable RequestBuilder<T> errorBuilder) {
        // Besides the resource-id and Drawable forms above, error() also accepts a whole fallback
        // builder of the same T, or any model object.
        return (GlideRequest<T>) super.error(errorBuilder);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> error(@Nullable Object o) {
        return (GlideRequest<T>) super.error(o);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> thumbnail(@Nullable RequestBuilder<T> thumbnailRequest) {
        return (GlideRequest<T>) super.thumbnail(thumbnailRequest);
    }

    @Override
    @SafeVarargs
    @NonNull
    @CheckResult
    public final GlideRequest<T> thumbnail(@Nullable RequestBuilder<T>... thumbnails) {
        // Java allows @SafeVarargs on an instance method only when it is final or private, which
        // is why this overload is final and its siblings are not.
        return (GlideRequest<T>) super.thumbnail(thumbnails);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> thumbnail(@Nullable List<RequestBuilder<T>> thumbnails) {
        // The list form takes the same thumbnail builders as the varargs form.
        return (GlideRequest<T>) super.thumbnail(thumbnails);
    }

    @Override
    @Deprecated
    @NonNull
    @CheckResult
    public GlideRequest<T> thumbnail(float sizeMultiplier) {
        return (GlideRequest<T>) super.thumbnail(sizeMultiplier);
    }

    @Override
    @NonNull
    public GlideRequest<T> load(@Nullable Object model) {
        // Each load overload only narrows the return type. The static type of the argument chooses
        // which superclass overload runs, so a literal null has to be cast to pick one.
        return (GlideRequest<T>) super.load(model);
    }

    @Override
    @NonNull
    public GlideRequest<T> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<T>) super.load(bitmap);
    }

    @Override
    @NonNull
    public GlideRequest<T> load(@Nullable Drawable drawable) {
        return (GlideRequest<T>) super.load(drawable);
    }

    @Override
    @NonNull
    public GlideRequest<T> load(@Nullable String string) {
        return (GlideRequest<T>) super.load(string);
    }

    @Override
    @NonNull
    public GlideRequest<T> load(@Nullable Uri uri) {
        return (GlideRequest<T>) super.load(uri);
    }

    @Override
    @NonNull
    public GlideRequest<T> load(@Nullable File file) {
        return (GlideRequest<T>) super.load(file);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideRequest<T> load(@Nullable Integer resourceId) {
        return (GlideRequest<T>) super.load(resourceId);
    }

    @Override
    @Deprecated
    @NonNull
    @CheckResult
    public GlideRequest<T> load(@Nullable URL url) {
        return (GlideRequest<T>) super.load(url);
    }

    @Override
    @NonNull
    public GlideRequest<T> load(@Nullable byte[] model) {
        return (GlideRequest<T>) super.load(model);
    }

    @Override
    @NonNull
    public GlideRequest<T> clone() {
        // Covariant clone, so the copy keeps chaining as a GlideRequest.
        return (GlideRequest<T>) super.clone();
    }
}
