/*
 * Tests sign-in through the launcher form against the server. A good sign-in asks for location
 * when it is denied, then starts the dashboard and stores a session id both locally and on the
 * server. Each refusal shows its own toast and leaves the server without a session for that user:
 * a driver the server turns away, a wrong password, and a car already held by another signed-in
 * driver.
 */
package com.torvirex.taximan;

import android.Manifest;
import android.content.Intent;

import com.torvirex.taximan.db.data.models.Setting;
import com.torvirex.taximan.lib.db.QueryCriteria;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void signInStoresSessionAndOpensDashboard() throws Exception {
        // Denying both location permissions makes the form ask for them, so the request can be
        // checked; the dashboard still opens afterwards.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<LoginActivity> login = signIn("CA1234AB", "ivan", "1234");
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(login.get()).getLastRequestedPermission().requestedPermissions));
        // Taking the dialog off the queue leaves the dashboard as the next started activity.
        shadowOf(login.get()).getNextStartedActivity(); // the permission dialog
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        Setting sessionId = app.getDatabase().findOrInstantiate(Setting.class, new QueryCriteria().add("name", "session_id"));
        // The session id is read from the stored setting named session_id, which findOrInstantiate
        // gives as an unsaved, empty setting when none exists.
        assertNotNull(sessionId.getString("value"));
        assertNotNull(server.getSession("ivan"));
    }

    @Test
    public void refusals() throws Exception {
        signIn("CA1234AB", "petar", "0000");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Спрян от ЦДП. Обадете се в офиса!", ShadowToast.getTextOfLatestToast());
        assertNull(server.getSession("petar"));

        // wrong password: the server answers 401
        signIn("CA1234AB", "ivan", "9999");
        waitFor(() -> ShadowToast.showedToast("Неуспешно удостоверяване на самоличността. Моля, уверете се, "
                + "че въвеждате правилните потребителско име и парола и опитайте отново."));
        assertNull(server.getSession("ivan"));

        // the car is taken by another driver already signed in
        postAs("georgi", "5678", "CA1234AB", "/user/status", "{\"MessageId\":\"UserLogin\"}");
        // ivan's credentials are right this time, so only georgi's earlier sign-in on the same car
        // can cause the refusal.
        ActivityController<LoginActivity> login = signIn("CA1234AB", "ivan", "1234");
        waitFor(() -> ShadowToast.showedToast("В системата вече има друг шофьор на този автомобил!"));
        assertNull(server.getSession("ivan"));
        assertFalse(app.isLoggedIn());
        // No activity was started, so the sign-in form stays open.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }
}
