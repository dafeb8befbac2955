/*
 * Robolectric tests of the home dashboard in MainActivityOld. The app is launched through
 * StartTest.launch for a user signed in with an id, phone, name and email. home() returns only
 * after the stored last-sync value has moved off 1, and shown() reads whichever fragment sits in
 * the content frame. The tests cover: a grid entry opening the Committee screen and back
 * returning; the members-only entry sending an unauthorised user to UpdateProfileActivity; soft
 * and hard update dialogs driven by the published version record; a drawer pick replacing the
 * agenda; and the circle layout, whose items open About and Contact Us and whose logo signs the
 * user out.
 */
package com.rallelin.iirsi.DashBoardData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.StartTest;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.Community.CommitteeFragment;
import com.rallelin.iirsi.ContactUs.AboutUsFragment;
import com.rallelin.iirsi.ContactUs.ContactUsFragment;
import com.rallelin.iirsi.Events.EventsFragment;
import com.rallelin.iirsi.Events.NotesFragment;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.loginandupdate.LoginActivity;
import com.rallelin.iirsi.loginandupdate.UpdateProfileActivity;
import com.szugyi.circlemenu.view.CircleLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashBoardTest extends BackendTestBase {

    @Before
    public void setUp() throws Exception {
        // The name given here is what the drawer greets the user with.
        signIn(new JSONObject().put("id", "u1").put("cell", "9876543210")
                .put("name", "Asha Rao").put("email", "asha@example.org"));
    }

    private MainActivityOld home() throws Exception {
        MainActivityOld main = (MainActivityOld) StartTest.launch();
        // Each launch waits on this again, so every test step starts after the stored last-sync
        // value has changed from 1.
        TestSupport.waitUntil(() -> UserDataPreferences.getLastSync(app) != 1);
        return main;
    }

    private Fragment shown(MainActivityOld main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_contentframe);
    }

    @Test
    public void dashboardOpensAnEntryAndBackReturns() throws Exception {
        MainActivityOld main = home();
        TestSupport.show(main, "home");
        assertEquals("Hello Asha Rao", ((TextView) main.findViewById(R.id.txtNavDrawerUserName)).getText().toString());
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recyclerViewUpperBottom);
        // The grid shows 8 entries; position 5 is the one that opens Committee.
        assertEquals(8, grid.getAdapter().getItemCount());

        grid.findViewHolderForAdapterPosition(5).itemView.performClick();
        // The main looper is idled so the fragment transaction has run before the shown fragment
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof CommitteeFragment);
        assertEquals("Committee", main.getSupportActionBar().getTitle().toString());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back must restore the dashboard, set its static dashboardVisible flag and put the title
        // back to app_name.
        assertTrue(shown(main) instanceof DashBoard);
        assertTrue(DashBoard.dashboardVisible);
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle().toString());

        main.findViewById(R.id.profilLayout).performClick();
        // Tapping the profile layout starts UpdateProfileActivity.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateProfileActivity.class.getName(), profile.getComponent().getClassName());
    }

    @Test
    public void membersOnlyEntryAsksForMembershipFirst() throws Exception {
        // Cleared before launch, so menu item 2 treats the user as not yet a member.
        UserDataPreferences.setAuth(app, false);
        MainActivityOld main = home();
        ((DashBoard) shown(main)).openMenuItem(2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateProfileActivity.class.getName(), next.getComponent().getClassName());
        // The extra tells the profile screen it was reached from the member area.
        assertTrue(next.getBooleanExtra("isMemberArea", false));
    }

    @Test
    public void newerVersionAsksForTheUpdateOnTheStartThatFindsIt() throws Exception {
        JsonObject published = backend.store().find("app_versions", "conference", "c1");
        // Raising c1's published version name to "2" makes the startup check find a newer version.
        published.addProperty("name", "2");
        home();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog soft = (AlertDialog) ShadowDialog.getLatestDialog();
        soft.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing with the negative button stores that the update was cancelled.
        assertTrue(UserDataPreferences.isUpdateCancelled(app));

        // the same version again: once the check has stored its (soft) answer, nothing asks
        UserDataPreferences.saveVersionInfo(app, true, 2);
        home();
        // The wait on isUpdateRequired turning false shows that this launch's check ran and
        // overwrote the true stored just before.
        TestSupport.waitUntil(() -> !UserDataPreferences.isUpdateRequired(app));
        assertTrue(ShadowDialog.getLatestDialog() == soft);

        published.addProperty("name", "3");
        home();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != soft);
        // Version "3" brings a new dialog whose negative button is still visible, so it is a soft
        // update.
        assertEquals(View.VISIBLE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        published.addProperty("is_hard_update", true);
        MainActivityOld main = home();
        TestSupport.waitUntil(() -> UserDataPreferences.isUpdateRequired(app));
        AlertDialog hard = (AlertDialog) ShadowDialog.getLatestDialog();
        // Marked hard, the dialog hides its negative button and the update is stored as required.
        assertEquals(View.GONE, hard.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        hard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts an ACTION_VIEW intent but leaves the dialog showing, so a
        // hard update cannot be dismissed.
        assertTrue(hard.isShowing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aDrawerPickReplacesTheAgenda() throws Exception {
        // Kept in the inherited main field before openFromDrawer is used.
        main = home();
        ((DashBoard) shown(main)).openMenuItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof EventsFragment);

        assertTrue(openFromDrawer(R.id.navNotes) instanceof NotesFragment);
        // The drawer pick leaves one back-stack entry, so a single back press reaches the
        // dashboard, not the agenda.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Notes", main.getSupportActionBar().getTitle().toString());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof DashBoard);
    }

    /** A finger taps the view at this point of its own. */
    private static void tap(View view, float x, float y) {
        // Down and up share one downTime, and up comes 50 ms later; x and y are relative to the
        // view.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the circle's item at this position, then the centre, which opens its screen. */
    private static void openFromCircle(MainActivityOld main, int position) {
        // Laid out first, because the item's bounds give the tap point.
        layOut(main);
        CircleLayout circle = main.findViewById(R.id.main_circle_layout);
        View item = circle.getChildAt(position);
        // Taps the item's centre: bounds left 100, right 200, top 40, bottom 120 give (150, 80).
        tap(circle, (item.getLeft() + item.getRight()) / 2f, (item.getTop() + item.getBottom()) / 2f);
        // The second tap on the circle's centre opens the item the first tap selected.
        tap(circle, circle.getWidth() / 2f, circle.getHeight() / 2f);
    }

    @Test
    public void circleNamesItsItemsOpensAboutAndContactUsAndItsLogoSignsOut() throws Exception {
        // Written to "AppPref" before launch, so home shows the circle layout.
        app.getSharedPreferences("AppPref", 0).edit().putInt("screenType", 1).commit();
        MainActivityOld main = home();
        openFromCircle(main, 7);
        assertEquals("About", ((TextView) main.findViewById(R.id.txtSelected)).getText().toString());
        assertTrue(shown(main) instanceof AboutUsFragment);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openFromCircle(main, 8);
        assertTrue(shown(main) instanceof ContactUsFragment);
        NavigationView drawer = main.findViewById(R.id.navigationView);
        // Opening Contact Us from the circle also checks the drawer's item 7.
        assertTrue(drawer.getMenu().getItem(7).isChecked());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.imgIFS).performClick();
        // The logo's dialog is the framework android.app.AlertDialog, not the support one used for
        // updates.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Signing out starts LoginActivity, empties the stored user id and removes every stored
        // event.
        assertEquals("", UserDataPreferences.getUserId(app));
        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        assertEquals(0, events.getEventCount());
        events.close();
    }
}
