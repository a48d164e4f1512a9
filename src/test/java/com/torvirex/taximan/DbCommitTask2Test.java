/*
 * Drives DbCommitTask2 directly after a sign-in, setting login_status on the session through its
 * desired-state callback. Each commit blocks on a latch until onFinally runs and returns the names
 * of the callbacks in the order they were called. One string therefore shows both which outcome
 * came and that onFinally came last. After each outcome the test checks the local session and,
 * where it can be reached, the server's copy.
 */
package com.torvirex.taximan;

import com.torvirex.taximan.db.data.models.Session;
import com.torvirex.taximan.transport.dbsync.DbCommitTask2;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A change commits locally only when the server accepts it: a refusal, a state not attained and
 * an unreachable server roll it back; onFinally follows each outcome.
 */
public class DbCommitTask2Test extends DashboardTestCase {

    @Test
    public void keptWhenAcceptedRolledBackOtherwise() throws Exception {
        LoginActivity login = signIn("CA1234AB", "ivan", "1234").get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        waitForSyncsDone();
        Session s = app.getSession();

        // Status 2 is accepted, so the local session and the server's session both hold it.
        assertEquals("accepted finally", commit(s, 2, true));
        assertEquals(2, (int) s.getInteger("login_status"));
        assertEquals(2, server.getSession("ivan").getInt("login_status"));

        assertEquals("rejected finally", commit(s, 4, true)); // the server takes only 1 (free) and 2 (busy)
        assertEquals(2, (int) s.getInteger("login_status"));

        // A false from tryAttain counts as a rejection even though the server would take 1, and
        // neither side changes.
        assertEquals("rejected finally", commit(s, 1, false));
        assertEquals(2, (int) s.getInteger("login_status"));
        assertEquals(2, server.getSession("ivan").getInt("login_status"));

        server.stop();
        // With the server stopped, onFailure runs instead of onChangesRejected, and the local 1 is
        // rolled back to 2.
        assertEquals("failure finally", commit(s, 1, true));
        assertEquals(2, (int) s.getInteger("login_status"));
    }

    /** Sets login_status through the task, as the free/busy toggle does; returns the callbacks run. */
    private String commit(Session session, int loginStatus, boolean attained) throws Exception {
        StringBuilder calls = new StringBuilder();
        CountDownLatch done = new CountDownLatch(1);
        new DbCommitTask2(app, "/user/status", 2, 16, new DbCommitTask2.DesiredState() {
            @Override
            public boolean tryAttain() {
                // The change is made through the task's reference to the session, which lets the
                // task keep it or roll it back depending on the outcome.
                getTask().ref(session).set("login_status", loginStatus);
                return attained;
            }
        }, new DbCommitTask2.Result() {
            @Override
            public void onChangesAccepted() {
                calls.append("accepted ");
            }

            @Override
            public void onChangesRejected() {
                calls.append("rejected ");
            }

            @Override
            public void onFailure() {
                calls.append("failure ");
            }

            @Override
            public void onFinally() {
                calls.append("finally");
                // Counting down only here lets the caller wait for the whole sequence, since
                // onFinally comes after each outcome.
                done.countDown();
            }
        }, new JSONObject().put("MessageId", "UserOnlineStatusV2")).tryCommit();
        // The await returns false after 30 s, which fails the test instead of leaving it hanging.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return calls.toString();
    }
}
