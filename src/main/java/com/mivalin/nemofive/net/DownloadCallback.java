/*
 * Reports whether a download succeeded, together with a Uri.
 */
package com.mivalin.nemofive.net;

import android.net.Uri;

public abstract class DownloadCallback {
	public abstract void onComplete(boolean result, Uri uri);
} // end class DownloadCallback
