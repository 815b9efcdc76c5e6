/*
 * Wires the agree switch and button to a WebView whose client reports when the page is done. The
 * field mLoaded is written by PageLoadedClient and read by the switch listener, and both compute
 * the button's state as switch checked and page loaded, so whichever of the two events comes last
 * enables the button. A click saves the settings row and closes the screen.
 */
package com.mivalin.nemofive;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import businessobjects.MDS.Settings.Settings;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import views.DiscloseImageView;

/**
 * Shows the conditions page of Settings.conditionsURL(). The agree button works only once the
 * page has loaded and the switch is on; agreeing marks the settings dirty, so the next sync sends
 * the agreement to the server.
 */
public class ConditionsActivity extends AppCompatActivity {
    private static final String TAG = "ConditionsActivity";

    /**
     * Set by PageLoadedClient when the page has finished loading.
     */
    boolean mLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewRelic.setInteractionName(TAG);
        setContentView(R.layout.conditions);
        setTitle(Translation.Translate(this, R.string.conditions));

        final WebView webView = findViewById(R.id.conditions_webview);
        final Switch agreeSwitch = findViewById(R.id.conditions_switch);
        final DiscloseImageView agreeButton = findViewById(R.id.conditions_agree);

        agreeSwitch.setText(Translation.Translate(this, R.string.conditions_agree));
        agreeButton.setLabelText(Translation.Translate(this, R.string.ok));
        // Neither condition holds yet: the switch starts off and the page has not loaded.
        agreeButton.setEnabled(false);

        // Switching on before the page loads leaves the button disabled until onPageFinished
        // enables it; switching off always disables it.
        agreeSwitch.setOnCheckedChangeListener((button, checked) -> agreeButton.setEnabled(checked && mLoaded));
        agreeButton.setOnClickListener(v -> {
            Settings settings = NemoApplication.getSettings();
            settings.setConditionsAgreed();
            // Writes the changed settings to the database before finish closes the screen.
            NemoApplication.dbHelper.replaceObject(settings);
            LogInstrumentation.i(TAG, "Conditions agreed");
            finish();
        });

        // The client is set before loadUrl so that the finish callback for this page reaches it.
        webView.setWebViewClient(new PageLoadedClient(this, agreeButton, agreeSwitch));
        webView.loadUrl(NemoApplication.getSettings().conditionsURL());
    }

    static class PageLoadedClient extends WebViewClient {
        final ConditionsActivity activity;
        final DiscloseImageView agreeButton;
        final Switch agreeSwitch;

        PageLoadedClient(final ConditionsActivity activity, final DiscloseImageView agreeButton, final Switch agreeSwitch) {
            super();
            this.activity = activity;
            this.agreeButton = agreeButton;
            this.agreeSwitch = agreeSwitch;
        }

        public void onPageFinished(final WebView webView, final String url) {
            this.activity.mLoaded = true;
            // mLoaded is now true, so only the switch decides.
            this.agreeButton.setEnabled(this.agreeSwitch.isChecked());
        }
    }
}
