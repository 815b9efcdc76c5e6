/*
 * Caches two Typeface objects loaded from assets in static fields. init or initExtra must run
 * before the matching getter, which throws IllegalStateException while its field is still null.
 * Calling an init method again replaces the cached typeface for all later callers.
 */
package businessobjects;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontIconTypefaceHolder {
    
    private static Typeface sTypeface;
    
    private static Typeface sTypefaceExtra;

    public static Typeface getTypeface() {
        if (sTypeface == null) {
            throw new IllegalStateException();
        }
        return sTypeface;
    }

    public static Typeface getTypefaceExtra() {
        if (sTypefaceExtra == null) {
            throw new IllegalStateException();
        }
        return sTypefaceExtra;
    }
    
    public static void init(AssetManager am, String name) {
        sTypeface = Typeface.createFromAsset(am, name);
    }

    public static void initExtra(AssetManager am, String name) {
        sTypefaceExtra = Typeface.createFromAsset(am, name);
    }
}
