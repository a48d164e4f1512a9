/*
 * Tests the JSON model layer against the app's database. Reader maps a JSON object that has a
 * Model name and a remote_id onto a model, reusing the instance already stored for that remote_id.
 * A save inside a beginTransaction, commit and finalizeTransaction bracket writes the row and
 * tells the model's committed-state observers. The @Before method writes id 101 to the app's
 * preferences and only then takes the database. The store and storedStatus helpers write and read
 * order 9 for the tests.
 */
package com.torvirex.taximan;

import android.content.Context;
import android.database.Cursor;

import com.torvirex.taximan.db.data.models.Order;
import com.torvirex.taximan.lib.db.Database;
import com.torvirex.taximan.lib.db.Model;
import com.torvirex.taximan.lib.db.modelrepr.json.Extractor;
import com.torvirex.taximan.lib.db.modelrepr.json.Reader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The rules replies and pushes rest on: a model read from its JSON form is the stored row with the
 * same remote_id, and a commit tells the row's observers its state before and after.
 */
public class ModelJsonTest extends AppTestCase {
    private Database db;

    @Before
    public void driversDatabase() {
        // commit() writes the preference synchronously, so it is in place before getDatabase is
        // called.
        app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE).edit().putString("id", "101").commit();
        db = app.getDatabase();
    }

    private Order store(String json) throws Exception {
        // finalizeTransaction in the finally always ends the transaction; when no commit came
        // first, the rollback case below shows the changes are undone.
        db.beginTransaction();
        try {
            Order o = (Order) new Reader(db).readModel(new JSONObject(json));
            o.save();
            db.commit();
            return o;
        } finally {
            db.finalizeTransaction();
        }
    }

    private String storedStatus() {
        try (Cursor c = app.getDB().getReadableDatabase().rawQuery("SELECT status FROM orders WHERE remote_id=9", null)) {
            // Callers use this only after order 9 has been stored, so the cursor has a row.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void readerTakesTheStoredRowWithTheSameRemoteId() throws Exception {
        Order stored = store("{\"Model\":\"Order\",\"remote_id\":9,\"status\":12,\"from_address\":\"ул. Шипка 6\"}");
        Order read = (Order) new Reader(db).readModel(new JSONObject("{\"Model\":\"Order\",\"remote_id\":9,\"status\":3}"));
        // The reader returns the stored instance and overwrites only the fields present in the
        // JSON, so status becomes 3 while from_address is kept.
        assertSame(stored, read);
        assertEquals(3, (int) read.getInteger("status"));
        assertEquals("ул. Шипка 6", read.getString("from_address"));
        assertEquals("12", read.getCommittedState().get("status")); // not stored until saved
        // A remote_id not yet stored gives a new model instead.
        assertNotSame(stored, new Reader(db).readModel(new JSONObject("{\"Model\":\"Order\",\"remote_id\":10}")));
    }

    @Test
    public void readerRefusesJsonThatIsNoModel() throws Exception {
        Reader r = new Reader(db);
        // Each of these three lacks something: a Model name, a Model name the reader maps, or a
        // remote_id. In each case the reader returns null rather than throwing.
        assertNull(r.readModel(new JSONObject("{\"remote_id\":9}")));
        assertNull(r.readModel(new JSONObject("{\"Model\":\"Vehicle\",\"remote_id\":9}")));
        assertNull(r.readModel(new JSONObject("{\"Model\":\"Order\",\"status\":3}")));
        JSONObject extra = new JSONObject("{\"Model\":\"Order\",\"remote_id\":9,\"plot\":true}");
        // A key the Order model lacks throws, unless readModel is given true as its second
        // argument, which drops such keys.
        assertThrows(Model.NoSuchAttributeException.class, () -> r.readModel(extra));
        assertFalse(r.readModel(extra, true).has("plot")); // as sync replies are read
        // A message carrying no models yields an empty list from Extractor.
        assertTrue(new Extractor(new JSONObject("{\"MessageId\":\"UpdateLocation\"}")).getModelsJSON().isEmpty());
    }

    @Test
    public void commitTellsObserversCommittedAndBeforeOnlyWhenTheRowChanged() throws Exception {
        Order o = store("{\"Model\":\"Order\",\"remote_id\":9,\"status\":12}");
        List<Model[]> told = new ArrayList<>();
        // Observers receive a two-element array: the model after the commit at index 0 and its
        // state before at index 1, as the status 3 and 12 checks below show.
        o.getCommittedObservable().addObserver((observable, arg) -> told.add((Model[]) arg));

        db.beginTransaction();
        try {
            o.set("status", 3);
            o.save();
            db.commit();
        } finally {
            db.finalizeTransaction();
        }
        assertEquals(1, told.size());
        assertEquals(3, (int) told.get(0)[0].getInteger("status"));
        assertEquals(12, (int) told.get(0)[1].getInteger("status"));

        // rolled back: nobody is told, the model and the row keep the committed state
        db.beginTransaction();
        try {
            // No commit follows, so finalizeTransaction undoes the change in the model, which
            // returns to 3, and in the row.
            o.set("status", 4);
            o.save();
        } finally {
            db.finalizeTransaction();
        }
        assertEquals(3, (int) o.getInteger("status"));
        assertEquals("3", storedStatus());

        // saved again unchanged: nobody is told; saved outside a transaction: committed at once
        o.save();
        // Saving the unchanged model produces no notification, so observers fire only when the row
        // really changed.
        assertEquals(1, told.size());
        o.set("status", 4);
        // With no transaction open, the save commits at once: the row holds 4 and observers are
        // told without any commit call.
        o.save();
        assertEquals(2, told.size());
        assertEquals("4", storedStatus());
    }
}
