/*
 * Robolectric tests of the two-day agenda on a w480dp-h1600dp screen, with day two set as today,
 * user u1 signed in and home started. Helpers find a day page by its fragmentNo, a session item by
 * event id (item id 1 marks a session row), that session's card among the laid-out rows, and the
 * titles of shown rows, where "header" stands for a row without a title view. The tests cover
 * session statuses, a sync by pulling the list down, clash rules when attending, a session opened
 * from arguments, the chosen tab, search, and a pull while offline.
 */
package com.rallelin.iirsi.Events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.DashBoardData.DashBoard;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
public class EventsFragmentTest extends BackendTestBase {

    @Before
    public void setUp() throws Exception {
        // Set before startHome, so the agenda treats the second day as today.
        dayTwoIsToday();
        signIn("u1");
        startHome();
    }

    /** The agenda as the dashboard's first item opens it, in the home screen's container. */
    private EventsFragment openAgenda() throws Exception {
        ((DashBoard) main.getSupportFragmentManager().findFragmentById(R.id.nav_contentframe)).openMenuItem(0);
        // Read after openMenuItem, from the field the activity keeps for the agenda.
        EventsFragment agenda = main.eventsFragment;
        // Waits for two child pages, one per day, then idles so their lists are laid out.
        TestSupport.waitUntil(() -> agenda.getChildFragmentManager().getFragments().size() == 2);
        idle();
        return agenda;
    }

    private static EventDayFragment page(EventsFragment agenda, int fragmentNo) {
        for (Fragment page : agenda.getChildFragmentManager().getFragments()) {
            // Each child is cast to EventDayFragment, so a child of any other type fails with
            // ClassCastException.
            if (((EventDayFragment) page).fragmentNo == fragmentNo) return (EventDayFragment) page;
        }
        throw new AssertionError("no page " + fragmentNo);
    }

    private static EventDataItems session(EventDayFragment page, String eventId) {
        for (EventDataItems item : page.eventItems) {
            // Rows whose item id is not 1 are skipped, and null means the day has no such session.
            if (item.getItemId() == 1 && item.getEventId().equals(eventId)) return item;
        }
        return null;
    }

    /** The shown card of the session, or null when the list doesn't show it. */
    private static View card(EventDayFragment page, String eventId) {
        RecyclerView list = page.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each laid-out child is mapped back to its adapter position, so the lookup still
            // works once filtering changes which items are shown.
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            if (page.eventItems.get(position).getItemId() == 1
                    && page.eventItems.get(position).getEventId().equals(eventId)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> shown(EventDayFragment page) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = page.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txtTaskName);
            // Rows without a title view are recorded as "header".
            titles.add(title != null ? title.getText().toString() : "header");
        }
        return titles;
    }

    /**
     * A finger pulls the list down at its top. Robolectric draws no frames, so the spinner never
     * settles; what it calls then, the layout's refresh listener, is called here.
     */
    private static void pullDown(SwipeRefreshLayout refresh) throws Exception {
        long time = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The move events go from y 30 to 600 in steps of 30, twenty in all, each stamped y ms
        // after the down; the up follows at 700 ms.
        for (int y = 30; y <= 600; y += 30) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // The gesture alone must have started the spinner before the listener is called.
        assertTrue(refresh.isRefreshing());
        // The listener is read through reflection from the support library's private mListener
        // field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dayAgendaShowsTheSessionsSyncsOnPullAndKeepsClashesOut() throws Exception {
        EventsFragment agenda = openAgenda();
        EventDayFragment today = page(agenda, 1);
        View keynote = card(today, "e8");
        assertEquals("Keynote: The Next Ten Years", text(keynote, R.id.txtTaskName));
        assertEquals("Hall A -Convention Centre", text(keynote, R.id.txtPlace));
        assertEquals("Dr. Meera Iyer", text(keynote, R.id.txtChairman));
        // With day two as today, e8 reads Started and e9 Not yet Started, while day-one sessions
        // read Completed or Canceled.
        assertEquals("Started", text(keynote, R.id.txtTaskStatus));
        assertEquals("Not yet Started", text(card(today, "e9"), R.id.txtTaskStatus));
        assertEquals(View.GONE, keynote.findViewById(R.id.imgNotes).getVisibility());
        View opening = card(page(agenda, 0), "e1");
        assertEquals("Completed", text(opening, R.id.txtTaskStatus));
        // The notes icon shows on e1, which has a stored note, and stays hidden on e8.
        assertEquals(View.VISIBLE, opening.findViewById(R.id.imgNotes).getVisibility());
        assertEquals("Canceled", text(card(page(agenda, 0), "e6"), R.id.txtTaskStatus));
        TestSupport.show(main, "agenda_day");

        // Attending the quiz (e12) on another device reaches the agenda by pulling it down.
        attendElsewhere("e12");
        // The sync time is taken before the pull so the wait can tell that a new sync has run.
        long firstSync = UserDataPreferences.getLastSync(app);
        pullDown(today.swipeRefresh);
        // Both conditions must hold: a changed sync time, and e12 on the day-two page with an
        // attending value of 0.
        TestSupport.waitUntil(() -> UserDataPreferences.getLastSync(app) != firstSync
                && session(page(agenda, 1), "e12").getIsAttending() == 0);
        idle();
        // Looked up again, since the sync can rebuild the agenda and its pages.
        today = page(agenda, 1);

        // Biopsy (e10) overlaps the quiz now attended: it stays out of the agenda.
        card(today, "e10").findViewById(R.id.imageViewAgenda).performClick();
        idle();
        assertEquals("Cannot attend", ShadowToast.getTextOfLatestToast());
        // After the refusal, e10's attending value stays at 1.
        assertEquals(1, session(today, "e10").getIsAttending());

        // Attending the symposium (e2) takes the talks that overlap it out of reach, here and on the backend.
        EventDayFragment dayOne = page(agenda, 0);
        card(dayOne, "e2").findViewById(R.id.imageViewAgenda).performClick();
        idle();
        // Attending e2 hides the agenda buttons of e5 and e3.
        assertEquals(View.GONE, card(dayOne, "e5").findViewById(R.id.imageViewAgenda).getVisibility());
        assertEquals(View.GONE, card(dayOne, "e3").findViewById(R.id.imageViewAgenda).getVisibility());
        // The attendance record is written asynchronously, so the test waits for it before reading
        // willAttend.
        TestSupport.waitUntil(() -> backend.store().userRecord("attendance", "u1", "event", "e2") != null);
        assertTrue(backend.store().userRecord("attendance", "u1", "event", "e2").get("willAttend").getAsBoolean());

        card(today, "e9").findViewById(R.id.eventRowLayout).performClick();
        // A tap on the card's row layout starts SessionActivity for e9.
        Intent session = shadowOf(main).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("e9", session.getStringExtra("eventId"));
    }

    @Test
    public void theSessionANotificationNamesOpensOnceThoughTheSyncRebuildsTheAgenda() throws Exception {
        EventsFragment agenda = new EventsFragment();
        Bundle args = new Bundle();
        // Given an "eventId" argument, the agenda starts SessionActivity for that session once its
        // pages exist.
        args.putString("eventId", "e9");
        agenda.setArguments(args);
        open(agenda, () -> agenda.getChildFragmentManager().getFragments().size() == 2);
        // This consumes the first start, so any second start would show up in the null check
        // below.
        assertEquals("e9", shadowOf(main).getNextStartedActivity().getStringExtra("eventId"));

        // The first sync's broadcast rebuilds the agenda's view.
        View first = agenda.getView();
        app.sendBroadcast(new Intent("syncBroadcast"));
        // Waits until the agenda has a new, non-null view after the sync broadcast.
        TestSupport.waitUntil(() -> agenda.getView() != null && agenda.getView() != first);
        // The rebuild must not start the session a second time.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void todaysTabIsChosen() throws Exception {
        EventsFragment agenda = openAgenda();
        TabLayout tabs = main.findViewById(R.id.tabevent_tabs);
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(0).getText().toString().contains("Day 1"));
        assertTrue(tabs.getTabAt(1).getText().toString().contains("Day 2"));
        // The second tab also carries today's date, formatted by AppConstant.formatDate.
        assertTrue(tabs.getTabAt(1).getText().toString().contains(AppConstant.formatDate(System.currentTimeMillis())));
        assertEquals(1, tabs.getSelectedTabPosition());
        // Both the selected tab and the pager sit on day two.
        assertEquals(1, agenda.viewPager.getCurrentItem());
    }

    @Test
    public void searchKeepsTheSessionsWhoseTitleOrTagMatches() throws Exception {
        EventDayFragment today = page(openAgenda(), 1);
        SearchView search = searchView();

        // Uppercase "SESSION" still matches, and "Image-guided Biopsy" has no "session" in its
        // title, so it matches through its tag.
        search.setQuery("SESSION", false);
        idle();
        assertEquals(List.of("Image-guided Biopsy", "Session: Interventional Techniques", "Vascular Access Tips"),
                shown(today));

        search.setQuery("keynote", false);
        idle();
        assertEquals(List.of("Keynote: The Next Ten Years"), shown(today));

        search.setQuery("radiology", false);
        idle();
        // A query matching no session shows the no-result text.
        assertEquals(View.VISIBLE, today.noResultText.getVisibility());

        search.setQuery("", false);
        idle();
        // An empty query restores every item, and the first shown row is a header again.
        assertEquals(today.allItems.size(), today.eventItems.size());
        assertEquals("header", shown(today).get(0));
    }

    @Test
    public void offlinePullShowsTheNoInternetDialog() throws Exception {
        EventDayFragment today = page(openAgenda(), 1);
        long firstSync = UserDataPreferences.getLastSync(app);
        // The network is removed only after the agenda has opened, so only the pull runs offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        pullDown(today.swipeRefresh);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle().toString());
        // The offline pull stops the spinner and leaves the stored sync time unchanged.
        assertFalse(today.swipeRefresh.isRefreshing());
        assertEquals(firstSync, UserDataPreferences.getLastSync(app));
    }
}
