package com.mivalin.nemofive;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;

import views.DiscloseImageView;

/**
 * Forwards WebView page loads to ConditionsActivity so the agree button follows the switch once
 * the page has loaded.
 */
class ConditionsActivity$1 extends WebViewClient {
    final ConditionsActivity activity;
    final DiscloseImageView agreeButton;
    final Switch agreeSwitch;

    ConditionsActivity$1(final ConditionsActivity activity, final DiscloseImageView view, final Switch s) {
        super();
        this.activity = activity;
        this.agreeButton = view;
        this.agreeSwitch = s;
    }

    /**
     * When the page finishes, marks it loaded and enables the agree button only if the switch is
     * already on.
     */
    public void onPageFinished(final WebView webView, final String s) {
        this.activity.mLoaded = true;
        this.agreeButton.setEnabled(this.agreeSwitch.isChecked());
    }
}
