/*
 * Signs ivan in and waits until the app is logged in and holds a session. It then opens the
 * developer test screen and checks the title text in its first content view.
 */
package com.torvirex.taximan;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/**
 * The developer test screen, which reads the signed-in driver's database as it resumes.
 */
public class DevTestScreenTest extends AppTestCase {

    @Test
    public void opensForTheSignedInDriver() throws Exception {
        signIn("CA1234AB", "ivan", "1234");
        waitFor(() -> app.isLoggedIn() && app.getSession() != null);
        DevTestMainActivity screen = Robolectric.buildActivity(DevTestMainActivity.class).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals("Тестов екран", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
