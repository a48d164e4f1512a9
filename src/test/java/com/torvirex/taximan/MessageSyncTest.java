/*
 * Checks how MessageSyncWSAsyncTask merges the test server's message log into the local message
 * table, the unread queue, the unread notification and the stored message_version setting. Each
 * test starts from the dashboard, whose sign-in sync leaves one message, then queues messages on
 * the server and runs a sync through syncMessages. That helper overrides getResponseJson to learn
 * when the reply is in, and it can splice an extra log operation into the reply. Direct writes go
 * through write, which first takes the app's database lock, the lock the sync is described as
 * holding while it applies a reply.
 */
package com.torvirex.taximan;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * MessageSyncWSAsyncTask applies the message log the server's /message/syncv2 replies carry.
 */
public class MessageSyncTest extends ScreensTestCase {

    @Test
    public void newMessagesAreInsertedOnceAndNotified() throws Exception {
        dashboard();
        // The sign-in sync brings one welcome message, so the counts below start from one.
        waitFor(() -> column("SELECT text FROM message").size() == 1);
        server.sendMessage("ivan", "Първо");
        server.sendMessage("ivan", "Второ");
        syncMessages(null);
        assertEquals(3, column("SELECT text FROM message").size());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification 2 carries the unread count: the welcome message plus the two sent make
        // three.
        waitFor(() -> "Имате 3 нови съобщения".equals(shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE)));

        // A second sync over the same server log must add no rows, and the stored message_version
        // stays at 3.
        syncMessages(null);
        assertEquals(3, column("SELECT text FROM message").size());
        assertEquals(Collections.singletonList("3"), column("SELECT value FROM setting WHERE name='message_version'"));
    }

    @Test
    public void readMarkUpdatesAndDeleteRemoves() throws Exception {
        dashboard();
        waitFor(() -> column("SELECT text FROM message").size() == 1);
        String read = String.valueOf(server.sendMessage("ivan", "Прочетено"));
        String gone = String.valueOf(server.sendMessage("ivan", "Изтрито"));
        syncMessages(null);
        // Three are unread: the welcome message and the two just sent.
        assertEquals(3, app.getUnreadMessagesQueue().size());

        // The read mark goes through the status endpoint. The deletion comes as an extra operation
        // 3 entry naming the other message, and the assertions below show that the row it names is
        // removed.
        post("/message/status", "{\"MessageId\":\"MessagesRead\",\"TargetMessageIds\":\"" + read + "\"}");
        syncMessages(new JSONObject().put("Inf", new JSONObject().put("operation", 3).put("message_id", gone)));
        // The read mark arrives as status 3 with a read_on time set, which leaves only the welcome
        // message unread.
        assertEquals(Collections.singletonList("3"), column("SELECT status FROM message WHERE remote_id=?", read));
        assertNotNull(column("SELECT read_on FROM message WHERE remote_id=?", read).get(0));
        assertEquals(0, column("SELECT text FROM message WHERE remote_id=?", gone).size());
        assertEquals(1, app.getUnreadMessagesQueue().size());
    }

    @Test
    public void syncWithoutAStoredVersionLeavesTheDatabaseWritable() throws Exception {
        dashboard();
        // With the setting removed, the sync runs with no stored version; this is the case checked
        // for letting go of the lock.
        write("DELETE FROM setting WHERE name='message_version'");
        AtomicBoolean done = new AtomicBoolean();
        new MessageSyncWSAsyncTask(app, 0, result -> done.set(true)).execute();
        waitFor(done::get);
        waitForAppIdle(0);
        Thread writer = new Thread(() -> write("INSERT INTO setting (name, value) VALUES ('message_version', '0')"));
        writer.start();
        // A sync that still held the lock would leave the writer blocked in acquireLock. Joining
        // for at most five seconds and then checking isAlive turns such a hang into a failure
        // instead of a stalled test.
        writer.join(5000);
        assertFalse(writer.isAlive());
    }

    /**
     * Takes the app-wide lock around the statement so that it cannot interleave with a sync
     * applying a reply; the finally releases the lock even when execSQL throws.
     */
    private void write(String sql) {
        app.getDatabase().acquireLock();
        try {
            app.getDB().getWritableDatabase().execSQL(sql);
        } finally {
            app.getDatabase().releaseLock();
        }
    }

    /**
     * Runs the app's message sync and returns once it has applied the reply (it holds the
     * database lock until then); extraOperation, if given, is added to the server's log entries.
     */
    private void syncMessages(JSONObject extraOperation) throws Exception {
        AtomicBoolean replied = new AtomicBoolean();
        new MessageSyncWSAsyncTask(app, 0) {
            @Override
            public JSONObject getResponseJson() {
                // The real task builds the reply first. The extra operation is then appended as a
                // new entry under Log.Message.Entries, after the server's own entries.
                JSONObject reply = super.getResponseJson();
                try {
                    if (extraOperation != null)
                        reply.getJSONObject("Log").getJSONObject("Message").getJSONArray("Entries")
                                .put(new JSONObject().put("Operations", new JSONArray().put(extraOperation)));
                } catch (Exception e) {
                    // The override cannot declare checked exceptions, so JSON errors are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
                // The flag is set only once the reply is built, so waitFor below returns when the
                // task has its reply, not when it has finished.
                replied.set(true);
                return reply;
            }
        }.execute();
        waitFor(replied::get);
        // A trivial query issued after the reply is in. Because the task holds the database lock
        // until the reply is applied, this read is what keeps the method from returning before the
        // rows are written.
        column("SELECT 1");
    }
}
