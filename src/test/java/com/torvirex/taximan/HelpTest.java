/*
 * Opens help from the dashboard's fourth menu item and checks the title suffix and that the web
 * view loads the build's help URL. When the page finishes, the client loads a script that removes
 * the page's first header element.
 */
package com.torvirex.taximan;

import android.webkit.WebView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpTest extends ScreensTestCase {

    @Test
    public void menuOpensHelpPageWithoutTheSitesHeader() throws Exception {
        DashboardActivity d = dashboard();
        HelpActivity a = openFromMenu(d, 4, HelpActivity.class).get();
        assertTrue(a.getSupportActionBar().getTitle().toString().endsWith(" / Помощ"));
        WebView help = a.findViewById(R.id.wvHelp);
        assertEquals(BuildConfig.HELP_URL, shadowOf(help).getLastLoadedUrl());
        shadowOf(help).getWebViewClient().onPageFinished(help, BuildConfig.HELP_URL);
        assertTrue(shadowOf(help).getLastLoadedUrl().startsWith("javascript:document.getElementsByTagName('header')[0].remove();"));
    }
}
