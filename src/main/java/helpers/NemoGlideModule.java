package helpers;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's AppGlideModule instance for the application.
 */
public class NemoGlideModule extends AppGlideModule {}
