/*
 * Robolectric tests cover the session detail screen and the screens it opens, running against a
 * backend whose store the tests read and edit directly. setUp sets day two as today, signs in u1
 * as authenticated and starts home, in that order. Backend edits made during a test, such as
 * attendance set elsewhere or a withdrawn layout, reach the app through sync, which runs
 * GetLastSyncTask and waits for the stored last-sync time to change. attendance reads u1's
 * attendance record for an event, which is null until one is written. A stub contacts provider
 * supplies phone numbers for the attendee list.
 */
package com.rallelin.iirsi.MyAgenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.GetLastSyncTask;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The session screen and the screens it opens: My Agenda, the floor plan, the attendees. */
@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest extends BackendTestBase {

    /**
     * The day is formatted with the same AppConstant method the screen uses, so the expected text
     * follows that method's pattern and zone.
     */
    private static final String DAY_ONE = AppConstant.formatLongDate(1481653800000L);

    @Before
    public void setUp() throws Exception {
        // The clock set here decides which sessions read as completed, started or not yet started,
        // and which date counts as today in My Agenda.
        dayTwoIsToday();
        signIn("u1");
        UserDataPreferences.setAuth(app, true); // as the OTP check leaves it for u1, who is authenticated
        startHome();
    }

    /** A later sync, as a pull on a list runs it. */
    private void sync() throws Exception {
        // The old value is captured before the task starts. A sync that wrote back the same
        // timestamp would never end the wait.
        long last = UserDataPreferences.getLastSync(app);
        new GetLastSyncTask(main, false).execute();
        TestSupport.waitUntil(() -> UserDataPreferences.getLastSync(app) != last);
    }

    private JsonObject attendance(String eventId) {
        return backend.store().userRecord("attendance", "u1", "event", eventId);
    }

    /** My Agenda as the drawer opens it. */
    private MyAgenda openAgenda() {
        NavigationView drawer = main.findViewById(R.id.navigationView);
        // The drawer is not tapped; the activity's item handler is called directly with the My
        // Agenda menu item.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.navMyAgenda));
        return next(main, MyAgenda.class);
    }

    /** My Agenda's rows: the days' dates and the sessions' titles. */
    private static List<String> shown(MyAgenda agenda) {
        layOut(agenda);
        List<String> rows = new ArrayList<>();
        RecyclerView list = agenda.findViewById(R.id.recylerEvents);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Day header rows have no task-name view, so their header text is read instead, which
            // interleaves dates and titles in display order.
            rows.add(text(row, row.findViewById(R.id.txtTaskName) != null ? R.id.txtTaskName : R.id.txtEventHeader));
        }
        return rows;
    }

    private static View row(MyAgenda agenda, int position, int id) {
        // Positions count laid-out rows, headers included, so index 1 is the first session under
        // the first day header.
        return ((RecyclerView) agenda.findViewById(R.id.recylerEvents)).getChildAt(position).findViewById(id);
    }

    @Test
    public void detailsShowTheSessionItsChairsSpeakersAndQuiz() throws Exception {
        SessionActivity opening = openSession("e1");
        assertEquals("Opening Ceremony and Keynote", text(opening, R.id.txtSessionName));
        assertEquals("Hall A - Convention Centre", text(opening, R.id.txtSessionAddress));
        assertEquals(DAY_ONE, text(opening, R.id.txtSessionDate));
        // The time range is the start and end times, each formatted by AppConstant.formatTime and
        // joined with " - ".
        assertEquals(AppConstant.formatTime(1481686200000L) + " - " + AppConstant.formatTime(1481689800000L),
                text(opening, R.id.txtSessionToFromTime));
        assertEquals("Dr. Meera Iyer", text(opening, R.id.txtChairman));
        assertEquals("Dr. Arjun Kapoor", text(opening, R.id.txtCoChairman));
        // Sessions without a moderator hide the moderator section entirely.
        assertEquals(View.GONE, opening.findViewById(R.id.moderatorLayout).getVisibility());
        assertEquals(List.of("Dr. Anil Verma"), rows(opening.findViewById(R.id.sessionSpeakerListLayout), R.id.txtSessionSpeakerName));
        assertEquals(View.GONE, opening.findViewById(R.id.linearLayoutSessionQA).getVisibility());
        // The case challenge poll (qc2) is switched on for the quiz session (e12).
        assertEquals(View.VISIBLE, openSession("e12").findViewById(R.id.linearLayoutSessionQA).getVisibility());
    }

    @Test
    public void statusFollowsTheClockUnlessCancelled() throws Exception {
        // The cancelled session e6 reads "Canceled" regardless of the clock, while the other three
        // read according to their times relative to the day set in setUp.
        assertEquals("Canceled", text(openSession("e6"), R.id.txtSessionAboutTostart));
        assertEquals("Completed", text(openSession("e1"), R.id.txtSessionAboutTostart));
        assertEquals("Started", text(openSession("e8"), R.id.txtSessionAboutTostart));
        assertEquals("Not yet Started", text(openSession("e9"), R.id.txtSessionAboutTostart));
    }

    @Test
    public void attendingBlocksTheOverlappingSessionsUntilLeft() throws Exception {
        SessionActivity symposium = openSession("e2");
        symposium.findViewById(R.id.linearLayoutSessionAttending).performClick();
        // The label changes on click, before the backend write, which is polled for next. The
        // record may still be null at first, so it is null-checked before it is read.
        assertEquals("Attending", text(symposium, R.id.txtSessionAttending));
        TestSupport.waitUntil(() -> attendance("e2") != null && attendance("e2").get("willAttend").getAsBoolean());
        assertEquals("Attending", text(openSession("e2"), R.id.txtSessionAttending));
        // The workshop (e5) overlaps the symposium: it can't be chosen while the symposium is.
        assertEquals(View.GONE, openSession("e5").findViewById(R.id.linearLayoutSessionAttending).getVisibility());

        // Clicking again on the same open screen leaves the session, and the overlapping workshop
        // becomes available again.
        symposium.findViewById(R.id.linearLayoutSessionAttending).performClick();
        assertEquals("Attend", text(symposium, R.id.txtSessionAttending));
        TestSupport.waitUntil(() -> !attendance("e2").get("willAttend").getAsBoolean());
        assertEquals(View.VISIBLE, openSession("e5").findViewById(R.id.linearLayoutSessionAttending).getVisibility());
    }

    @Test
    public void aSessionClashingWithOneChosenElsewhereCannotBeAttended() throws Exception {
        // e12 is marked attended outside the app and synced in before e10, which clashes with it,
        // is tried.
        attendElsewhere("e12");
        sync();
        openSession("e10").findViewById(R.id.linearLayoutSessionAttending).performClick();
        assertEquals("Cannot Attend", ShadowToast.getTextOfLatestToast());
        assertEquals("Attend", text(openSession("e10"), R.id.txtSessionAttending));
        // A refused attend writes no attendance record at all.
        assertNull(attendance("e10"));
    }

    @Test
    public void myAgendaListsTheAttendedSessionsByDayAndFollowsALeaveOnTheSession() throws Exception {
        MyAgenda agenda = openAgenda();
        String today = AppConstant.formatLongDate(System.currentTimeMillis());
        // Each day header precedes the attended sessions of that day: day one has the opening
        // session, and today has the keynote.
        assertEquals(List.of(DAY_ONE, "Opening Ceremony and Keynote", today, "Keynote: The Next Ten Years"), shown(agenda));
        row(agenda, 1, R.id.eventRowLayout).performClick();
        // Leaving on the session screen opened from the agenda also removes that session's row and
        // its now-empty day header from the agenda.
        next(agenda, SessionActivity.class).findViewById(R.id.linearLayoutSessionAttending).performClick();
        assertEquals(List.of(today, "Keynote: The Next Ten Years"), shown(agenda));
    }

    @Test
    public void aSessionLeftInMyAgendaGoesWithItsEmptyDayAndTheLastClosesIt() throws Exception {
        MyAgenda agenda = openAgenda();
        shown(agenda);
        // Leaving e1 from its row removes the day-one header as well, so the remaining keynote
        // moves to position 1. Leaving it too empties the agenda and finishes the activity.
        row(agenda, 1, R.id.imageViewAgenda).performClick();
        assertEquals(List.of(AppConstant.formatLongDate(System.currentTimeMillis()), "Keynote: The Next Ten Years"), shown(agenda));
        // The first leave must reach the backend before the second is clicked.
        TestSupport.waitUntil(() -> !attendance("e1").get("willAttend").getAsBoolean());
        row(agenda, 1, R.id.imageViewAgenda).performClick();
        assertTrue(agenda.isFinishing());
    }

    @Test
    public void commentsAreListedAndARatedCommentIsSent() throws Exception {
        SessionActivity opening = openSession("e1");
        RecyclerView comments = opening.findViewById(R.id.recylerCommentReview);
        TestSupport.waitUntil(() -> comments.getAdapter().getItemCount() == 2);
        layOut(opening);
        // Comments load asynchronously, and a view is laid out before its rows are read. The
        // newest comment comes first, as shown after the send below.
        assertEquals(List.of("Please share the slides.", "Inspiring start to the meeting."), rows(comments, R.id.txtComment));
        assertEquals(List.of("Rahul Menon", "Vikram Shah"), rows(comments, R.id.txtName));
        assertEquals("Avg rating by 2 user(s) is 4.5", text(opening, R.id.txtTotalRatingComment));

        ((RatingBar) opening.findViewById(R.id.rattingBar)).setRating(3);
        ((EditText) opening.findViewById(R.id.etComment)).setText("Well run.");
        opening.findViewById(R.id.imgSendComment).performClick();
        TestSupport.waitUntil(() -> comments.getAdapter().getItemCount() == 3);
        layOut(opening);
        assertEquals("Well run.", rows(comments, R.id.txtComment).get(0));
        assertEquals("Asha Rao", rows(comments, R.id.txtName).get(0));
        assertEquals(3, backend.store().userRecord("ratings", "u1", "event", "e1").get("rating").getAsInt());
        // The average moves from 4.5 over two ratings to (4.5 × 2 + 3) / 3 = 4.0 over three.
        assertEquals("Avg rating by 3 user(s) is 4.0", text(opening, R.id.txtTotalRatingComment));
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        openSession("e1").findViewById(R.id.imgSendComment).performClick();
        assertEquals("Please Add Comment", ShadowToast.getTextOfLatestToast());
        // Idling gives any queued send time to run before the stored comments are counted, so an
        // unchanged count of 2 shows nothing was sent.
        idle();
        assertEquals(2, backend.store().records("comments", "event", "e1").size());
    }

    @Test
    public void floorPlanPagesTheVenuesHallLayoutsOrSaysThereIsNone() throws Exception {
        SessionActivity opening = openSession("e1");
        opening.findViewById(R.id.linearLayoutSessionFloorPlan).performClick();
        FloorPlan plan = next(opening, FloorPlan.class);
        assertEquals(2, ((ViewPager) plan.findViewById(R.id.pagerFloorPlanImg)).getAdapter().getCount());

        // The annexe (L2) withdraws its one layout while the quiz session held there (e12) is open.
        SessionActivity quiz = openSession("e12");
        // Emptying the layouts of the second location in the store, then syncing, leaves e12's
        // already open screen pointing at a venue with no layouts.
        backend.store().conference("c1").getAsJsonArray("locations").get(1).getAsJsonObject().add("layouts", new JsonArray());
        sync();
        quiz.findViewById(R.id.linearLayoutSessionFloorPlan).performClick();
        assertEquals("Floor plan not available", ShadowToast.getTextOfLatestToast());
        // A freshly opened e12 screen hides the floor-plan entry rather than offering it.
        assertEquals(View.GONE, openSession("e12").findViewById(R.id.linearLayoutSessionFloorPlan).getVisibility());
    }

    @Test
    public void attendeesInThePhonesContactsAreListed() throws Exception {
        // u3, u4 and u5 are each marked as attending e1.
        for (String user : new String[]{"u3", "u4", "u5"}) attendElsewhere(user, "e1");
        // Registering the stub under the contacts authority routes the app's contact queries to
        // it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        SessionActivity opening = openSession("e1");
        // The count line reads as the user plus three others.
        assertEquals("You and 3 other attending.", text(opening, R.id.txtSessionNoOfPeopleAttending));
        opening.findViewById(R.id.txtSessionViewAll).performClick();
        SessionDisplayAttendingPeople attendees = next(opening, SessionDisplayAttendingPeople.class);
        layOut(attendees);
        // Priya Nair (u5) attends too, but isn't in the contacts; the user isn't listed.
        assertEquals(List.of("Vikram Shah", "Maria Lopez", "Rahul Menon"),
                rows(attendees.findViewById(R.id.recylerCommunity), R.id.txtCommunityName));
    }

    /** The phone's contacts: the user (u1), Vikram Shah (u2), Maria Lopez (u3), Rahul Menon (u4). */
    public static class Contacts extends ContentProvider {
        /**
         * The numbers are written with spaces, dashes, parentheses and a country prefix, and the
         * expected attendee list still matches them to members. Array index i is the contact id.
         */
        private static final String[] NUMBERS = {"98765 43210", "+91 98765-00002", "612 345 678", "(987) 650-0004"};

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // One method serves two queries: the contacts list URI gets contact rows, and any
            // other URI is treated as a phone lookup for one contact.
            boolean people = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            MatrixCursor rows = new MatrixCursor(people ? new String[]{"_id", "display_name", "has_phone_number"} : new String[]{"data1"});
            // Contact rows use id i, a generic name and a has-phone flag of 1. A phone lookup
            // returns only the number whose index equals the id passed as args[0].
            for (int i = 0; i < NUMBERS.length; i++) {
                if (people) rows.addRow(new Object[]{i, "Contact " + i, 1});
                else if (args[0].equals("" + i)) rows.addRow(new Object[]{NUMBERS[i]});
            }
            return rows;
        }

        /**
         * Returning true lets the provider register. The other operations do nothing and return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
