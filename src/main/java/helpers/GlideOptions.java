package helpers;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type of GlideRequests; options of another type are copied into one.
 */
public final class GlideOptions extends RequestOptions {
}
