/*
 * Shows the help page at BuildConfig.HELP_URL in a WebView, under an action bar titled with the
 * app name, installed version and help label, and strips page elements once each load finishes.
 */
package com.torvirex.taximan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpActivity extends BaseAppCompatActivity {
    @Override
    public void onStart() {
        super.onStart();
        // The active context is set to the Application object itself, not to this activity.
        Application.getInstance().setActiveContext(Application.getInstance());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            getSupportActionBar().setTitle(getResources().getString(R.string.app_name)+" "+ pInfo.versionName+" / "+getResources().getString(R.string.help));

            applyCustomActionbarStyle();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

            // Layout and WebView are set up even when the package lookup failed, so in that case
            // only the title and custom style are skipped.
            setContentView(R.layout.activity_help);
            WebView wvHelp = (WebView) findViewById(R.id.wvHelp);

            wvHelp.loadUrl(BuildConfig.HELP_URL);
            wvHelp.getSettings().setBuiltInZoomControls(true);
            // JavaScript must be enabled for the javascript: URL run in onPageFinished to take
            // effect.
            wvHelp.getSettings().setJavaScriptEnabled(true);
            wvHelp.setWebViewClient(new WebViewClient() {

                // Strips the site header, sidebar and pagination from the loaded help page
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Each step takes the first match; if an element is absent the script throws
                    // there, and the later removals in the string do not run.
                    view.loadUrl("javascript:document.getElementsByTagName('header')[0].remove();" +
                            "document.getElementsByClassName('right_sidebar')[0].remove();" +
                    "document.getElementsByClassName('pagenation')[0].remove();");
                }
            });
    }
}
