package com.rallelin.iirsi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

/** A test against the stand-in backend, started before each test and stopped after it, and the home screen's helpers. */
public abstract class BackendTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected Backend backend;
    protected MainActivityOld main;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start("stubs/backend/data.json", 1344);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** What the sign-in leaves behind: the conference and the user as the backend has them. */
    protected void signIn(String userId) throws Exception {
        signIn(new JSONObject(backend.store().user(userId).toString()));
    }

    /** What the sign-in leaves behind: the conference and this user. */
    protected void signIn(JSONObject user) {
        UserDataPreferences.saveConferenceDetail(app, "c1", null, null, null, null, null, null, null, null, null, null, null);
        UserDataPreferences.saveUserData(app, user);
    }

    /** Starts the home screen and waits for its start-up sync. */
    protected MainActivityOld startHome() throws Exception {
        main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
        TestSupport.waitUntil(() -> UserDataPreferences.getLastSync(app) != 1);
        return main;
    }

    /** Adds the fragment to the home screen's content frame, as DashBoard does, and waits until it is ready. */
    protected <T extends Fragment> T open(T fragment, Callable<Boolean> ready) throws Exception {
        main.getSupportFragmentManager().beginTransaction().add(R.id.nav_contentframe, fragment).commit();
        TestSupport.waitUntil(ready);
        return fragment;
    }

    /** Adds the fragment to the home screen's content frame and waits for its view. */
    protected <T extends Fragment> T open(T fragment) throws Exception {
        return open(fragment, () -> fragment.getView() != null);
    }

    /** Picks the drawer's item, as a tap does; the fragment the home screen then shows. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openFromDrawer(int item) {
        NavigationView drawer = main.findViewById(R.id.navigationView);
        main.onNavigationItemSelected(drawer.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.nav_contentframe);
    }

    /** Taps the home screen's menu item, which must start the screen; the screen, started. */
    protected <T extends Activity> T openFromMenu(int item, Class<T> screen) {
        shadowOf(main).clickMenuItem(item);
        return next(main, screen);
    }

    /** Starts the screen that the one given has just asked for, which must be of this class. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The session's screen, started by SessionActivity.launch as the agenda does (no day page to refresh), once it knows who attends. */
    protected SessionActivity openSession(String eventId) throws Exception {
        SessionActivity.launch(new int[2], main, eventId, 0, -1, false);
        SessionActivity session = next(main, SessionActivity.class);
        TestSupport.waitUntil(() -> session.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return session;
    }

    /** Lays the screen out, tall enough for its lists to show all their rows. */
    protected static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    /** The conference's second day is today: its keynote (e8) began ten minutes ago. */
    protected void dayTwoIsToday() {
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long shift = System.currentTimeMillis() - 600000 - 1481772600000L;
        for (JsonElement e : backend.store().section("events")) {
            JsonObject event = e.getAsJsonObject();
            if (event.get("date").getAsLong() != 1481740200000L) continue;
            event.addProperty("date", midnight);
            event.addProperty("start_time", event.get("start_time").getAsLong() + shift);
            event.addProperty("end_time", event.get("end_time").getAsLong() + shift);
        }
    }

    /** The search field of the home screen's toolbar. */
    protected SearchView searchView() {
        return (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itemSearch));
    }

    /** The user u1 attends the session, as chosen on another device. */
    protected void attendElsewhere(String eventId) {
        attendElsewhere("u1", eventId);
    }

    /** The user attends the session, as chosen on another device. */
    protected void attendElsewhere(String user, String eventId) {
        JsonObject attend = new JsonObject();
        attend.addProperty("user", user);
        attend.addProperty("conference", "c1");
        attend.addProperty("event", eventId);
        attend.addProperty("willAttend", true);
        backend.store().section("attendance").add(attend);
        backend.store().touch(attend);
    }

    /** What a pull on the list ends in: the layout tells its refresh listener. */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text each row of the laid-out list shows in the view of this id. */
    protected static List<String> rows(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(text(list.getChildAt(i), id));
        return texts;
    }
}
