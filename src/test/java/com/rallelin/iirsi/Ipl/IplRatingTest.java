/*
 * Tests the IPL rating screens as the IPL push opens them: GroupsActivity, where each speaker of
 * the selected group gets star ratings per parameter, and RateGrpActivity, where the best group is
 * picked once the module is off. openFromPush sets the preference and the intent extra together,
 * bar finds a rating bar by speaker and parameter across the pager's pages, and speakerRating
 * reads a submitted rating back from the backend store. Further tests check that speaker pages
 * close the cursors they read, that a refused submit keeps the screen open, that an offline rating
 * waits until a connectivity broadcast sends it, and how IplDbAdapter keeps groups and speakers.
 */
package com.rallelin.iirsi.Ipl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.IplDbAdapter;

import io.techery.properratingbar.ProperRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IplRatingTest extends HomeTestBase {

    /** Opened as the push of the IPL module opens them, with the module switched on or off. */
    private <T extends Activity> T openFromPush(Class<T> screen, boolean isIplActive) {
        // The stored flag and the isIplActive extra get the same value, so the screen sees one
        // state whichever it reads; idle() then lets its start-up work finish.
        UserDataPreferences.setIplActive(app, isIplActive);
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("isIplActive", isIplActive))
                .setup().get();
        idle();
        return activity;
    }

    /**
     * Texts in the order of the views, for comparing with List.of.
     */
    private static List<String> texts(List<? extends TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views) texts.add(view.getText().toString());
        return texts;
    }

    /**
     * One button per group row of grpNameRecycler, in layout order, so index 0 is the first group.
     */
    private static List<Button> groupButtons(Activity screen) {
        RecyclerView grid = screen.findViewById(R.id.grpNameRecycler);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) buttons.add(grid.getChildAt(i).findViewById(R.id.showGrpName));
        return buttons;
    }

    /** The rating bar for the parameter on the page of the speaker. */
    private static ProperRatingBar bar(ViewPager pager, String speaker, String parameter) {
        // Walks only the pager's attached pages, so the speaker's page must be laid out; when no
        // bar matches, an AssertionError names the speaker and parameter instead of returning
        // null.
        for (int p = 0; p < pager.getChildCount(); p++) {
            View page = pager.getChildAt(p);
            if (!((TextView) page.findViewById(R.id.txtSpeakerName)).getText().toString().equals(speaker)) continue;
            ViewGroup rows = page.findViewById(R.id.grpRatingLayout);
            for (int r = 0; r < rows.getChildCount(); r++) {
                if (((TextView) rows.getChildAt(r).findViewById(R.id.txtParamName)).getText().toString().equals(parameter)) {
                    return rows.getChildAt(r).findViewById(R.id.rattingBar);
                }
            }
        }
        throw new AssertionError("no " + parameter + " for " + speaker);
    }

    private static void tap(ProperRatingBar bar, int stars) {
        // The bar's children are its stars, so tapping child stars - 1 gives that many stars:
        // tap(bar, 3) clicks child 2.
        bar.getChildAt(stars - 1).performClick();
    }

    /**
     * Returns the first ipl_results record of the speaker with that rating_param, or null when the
     * backend has none yet.
     */
    private JsonObject speakerRating(String speaker, String parameter) {
        for (JsonObject r : backend.store().records("ipl_results", "speaker", speaker)) {
            if (r.get("rating_param").getAsString().equals(parameter)) return r;
        }
        return null;
    }

    @Test
    public void speakersAreRatedPerParameterThenTheBestGroupIsChosenOnceTheModuleIsOff() throws Exception {
        GroupsActivity groups = openFromPush(GroupsActivity.class, true);
        TestSupport.show(groups, "ipl-groups");
        assertEquals(List.of("Group A: Neuro", "Group B: Body"), texts(groupButtons(groups)));
        // The first group is selected on open, so the tabs and pages below show its two speakers.
        assertTrue(groupButtons(groups).get(0).isSelected());
        TabLayout tabs = groups.findViewById(R.id.tab_layout);
        assertEquals("Dr. Rohan Mehta", tabs.getTabAt(0).getText().toString());
        assertEquals("Dr. Ayesha Khan", tabs.getTabAt(1).getText().toString());
        ViewPager pager = groups.findViewById(R.id.viewpager);
        // Ratings that came with the sync are shown on the bars before anything is tapped.
        assertEquals(4, bar(pager, "Dr. Rohan Mehta", "Content").getRating());
        assertEquals(5, bar(pager, "Dr. Rohan Mehta", "Presentation").getRating());

        tap(bar(pager, "Dr. Ayesha Khan", "Content"), 3);
        tap(bar(pager, "Dr. Ayesha Khan", "Presentation"), 4);
        // Leaving the screen submits the taps; after the toast, the second speaker's Content and
        // Presentation are found on the backend as speaker is2 with parameters p2 and p3.
        groups.onBackPressed();
        assertTrue(groups.isFinishing());
        TestSupport.waitUntil(() -> "Successfully Submitted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, speakerRating("is2", "p2").get("rate").getAsInt());
        assertEquals(4, speakerRating("is2", "p3").get("rate").getAsInt());

        RateGrpActivity rate = openFromPush(RateGrpActivity.class, false);
        TestSupport.show(rate, "ipl-rate-group");
        // Submitting before a group is picked is refused with a toast.
        rate.findViewById(R.id.btnSubmittRate).performClick();
        assertEquals("Please add Ratings", ShadowToast.getTextOfLatestToast());
        RecyclerView choices = rate.findViewById(R.id.grpRecycler);
        // Clicking the second row checks its radio button; idling runs the posted UI work before
        // the check state is read.
        choices.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) choices.getChildAt(1).findViewById(R.id.rbtGrp)).isChecked());
        rate.findViewById(R.id.btnSubmittRate).performClick();
        TestSupport.waitUntil(() -> "Data Successfully Submitted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rate.isFinishing());
        // The choice is stored as u1's ipl_results record for rating_param p1, with the group g2
        // of the picked row.
        JsonObject best = backend.store().userRecord("ipl_results", "u1", "rating_param", "p1");
        assertEquals("g2", best.get("group").getAsString());

        // With the module off the groups screen shows its not-active text and hides the submit
        // button.
        GroupsActivity closed = openFromPush(GroupsActivity.class, false);
        assertEquals("Currently OPL is not Active.", ((TextView) closed.findViewById(R.id.txtNoResult)).getText().toString());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.txtNoResult).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.submitBtn).getVisibility());
    }

    @Test
    public void speakerPagesCloseTheRatingsTheyRead() throws Exception {
        GroupsActivity groups = openFromPush(GroupsActivity.class, true);
        List<Cursor> read = new ArrayList<>();
        // The subclass records each cursor findSpeakerRating returns, so every one can be checked
        // for being closed afterwards; it is opened here because it is created after the
        // activity's setup.
        groups.dbAdapter = new IplDbAdapter(app) {
            @Override
            public Cursor findSpeakerRating(String grpId, String speakerId, String paramId) {
                Cursor cursor = super.findSpeakerRating(grpId, speakerId, paramId);
                read.add(cursor);
                return cursor;
            }
        };
        groups.dbAdapter.open();
        // syncBroadcast makes the activity rebuild its speaker pages, which read ratings through
        // the recording adapter.
        groups.sendBroadcast(new Intent("syncBroadcast"));
        idle();
        // Checking for reads first keeps the loop below from passing when nothing was read.
        assertFalse(read.isEmpty());
        for (Cursor cursor : read) assertTrue(cursor.isClosed());
    }

    @Test
    public void aSubmitTheBackendRefusesIsToldAndKeepsTheScreen() throws Exception {
        GroupsActivity groups = openFromPush(GroupsActivity.class, true);
        tap(bar(groups.findViewById(R.id.viewpager), "Dr. Ayesha Khan", "Content"), 3);
        // Deleting u1 from the backend makes it refuse the submit, which ends in the retry toast
        // with the screen still open.
        backend.store().deleteUser("u1");
        groups.findViewById(R.id.submitBtn).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something went wrong please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(groups.isFinishing());
    }

    @Test
    public void aRatingStaysPendingUntilTheBackendHasItAndIsSentOnceOnline() throws Exception {
        IplDbAdapter ipl = new IplDbAdapter(app);
        ipl.open();
        // ratings that came with the sync are the backend's own
        assertTrue(ipl.getUnsyncedRatings().isEmpty());

        // as the speaker page stores a pick made without a network
        ipl.saveSpeakerRating("g2", "is4", "p2", 2, 0);
        // The saved rating is kept locally as unsynced, and the backend has no record for is4 and
        // p2 yet.
        assertEquals(1, ipl.getUnsyncedRatings().size());
        assertNull(speakerRating("is4", "p2"));

        // The connectivity broadcast starts the upload; the wait needs both the backend record and
        // an empty unsynced list, so the local rating is marked as sent once the backend has it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitUntil(() -> speakerRating("is4", "p2") != null && ipl.getUnsyncedRatings().isEmpty());
        assertEquals(2, speakerRating("is4", "p2").get("rate").getAsInt());
        ipl.close();
    }

    @Test
    public void aGroupKeepsItsAttendedFlagAndASpeakerOfTwoGroupsStaysInBoth() throws Exception {
        IplDbAdapter ipl = new IplDbAdapter(app);
        ipl.open();
        ipl.saveGroup("g8", "Group Eight", 0, 1, 0, 0, 10, 0, 1);
        // The raw query reads is_attended straight from the iplGrp table, apart from the adapter's
        // getters.
        Cursor attended = ipl.database.rawQuery("SELECT is_attended FROM iplGrp WHERE grpId=?", new String[]{"g8"});
        attended.moveToFirst();
        assertEquals(1, attended.getInt(0));
        attended.close();

        // The same speaker is9 is saved for g8 and g9, then again for g8 under a new name: each
        // group still lists it once, so the repeat does not add a row to g8 and does not take it
        // away from g9.
        ipl.saveSpeaker("g8", "is9", "Dr. Both", "{}");
        ipl.saveSpeaker("g9", "is9", "Dr. Both", "{}");
        ipl.saveSpeaker("g8", "is9", "Dr. Both Jr.", "{}");
        assertEquals(1, ipl.getSpeakers("g8").size());
        assertEquals(1, ipl.getSpeakers("g9").size());
        ipl.close();
    }
}
