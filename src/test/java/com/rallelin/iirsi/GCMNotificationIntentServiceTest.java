/*
 * Drives GCMNotificationIntentService end to end: push sends the payload as an ordered GCM receive
 * broadcast, takes the service the receiver started and runs its handleIntent, and pushOpens then
 * reads which screen the first posted system notification would open. Payloads are built with
 * module, category and quiz, and the first test checks, module by module, what lands in
 * preferences and databases, which broadcasts go out, what is listed and counted, and which screen
 * opens. The second test covers the order of the rules: is_member is handled before the module,
 * quiz and IPL pushes do nothing until the user is authenticated, and an unknown module posts
 * nothing.
 */
package com.rallelin.iirsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.rallelin.iirsi.Ipl.GroupsActivity;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.Notification.NotificationMessageView;
import com.rallelin.iirsi.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMNotificationIntentServiceTest extends BackendTestBase {

    /**
     * Initialised with the test instance from the base class's app; pushOpens clears it and reads
     * it for each push.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        signIn("u1");
    }

    /**
     * Delivers a push as GCM does (an ordered RECEIVE broadcast to the package, the payload JSON in
     * the "message" extra), then runs the service the receiver started, as the host would.
     */
    public static void push(JSONObject message) {
        // Static so other tests can call it, which is why it takes the application from
        // Robolectric rather than the app field.
        Application app = RuntimeEnvironment.getApplication();
        // The intent is addressed to the app's own package and category, as GCM delivers it, with
        // the payload JSON as a string in the message extra; the null permission puts no limit on
        // receivers.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("message", message.toString()), null);
        // Idling delivers the broadcast; Robolectric only records the startService call of the
        // receiver, so the service is run by hand below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // create, handleIntent and destroy follow the IntentService lifecycle for one intent; the
        // final idle runs the work the service posted to the main thread before the caller
        // asserts.
        Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pushes the message; the screen its system notification opens, or null when none is posted. */
    private Intent pushOpens(JSONObject message) {
        // Cancelling first makes the posted list hold only this push's notification, so get(0) is
        // it and an empty list means the push posted none.
        notifications.cancelAll();
        push(message);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // contentIntent is a PendingIntent; its shadow keeps the wrapped Intent, whose component
        // is the screen the notification would open.
        return posted.isEmpty() ? null : shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    /**
     * Every module payload carries updated_module and a message; quiz and the tests add data and
     * flags on top of it.
     */
    private static JSONObject module(int module, String message) throws Exception {
        return new JSONObject().put("updated_module", module).put("message", message);
    }

    private static JSONObject category(String id, String name, boolean deactivated) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("is_custom_deactive", deactivated);
    }

    private static JSONObject quiz(JSONObject category, JSONArray questions) throws Exception {
        // Module 5 is a quiz: data holds the category and its array of questions.
        return module(5, "").put("data", new JSONObject().put("category", category).put("questions", questions));
    }

    /**
     * The update list holds JSON strings and only updated_module of each is read, in stored order.
     * The list is null while nothing has been listed, as the second test asserts, so this is only
     * called after listed pushes.
     */
    private List<Integer> listedModules() throws Exception {
        List<Integer> modules = new ArrayList<>();
        for (String item : UserDataPreferences.getUpdateNotificationList(app)) {
            modules.add(new JSONObject(item).getInt("updated_module"));
        }
        return modules;
    }

    /**
     * Filters every broadcast the app has sent so far by action, in send order, so get(0) is the
     * earliest of that action.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) sent.add(intent);
        }
        return sent;
    }

    private static String screen(Intent opens) {
        return opens.getComponent().getClassName();
    }

    @Test
    public void eachKindOfPushIsStoredListedAndOpensItsScreen() throws Exception {
        // membership approved: flags stored, opens the home screen
        Intent opens = pushOpens(new JSONObject().put("message", "Your membership is approved.").put("is_member", true));
        // A payload with is_member and no updated_module opens MainActivityOld and sets both the
        // member and the auth flag.
        assertEquals(MainActivityOld.class.getName(), screen(opens));
        assertTrue(UserDataPreferences.isMember(app));
        assertTrue(UserDataPreferences.isAuth(app));

        // 0: a plain message, shown by the message view
        opens = pushOpens(module(0, "Lunch is served in Hall B."));
        assertEquals(NotificationMessageView.class.getName(), screen(opens));
        assertEquals("Lunch is served in Hall B.", opens.getStringExtra("message"));

        // 2: a changed session is stored, listed, and posts nothing
        JSONObject session = new JSONObject().put("id", "e1").put("conference", "c1")
                .put("title", "Opening Ceremony (moved)").put("address", "Hall B").put("date", 1481653800000L)
                .put("start_time", 1481690000000L).put("end_time", 1481693600000L).put("is_attend", true)
                .put("updatedAt", "2016-12-14T04:00:00.000Z");
        // Module 2 rewrites the stored event e1 from its data, title and address included, and
        // posts no notification.
        assertNull(pushOpens(module(2, "Session changed").put("updatedAt", "2016-12-14T04:00:00.000Z").put("data", session)));
        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        Cursor event = events.getEventById("e1");
        assertTrue(event.moveToFirst());
        assertEquals("Opening Ceremony (moved)", event.getString(event.getColumnIndex("title")));
        assertEquals("Hall B", event.getString(event.getColumnIndex("address")));
        assertEquals(0, event.getInt(event.getColumnIndex("isAttending")));
        event.close();
        events.close();

        // 5: a quiz of a session started: category and questions stored, opens the session
        opens = pushOpens(quiz(category("qc9", "Flash Poll", false).put("event", new JSONObject().put("id", "e2")),
                new JSONArray().put(new JSONObject().put("category", "qc9").put("id", "q91").put("que", "Best talk?")
                        .put("ans", "0").put("option", new JSONObject().put("1", "Keynote").put("2", "Panel")))));
        assertEquals(SessionActivity.class.getName(), screen(opens));
        assertEquals("e2", opens.getStringExtra("eventId"));
        assertEquals(-1, opens.getIntExtra("fragPosition", 0));
        CommonTables tables = new CommonTables(app);
        tables.open();
        Cursor stored = tables.queryCategory("qc9");
        assertTrue(stored.moveToFirst());
        // The category row's first column is JSON, in which the session id is stored as event_id.
        assertEquals("e2", new JSONObject(stored.getString(0)).getString("event_id"));
        stored.close();
        Cursor question = tables.findAnswerByQuestion("q91");
        assertTrue(question.moveToFirst());
        question.close();
        tables.close();
        // This quiz sent the first qaBroadcast of the test, with its category id as extra.
        assertEquals("qc9", broadcasts("qaBroadcast").get(0).getStringExtra("categoryId"));

        // 6: IPL switched on: flag stored, the open screens told, opens the rating groups
        opens = pushOpens(module(6, "Rate the groups now.").put("data", new JSONObject().put("is_active", true)));
        // Module 6 with is_active true sets the IPL preference, sends iplBroadcast and opens
        // GroupsActivity with the same flag as extra.
        assertEquals(GroupsActivity.class.getName(), screen(opens));
        assertTrue(opens.getBooleanExtra("isIplActive", false));
        assertTrue(UserDataPreferences.isIplActive(app));
        assertTrue(broadcasts("iplBroadcast").get(0).getBooleanExtra("isIplActive", false));

        // 10: a message about a session opens the home screen on that session
        opens = pushOpens(module(10, "The keynote starts at 10.").put("data", new JSONObject().put("event", new JSONObject().put("id", "e1"))));
        assertEquals(MainActivityOld.class.getName(), screen(opens));
        assertTrue(opens.getBooleanExtra("showEvent", false));
        assertEquals("e1", opens.getStringExtra("eventId"));

        // 11: a directory message opens the home screen on the directory
        opens = pushOpens(module(11, "Asha accepted your contact request."));
        assertEquals(MainActivityOld.class.getName(), screen(opens));
        assertFalse(opens.getBooleanExtra("showEvent", true));

        // the list holds 0, 2, 10 and 11, newest first; each posted notification counts as unread
        assertEquals(List.of(11, 10, 2, 0), listedModules());
        // Six matches the pushes that posted a notification: membership, 0, 5, 6, 10 and 11; the
        // session change (2) posted none.
        assertEquals(6, broadcasts("NotificationUpdated").size());
        assertEquals(6, UserDataPreferences.getNotificationCount(app));
    }

    @Test
    public void membershipComesFirstAndQuizAndIplWaitForAuthentication() throws Exception {
        // With auth cleared, the quiz and IPL pushes below post nothing, store no IPL flag and
        // send no qaBroadcast.
        UserDataPreferences.setAuth(app, false);
        assertNull(pushOpens(quiz(category("qc9", "Flash Poll", false), new JSONArray())));
        assertNull(pushOpens(module(6, "").put("data", new JSONObject().put("is_active", true))));
        assertFalse(UserDataPreferences.isIplActive(app));
        assertTrue(broadcasts("qaBroadcast").isEmpty());

        // is_member wins over the module: the message is not listed
        Intent opens = pushOpens(module(0, "Welcome, member.").put("is_member", true));
        assertEquals(MainActivityOld.class.getName(), screen(opens));
        // Nothing has been listed in this test, so the list is null rather than empty.
        assertNull(UserDataPreferences.getUpdateNotificationList(app));

        // a quiz without a session opens the quiz; a stopped one only tells the open screens
        opens = pushOpens(quiz(category("qc9", "Flash Poll", false), new JSONArray()));
        assertEquals(QuestionAnswerActivity.class.getName(), screen(opens));
        assertEquals("qc9", opens.getStringExtra("categoryId"));
        // With is_custom_deactive true no notification is posted, but a second qaBroadcast carries
        // the flag; it is index 1 because the quiz above sent the first.
        assertNull(pushOpens(quiz(category("qc9", "Flash Poll", true), new JSONArray())));
        assertTrue(broadcasts("qaBroadcast").get(1).getBooleanExtra("is_custom_deactive", false));

        // a module the code doesn't know does nothing
        assertNull(pushOpens(module(7, "Unknown")));
        // Two notifications were posted in this test, for the membership and the active quiz; the
        // quiz and IPL pushes before auth, the stopped quiz and module 7 added none.
        assertEquals(2, UserDataPreferences.getNotificationCount(app));
    }
}
