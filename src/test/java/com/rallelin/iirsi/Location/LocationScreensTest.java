/*
 * Robolectric tests drive the venue list, the map with its allocated room and marker detail
 * dialog, and the hall-layout pager, checking rendered text, started intents and loaded images.
 * The map view is read as a container of TextViews. Its first child describes the camera as
 * coordinates and zoom. Each later child is a marker whose text is its title, a newline, then its
 * coordinates. mapRows collects these texts and tapMarker clicks a marker by title. Screens that
 * fill in asynchronously are polled with TestSupport.waitUntil before any assertion, and a test
 * that needs other places rewrites the stored conference locations before opening its fragment.
 */
package com.rallelin.iirsi.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationScreensTest extends HomeTestBase {

    /** The map's rows: the camera first, then one per marker. */
    private List<String> mapRows(View root) {
        ViewGroup map = root.findViewById(R.id.mapView);
        List<String> rows = new ArrayList<>();
        // Starting at index 0 keeps the camera row first, so callers can read the camera with
        // get(0) and the markers from the rest.
        for (int i = 0; i < map.getChildCount(); i++) {
            // Every child is cast to TextView, so a child of any other type would throw
            // ClassCastException here.
            rows.add(((TextView) map.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private void tapMarker(View root, String title) {
        ViewGroup map = root.findViewById(R.id.mapView);
        // Index 1 skips the camera row, which has coordinates but no title and could otherwise
        // match a title made of digits.
        for (int i = 1; i < map.getChildCount(); i++) {
            // Matching on the title plus the newline means a short title that is the prefix of a
            // longer one, such as "Hall" against "Hall X", does not pick the longer marker.
            if (((TextView) map.getChildAt(i)).getText().toString().startsWith(title + "\n")) {
                map.getChildAt(i).performClick();
                return;
            }
        }
        // Reaching here means no marker carried the title, so the test fails with that title in
        // the message.
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void venuesShowTheSyncedLocationsAndGetDirectionNavigatesToOne() throws Exception {
        VenueFragment venues = open(new VenueFragment());
        RecyclerView list = venues.getView().findViewById(R.id.venueRecycler);
        // The RecyclerView attaches its rows after its data arrives, so reading children before
        // both rows exist would index into an empty list.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        TestSupport.show(main, "venues");
        assertEquals("Convention Centre", text(list.getChildAt(0), R.id.txtConferenceName));
        assertEquals("1 Example Road, Mumbai 400001", text(list.getChildAt(0), R.id.txtConfAddress));
        assertEquals("Hotel Annexe", text(list.getChildAt(1), R.id.txtConferenceName));

        // The navigation URI carries the coordinates with four decimals (18.9220), while the map
        // rows below print the same latitude as 18.922.
        list.getChildAt(1).findViewById(R.id.getDirection).performClick();
        Intent direction = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, direction.getAction());
        assertEquals("google.navigation:q=18.9220,72.8332", direction.getDataString());
    }

    @Test
    public void mapShowsThePlacesAndTheAllocatedRoomAndAMarkerOpensItsDetails() throws Exception {
        LocationFragment location = open(new LocationFragment());
        View root = location.getView();
        RecyclerView rooms = root.findViewById(R.id.recylerDashboard);
        // The room list fills asynchronously, and the single expected row is the user's allocated
        // room.
        TestSupport.waitUntil(() -> rooms.getChildCount() == 1);
        TestSupport.show(main, "map");
        assertEquals("Hotel name : Harbour View Hotel", text(rooms.getChildAt(0), R.id.txtHotelName));
        assertEquals("Room no : 101", text(rooms.getChildAt(0), R.id.txtRoomNo));
        assertEquals("Address : 5 Marine Road, Mumbai 400002", text(rooms.getChildAt(0), R.id.txtDesc));
        List<String> rows = mapRows(root);
        // Before any tap, the camera sits on the first venue's coordinates at zoom 13.0.
        assertEquals("19.0176, 72.8562 zoom 13.0", rows.get(0));
        // contains is used rather than fixed indexes, so the order of the markers does not matter.
        assertTrue(rows.contains("Convention Centre\n19.0176, 72.8562"));
        assertTrue(rows.contains("Hotel Annexe\n18.922, 72.8332"));

        tapMarker(root, "Hotel Annexe");
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        assertEquals("22 Sample Street, Mumbai 400005", ((TextView) detail.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("Near by places of Hotel Annexe", text(root, R.id.txtNearByPlaceTitle));
        // After the tap, the camera moves to the tapped marker's coordinates and keeps zoom 13.0,
        // and the nearby-places title names that marker.
        assertEquals("18.922, 72.8332 zoom 13.0", mapRows(root).get(0));
    }

    @Test
    public void detailDialogShowsThePlacesContactsAndTapsReachThem() throws Exception {
        // This one stored place has a JSON null cell and no link key, and both of those fields are
        // expected to show as empty text in the dialog.
        UserDataPreferences.setConferenceLocation(app, new JSONArray().put(new JSONObject()
                .put("name", "Hall X").put("lat", "19.1").put("lng", "72.9").put("address", "Gate 2")
                .put("cell", JSONObject.NULL).put("phone", "022-1").put("email", "hall@x.example")).toString());
        View root = open(new LocationFragment()).getView();
        tapMarker(root, "Hall X");
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Gate 2", ((TextView) detail.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("", ((TextView) detail.findViewById(R.id.txtCell)).getText().toString());
        assertEquals("022-1", ((TextView) detail.findViewById(R.id.txtMobile)).getText().toString());
        assertEquals("hall@x.example", ((TextView) detail.findViewById(R.id.txtEmail)).getText().toString());
        assertEquals("", ((TextView) detail.findViewById(R.id.txtLink)).getText().toString());

        // Tapping the phone field opens a tel: URI and tapping the email field opens a mailto:
        // URI, each read as the next started activity.
        detail.findViewById(R.id.txtMobile).performClick();
        assertEquals("tel:022-1", shadowOf(main).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.txtEmail).performClick();
        assertEquals("mailto:hall@x.example", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void venuesWithNoStoredPlacesShowAnEmptyList() throws Exception {
        UserDataPreferences.setConferenceLocation(app, "");
        VenueFragment venues = open(new VenueFragment());
        // A zero count would satisfy waitUntil at once, so the main looper is drained instead to
        // let any queued adapter update land before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) venues.getView().findViewById(R.id.venueRecycler)).getChildCount());
    }

    @Test
    public void hallLayoutsPageThroughEveryVenuesImages() throws Exception {
        HallLayoutFragment halls = open(new HallLayoutFragment());
        ViewPager pager = halls.getView().findViewById(R.id.viewPager);
        // The adapter counts pages across all venues' layouts, three in total, before any image
        // has loaded.
        assertEquals(3, pager.getAdapter().getCount());
        // Polling continues until three page views exist and the first shows its served bitmap
        // rather than the loading image.
        TestSupport.waitUntil(() -> pager.getChildCount() == 3 && loaded((ImageView) pager.getChildAt(0)));
        TestSupport.show(main, "hall-layouts");
        // Moving to the last index, 2, is expected to load that page's image as well.
        pager.setCurrentItem(2);
        TestSupport.waitUntil(() -> loaded((ImageView) pager.getChildAt(2)));
    }

    /** The served layout image (240 px wide), not the loading placeholder. */
    private static boolean loaded(ImageView page) {
        // The instanceof check comes first so the cast cannot throw while some other drawable type
        // is showing.
        return page.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 240;
    }
}
