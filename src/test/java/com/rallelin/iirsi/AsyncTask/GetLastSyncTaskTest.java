/*
 * Robolectric tests of the sync run by the home screen: each test signs in user u1, opens the
 * events database and starts the home screen, whose start-up sync fills that database from the
 * backend. They cover a later sync that removes an event deleted on the backend, a user deleted on
 * the backend being signed out and sent to the login screen, and changes stored while offline
 * being sent after a connectivity broadcast. The events adapter is closed after each test.
 */
package com.rallelin.iirsi.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.loginandupdate.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GetLastSyncTaskTest extends BackendTestBase {

    private EventsDbAdapter events;

    @Before
    public void setUp() throws Exception {
        signIn(new JSONObject().put("id", "u1").put("cell", "9876543210"));
        events = new EventsDbAdapter(app);
        events.open();
    }

    @After
    public void tearDown() {
        events.close();
    }

    /** Starts the home screen, whose start-up sync fills the database. */
    private MainActivityOld startAndSync() throws Exception {
        MainActivityOld main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
        // The wait ends once lastSync no longer reads 1 or an alert dialog shows; the deleted-user
        // test needs the second way out, as it expects a dialog rather than a finished sync.
        TestSupport.waitUntil(() -> UserDataPreferences.getLastSync(app) != 1
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return main;
    }

    private boolean hasEvent(String eventId) {
        Cursor cursor = events.getEventIdById(eventId);
        // The cursor has a row only while the event is stored, and it is closed before returning.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    @Test
    public void fullSyncThenIncrementalSyncAppliesDeletions() throws Exception {
        MainActivityOld main = startAndSync();
        // Counts left by the first full sync of the backend data: 13 events, 2 not attended, 1
        // deleted note.
        assertEquals(13, events.getEventCount());
        assertEquals(2, events.getNotAttendingCount());
        assertEquals(1, events.getDeletedNotes().size());

        backend.store().deleteRecord("events", "e6");
        long firstSync = UserDataPreferences.getLastSync(app);
        // A second sync after e6 is deleted on the backend must remove it locally, leaving 12 of
        // 13, and must not move the sync time backwards.
        new GetLastSyncTask(main, false).execute();
        TestSupport.waitUntil(() -> !hasEvent("e6"));
        assertEquals(12, events.getEventCount());
        assertTrue(UserDataPreferences.getLastSync(app) >= firstSync);
    }

    @Test
    public void deletedUserIsSignedOut() throws Exception {
        backend.store().deleteUser("u1");
        MainActivityOld main = startAndSync();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The user id is already cleared while the dialog shows; its positive button then leads to
        // LoginActivity, and no events are left stored.
        assertEquals("", UserDataPreferences.getUserId(app));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, events.getEventCount());
    }

    @Test
    public void offlineChangesAreSentOnceOnline() throws Exception {
        startAndSync();
        // as the agenda screens store them without a network: attending e2 and a note on e3, both pending
        events.updateAttendingAndSynced("e2", 0, 1);
        events.saveNote("e3", "Bring the slides", "Sub-session", false);

        // The connectivity broadcast triggers the upload; the test waits until both the attendance
        // and the note record reach the backend.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitUntil(() -> backend.store().userRecord("attendance", "u1", "event", "e2") != null
                && backend.store().userRecord("notes", "u1", "event", "e3") != null);
        // willAttend true on the backend confirms the stored attending value 0 was sent as
        // attending.
        assertTrue(backend.store().userRecord("attendance", "u1", "event", "e2").get("willAttend").getAsBoolean());
        assertEquals("Bring the slides", backend.store().userRecord("notes", "u1", "event", "e3").get("note").getAsString());
        // An empty pending cursor shows e2's synced flag was reset to 0 once its choice was sent.
        Cursor pending = events.getSyncedEventsCursor();
        assertFalse(pending.moveToFirst());
        pending.close();
    }
}
