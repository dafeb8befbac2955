/*
 * Tests the speaker tabs, which split the start-up sync's speakers into a National page and an
 * International page by each page's isNative argument and list each page sorted by name. Tapping a
 * speaker starts SpeakerProfile with the speaker's JSON. The search view filters each page by name
 * regardless of case and shows a no-result text on a page it empties. An empty tab is checked to
 * leave its database closed, and a pull-to-refresh brings in speakers that the backend has
 * touched. An offline pull keeps the loaded list.
 */
package com.rallelin.iirsi.Speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.db.CommonTables;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeakerTabFragTest extends HomeTestBase {

    /** The tabs as DashBoard opens them, on the speakers of the start-up sync. */
    private SpeakerTabFrag openTabs() throws Exception {
        SpeakerTabFrag tabs = new SpeakerTabFrag();
        // The tabs are ready only once the pager has an adapter and both pages are attached.
        open(tabs, () -> tabs.viewPager.getAdapter() != null && tabs.getChildFragmentManager().getFragments().size() == 2);
        idle();
        return tabs;
    }

    /** The page whose isNative argument is the given one. */
    private static SpeakerFragment page(SpeakerTabFrag tabs, int isNative) {
        // Pages are found by argument rather than by position, so the order of the child fragments
        // does not matter; if no page matches, an AssertionError fails the test.
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("isNative") == isNative) return (SpeakerFragment) page;
        }
        throw new AssertionError("no page " + isNative);
    }

    private static List<String> names(SpeakerFragment page) {
        List<String> names = new ArrayList<>();
        RecyclerView list = page.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    @Test
    public void speakersShowInTwoTabsSortedByNameAndOpenTheirProfile() throws Exception {
        SpeakerTabFrag tabs = openTabs();
        TestSupport.show(main, "speakers");
        assertEquals("National", tabs.tabLayout.getTabAt(0).getText().toString());
        assertEquals("International", tabs.tabLayout.getTabAt(1).getText().toString());
        // The national page shows four speakers in alphabetical order.
        assertEquals(List.of("Dr. Anil Verma", "Dr. Farhan Sheikh", "Dr. Lakshmi Pillai", "Dr. Sneha Kulkarni"),
                names(page(tabs, 0)));
        assertEquals(List.of("Dr. Emma Clarke", "Dr. Kenji Watanabe"), names(page(tabs, 1)));

        // Row 2 is Dr. Lakshmi Pillai, whose profile JSON carries id s4.
        page(tabs, 0).recyclerView.getChildAt(2).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(SpeakerProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("s4", new JSONObject(profile.getStringExtra("profile")).getString("id"));
    }

    @Test
    public void searchKeepsTheSpeakersWhoseNameMatches() throws Exception {
        SpeakerTabFrag tabs = openTabs();
        SearchView search = searchView();
        SpeakerFragment national = page(tabs, 0);

        // "KULK" matches Kulkarni, so the match ignores case.
        search.setQuery("KULK", false);
        idle();
        assertEquals(List.of("Dr. Sneha Kulkarni"), names(national));

        // Watanabe is international, so the national page empties and shows "No Data Found.",
        // while the international page keeps its no-result text hidden.
        search.setQuery("watanabe", false);
        idle();
        assertEquals(List.of(), names(national));
        TextView noResult = national.getView().findViewById(R.id.txtNoResult);
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals("No Data Found.", noResult.getText().toString());
        assertEquals(View.GONE, page(tabs, 1).getView().findViewById(R.id.txtNoResult).getVisibility());

        // An empty query restores all four national speakers.
        search.setQuery("", false);
        idle();
        assertEquals(4, names(national).size());
    }

    private static int noResult(SpeakerFragment page) {
        return page.getView().findViewById(R.id.txtNoResult).getVisibility();
    }

    @Test
    public void anEmptyTabLeavesTheDatabaseClosedAndShowsTheSpeakersASyncBrings() throws Exception {
        CommonTables tables = new CommonTables(app);
        tables.open();
        // Deleting the rows with speakerisNative=1 empties the International page, which is the
        // page with isNative 1.
        tables.database.delete("speaker", "speakerisNative=1", null);
        tables.close();
        SpeakerTabFrag tabs = openTabs();
        SpeakerFragment international = page(tabs, 1);
        assertEquals(View.VISIBLE, noResult(international));
        // The page's commonTables field is read through reflection to check that loading an empty
        // tab closed the database.
        Field used = SpeakerFragment.class.getDeclaredField("commonTables");
        used.setAccessible(true);
        assertFalse(((CommonTables) used.get(international)).database.isOpen());

        // Touching s5 and s6 makes the next sync bring them back, and the wait ends when the
        // adapter holds both.
        backend.store().touch(backend.store().find("speakers", "id", "s5"));
        backend.store().touch(backend.store().find("speakers", "id", "s6"));
        pull(international.swipeRefresh);
        TestSupport.waitUntil(() -> international.recyclerView.getAdapter().getItemCount() == 2);
        idle();
        assertEquals(View.VISIBLE, international.recyclerView.getVisibility());
        assertEquals(View.GONE, noResult(international));
        assertEquals(List.of("Dr. Emma Clarke", "Dr. Kenji Watanabe"), names(international));
    }

    @Test
    public void anOfflinePullKeepsTheLoadedSpeakers() throws Exception {
        SpeakerFragment national = page(openTabs(), 0);
        // With no active network, the pull must leave the list visible and the no-result text
        // hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(national.swipeRefresh);
        assertEquals(View.VISIBLE, national.recyclerView.getVisibility());
        assertEquals(View.GONE, noResult(national));
    }
}
