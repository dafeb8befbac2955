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
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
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
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The search field of the home screen's toolbar. */
    protected SearchView searchView() {
        return (SearchView) MenuItemCompat.getActionView(
                ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itemSearch));
    }

    /** The user u1 attends the session, as chosen on another device. */
    protected void attendElsewhere(String eventId) {
        JsonObject attend = new JsonObject();
        attend.addProperty("user", "u1");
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
}
