/*
 * Tests the exhibitors fragment on the home screen: the three exhibitors it lists from the
 * backend, search by name, feeding its adapter directly, and pull-to-refresh while offline. The
 * first test follows a row into ExhibitorsActivity, built from the intent the row click recorded,
 * and checks the pager page, the website button and the share-contact dialog, once ending in the
 * success toast and once, after the exhibitor is removed from the backend, in the error toast.
 * setUp opens the fragment and waits until three rows are laid out, so every test starts from the
 * full list.
 */
package com.rallelin.iirsi.Exhibitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.model.ExhibitorsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExhibitorsFragmentTest extends HomeTestBase {

    /**
     * The fragment under test; names() reads the rows its recyclerView has attached.
     */
    private ExhibitorsFragment exhibitors;

    @Before
    public void setUp() throws Exception {
        exhibitors = new ExhibitorsFragment();
        // The condition tests recyclerView for null first because it is only set once the
        // fragment's view is built; three rows means the synced exhibitors are bound, and idle()
        // then flushes pending main-thread work.
        open(exhibitors, () -> exhibitors.recyclerView != null && exhibitors.recyclerView.getChildCount() == 3);
        idle();
    }

    /**
     * Reads only laid-out child views, so the names come in display order and an item scrolled off
     * screen would not appear; three rows fit here.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < exhibitors.recyclerView.getChildCount(); i++) {
            names.add(text(exhibitors.recyclerView.getChildAt(i), R.id.txtExhibitorItemName));
        }
        return names;
    }

    @Test
    public void exhibitorPageShowsImagesWebsiteAndSharesTheContact() throws Exception {
        TestSupport.show(main, "exhibitors");
        assertEquals(List.of("ClearView Imaging Systems", "Contrast Care Ltd", "Reporting Cloud"), names());
        exhibitors.recyclerView.getChildAt(0).performClick();
        // The row click only records the started activity; its position extra carries the
        // exhibitor id x1, not a list index.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("x1", open.getStringExtra("position"));

        // The detail screen is built from that same intent, so it receives the extra the real
        // start would pass it.
        ExhibitorsActivity detail = Robolectric.buildActivity(ExhibitorsActivity.class, open).setup().get();
        idle();
        TestSupport.show(detail, "exhibitor");
        ViewPager pages = detail.findViewById(R.id.exhibitionPager);
        View page = pages.getChildAt(pages.getCurrentItem());
        assertEquals("ClearView Imaging Systems", text(page, R.id.txtExhibitorDetailItemName));
        // The inner image pager of this exhibitor's page holds two images.
        assertEquals(2, ((ViewPager) page.findViewById(R.id.exhibitionImgPager)).getAdapter().getCount());

        page.findViewById(R.id.btnExhibitorDetailItemUrl).performClick();
        // The website button starts an activity whose intent data is the exhibitor's URL.
        assertEquals("http://clearview.example", shadowOf(detail).getNextStartedActivity().getData().toString());

        page.findViewById(R.id.btnExhibitorDetailItemContact).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exhibitor will contact you, sure to share your contact detail with exhibitor?",
                shadowOf(confirm).getMessage().toString());
        // Confirming sends the contact to the backend; the toast is polled because the reply
        // arrives off the main thread, and afterwards exactly one exhibitor_contacts record points
        // at x1.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your contact details are successfully sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.store().records("exhibitor_contacts", "exhibitor", "x1").size());

        // With x1 deleted the same request fails on the backend; ShadowToast.reset clears the
        // earlier toast, so the wait below cannot pass on the old success message.
        backend.store().deleteRecord("exhibitors", "x1");
        ShadowToast.reset();
        page.findViewById(R.id.btnExhibitorDetailItemContact).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An error occured .Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchKeepsTheExhibitorsWhoseNameMatches() throws Exception {
        SearchView search = searchView();
        // Matching ignores case: the upper-case CLOUD still finds Reporting Cloud, and imaging
        // finds ClearView Imaging Systems. The false argument filters on the text change without
        // submitting the query.
        search.setQuery("CLOUD", false);
        idle();
        assertEquals(List.of("Reporting Cloud"), names());
        search.setQuery("imaging", false);
        idle();
        assertEquals(List.of("ClearView Imaging Systems"), names());
        // A query that matches no name shows noResultView with its no-data text.
        search.setQuery("pharma", false);
        idle();
        assertEquals(View.VISIBLE, ExhibitorsFragment.noResultView.getVisibility());
        assertEquals("No Data Found.", ExhibitorsFragment.noResultView.getText().toString());
    }

    @Test
    public void theRowsFollowTheItemsTheAdapterIsGiven() throws Exception {
        // subList(2, 3) holds only the third displayed exhibitor; copying it into a new ArrayList
        // gives the adapter a list apart from displayedExhibitors.
        ExhibitorsFragment.exhibitorsAdapter.setItems(new ArrayList<ExhibitorsData>(exhibitors.displayedExhibitors.subList(2, 3)));
        idle();
        assertEquals(List.of("Reporting Cloud"), names());
    }

    @Test
    public void offlinePullShowsTheNoInternetMessage() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the device look offline, so the pull shows the
        // no-internet dialog and starts no activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull(main.findViewById(R.id.item_swipe_container_list));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection.\nPlease check your network and try again.",
                shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
