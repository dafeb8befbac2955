/*
 * Exercises the agenda by hall with a signed-in user who already attends session e5 on the
 * backend. The first test opens the agenda from the drawer and picks the day page with fragmentNo
 * 0. It taps the first hall, checks that hall's list in EventList, then taps the attend icon of a
 * clashing talk and follows EventConflictActivity's answer back to the list. The second test moves
 * one session's start time on the backend, syncs, and checks that attending one talk raises the
 * block count of the talk it now overlaps, both in memory and after a reload. titles, row and item
 * read the list through filteredEvents, where items with id 0 are headers.
 */
package com.rallelin.iirsi.eventiirsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.model.EventDataItems;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IirsiEventsHallsFragmentTest extends BackendTestBase {

    /**
     * Epoch milliseconds passed to AppConstant.formatDate to build the expected title of the first
     * day's hall list.
     */
    private static final long DAY_ONE = 1481653800000L;

    @Before
    public void setUp() throws Exception {
        // The user attends the ultrasound workshop (e5), chosen on another device.
        attendElsewhere("e5");
        // Signing in before startHome means the home screen starts with a stored user.
        signIn("u1");
        startHome();
    }

    private static List<String> titles(EventList hall) {
        List<String> titles = new ArrayList<>();
        for (EventDataItems item : hall.filteredEvents) {
            // Headers become the word header, so a list assertion also checks where the group
            // breaks fall.
            titles.add(item.getItemId() == 0 ? "header" : item.getTitle());
        }
        return titles;
    }

    /** The shown row of the session in the hall's list. */
    private static View row(EventList hall, String eventId) {
        // The loop index is used as the layout position, so a match depends on the adapter showing
        // filteredEvents in the same order.
        for (int i = 0; i < hall.filteredEvents.size(); i++) {
            EventDataItems item = hall.filteredEvents.get(i);
            // Header rows are skipped before their event id is read.
            if (item.getItemId() != 0 && item.getEventId().equals(eventId)) {
                // findViewByPosition gives null for a row that is not laid out.
                return hall.recyclerView.getLayoutManager().findViewByPosition(i);
            }
        }
        return null;
    }

    private static EventDataItems item(EventList hall, String eventId) {
        for (EventDataItems item : hall.filteredEvents) {
            if (item.getItemId() != 0 && item.getEventId().equals(eventId)) return item;
        }
        return null;
    }

    /**
     * The 480 by 1600 dp screen is tall enough for every row of these lists to be laid out, so
     * row() can find each one.
     */
    @Test
    @Config(qualifiers = "w480dp-h1600dp")
    public void hallGridOpensTheHallsSessionsAndAClashGoesThroughTheConflictScreen() throws Exception {
        AppConstant.flagTwo = true; // as it is once the day agenda has been opened
        IirsiEventsHallsFragment agenda = openFromDrawer(R.id.navAgendaByHall);
        // The agenda's two day pages appear asynchronously; waiting for both children avoids
        // reading a page before it exists.
        TestSupport.waitUntil(() -> agenda.getChildFragmentManager().getFragments().size() == 2);
        idle();
        IirsiEventDayHallFragment dayOne = null;
        // getFragments() gives no page order, so the first day is found by fragmentNo. The cast
        // expects every child to be a day page, and dayOne stays null if no page has number 0.
        for (Fragment page : agenda.getChildFragmentManager().getFragments()) {
            if (((IirsiEventDayHallFragment) page).fragmentNo == 0) dayOne = (IirsiEventDayHallFragment) page;
        }
        TestSupport.show(main, "halls");
        assertEquals(0, agenda.viewPager.getCurrentItem());
        // The grid's first child is the first hall, and hallNames holds the halls in grid order.
        assertEquals("Hall A", text(dayOne.eventsRecyclerView.getChildAt(0), R.id.txtHallName));
        assertEquals(List.of("Hall A", "Hall B", "Hall C"), dayOne.hallNames);

        dayOne.eventsRecyclerView.getChildAt(0).performClick();
        Intent hallIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(EventList.class.getName(), hallIntent.getComponent().getClassName());
        EventList hall = Robolectric.buildActivity(EventList.class, hallIntent).setup().get();
        idle();
        TestSupport.show(hall, "hall_sessions");
        // The title joins the formatted day and the hall name with " > ".
        assertEquals(AppConstant.formatDate(DAY_ONE) + " > Hall A",
                ((TextView) hall.findViewById(R.id.txtTitle)).getText().toString());
        // Indexes in this list matter further down: 0 header, 1 keynote, 2 header, 3 symposium, 4
        // stroke talk, 5 trauma talk.
        assertEquals(List.of("header", "Opening Ceremony and Keynote", "header", "Symposium: Imaging in Emergencies",
                "Fast Scans for Acute Stroke", "Trauma Imaging Pathways"), titles(hall));
        // A session with two speakers shows them joined by a comma and a space.
        assertEquals("Dr. Farhan Sheikh, Dr. Emma Clarke", text(row(hall, "e4"), R.id.txtSpeaker));
        // The keynote has no note, so its note icon is gone.
        assertEquals(View.GONE, row(hall, "e1").findViewById(R.id.imgNotes).getVisibility());

        // The stroke talk (e3) overlaps the workshop attended: its attend icon opens the conflict screen.
        row(hall, "e3").findViewById(R.id.imageViewAgenda).performClick();
        // Request code 11 is the number the conflict screen's answer is matched against when it
        // comes back.
        ShadowActivity.IntentForResult conflict = shadowOf(hall).getNextStartedActivityForResult();
        assertEquals(EventConflictActivity.class.getName(), conflict.intent.getComponent().getClassName());
        assertEquals(11, conflict.requestCode);
        EventConflictActivity clash = Robolectric.buildActivity(EventConflictActivity.class, conflict.intent).setup().get();
        idle();
        TestSupport.show(clash, "conflict");
        // Only the attended workshop clashes with the stroke talk, so the conflict list has
        // exactly one entry.
        assertEquals(1, clash.events.size());
        View workshop = clash.recyclerView.getChildAt(0);
        assertEquals("Workshop: Hands-on Ultrasound", text(workshop, R.id.txtTaskName));

        // Leaving the workshop clears the clash: the talk is attended and the screen closes.
        workshop.findViewById(R.id.imageViewAgenda).performClick();
        assertTrue(clash.isFinishing());
        // The conflict screen answers with result code 11, the same number as the request.
        assertEquals(11, shadowOf(clash).getResultCode());
        // The backend is written from a background thread, so the test waits until an attendance
        // record for e3 exists before reading its fields.
        TestSupport.waitUntil(() -> backend.store().userRecord("attendance", "u1", "event", "e3") != null);
        assertTrue(backend.store().userRecord("attendance", "u1", "event", "e3").get("willAttend").getAsBoolean());
        assertFalse(backend.store().userRecord("attendance", "u1", "event", "e5").get("willAttend").getAsBoolean());

        // Robolectric does not return results by itself, so the answer is handed to the hall list
        // with request and result code both 11.
        shadowOf(hall).receiveResult(conflict.intent, 11, null);
        idle();
        // In the order asserted earlier, index 4 is the stroke talk.
        assertEquals(0, hall.filteredEvents.get(4).getIsAttending());
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp")
    public void attendingATalkBlocksTheTalkItOverlapsUntilLeft() throws Exception {
        // The interventional session's two talks (e10, e11) now overlap.
        JsonObject vascular = backend.store().find("events", "id", "e11");
        // With this start time, e11 overlaps e10.
        vascular.addProperty("start_time", 1481779800000L);
        backend.store().touch(vascular);
        // The stored last-sync value is captured first; a change in that value is the sign that
        // GetLastSyncTask has finished.
        long last = UserDataPreferences.getLastSync(app);
        new GetLastSyncTask(main, false).execute();
        TestSupport.waitUntil(() -> UserDataPreferences.getLastSync(app) != last);
        // The hall list is opened directly with the hall name and page position extras, without
        // going through the agenda.
        Intent dayTwo = new Intent(app, EventList.class).putExtra("strHallName", "Hall_A").putExtra("fragPosition", 1);

        EventList hall = Robolectric.buildActivity(EventList.class, dayTwo).setup().get();
        idle();
        // Attending e10 must block e11 at once in the shown list.
        row(hall, "e10").findViewById(R.id.imageViewAgenda).performClick();
        assertNotEquals(0, item(hall, "e11").getBlockCount());
        // The list opened again reads the same from the database; leaving the talk frees the other.
        hall = Robolectric.buildActivity(EventList.class, dayTwo).setup().get();
        idle();
        assertNotEquals(0, item(hall, "e11").getBlockCount());
        // A second tap on the same icon leaves e10, and e11's block count drops back to 0.
        row(hall, "e10").findViewById(R.id.imageViewAgenda).performClick();
        assertEquals(0, item(hall, "e11").getBlockCount());
    }
}
