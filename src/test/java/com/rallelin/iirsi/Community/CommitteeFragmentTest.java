/*
 * Robolectric tests of the committee list opened in the home screen's content frame: rows shown
 * from the synced table, search by designation, email, phone number or a query with no match,
 * saving a member to contacts from the row popup, and the permission request after a denial. Other
 * tests empty the committee table through CommitteeDbAdapter so the screen refills it from the
 * backend's community list, check that fetched members reach the adapter only on the main thread,
 * that an offline pull keeps the list, and that a failing save leaves the stored members
 * unchanged.
 */
package com.rallelin.iirsi.Community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.PopupWindow;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.db.CommitteeDbAdapter;
import com.rallelin.iirsi.model.MemberListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommitteeFragmentTest extends HomeTestBase {

    /** The committee as DashBoard opens it in the home screen, once four members show. */
    private RecyclerView openCommittee() throws Exception {
        // Ready only when the adapter holds four members and the list is visible, so no test reads
        // a list that is still loading.
        open(new CommitteeFragment(), () -> {
            RecyclerView list = main.findViewById(R.id.recylerCommunity);
            return list != null && list.getAdapter().getItemCount() == 4 && list.getVisibility() == View.VISIBLE;
        });
        // Lets the main looper run 100 ms more so the rows are bound before their texts are read.
        idle();
        return main.findViewById(R.id.recylerCommunity);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the attached child views, so it lists only rows laid out on screen, not every item
        // the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.txtNameExmember));
        }
        return names;
    }

    @Test
    public void syncedCommitteeIsListedSearchedAndSavedToContacts() throws Exception {
        RecyclerView list = openCommittee();
        TestSupport.show(main, "committee");
        assertEquals(List.of("Dr. Meera Iyer", "Dr. Arjun Kapoor", "Dr. Kavita Das", "Dr. Sunil Rao"), names(list));
        View arjun = list.getChildAt(1);
        assertEquals("Organising Secretary", text(arjun, R.id.txtDesignation));
        assertEquals("arjun.kapoor@mail.example", text(arjun, R.id.txtEmailExmember));
        assertEquals("9820000102", text(arjun, R.id.txtContactExmember));

        SearchView search = searchView();
        // Each query filters the shown rows: "secretary" matches a designation, the email fragment
        // one address, the phone number a contact field, and a query with no match hides the whole
        // list.
        search.setQuery("secretary", false);
        idle();
        assertEquals(List.of("Dr. Arjun Kapoor"), names(list));
        search.setQuery("sunil.rao@", false);
        idle();
        assertEquals(List.of("Dr. Sunil Rao"), names(list));
        search.setQuery("nobody", false);
        idle();
        assertEquals(View.GONE, list.getVisibility());
        search.setQuery("9820000102", false);
        idle();
        assertEquals(List.of("Dr. Arjun Kapoor"), names(list));

        // Granting the permission first lets the tap save straight away; the phone search left one
        // row, so child 0 is that member.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        list.getChildAt(0).findViewById(R.id.imgShowPopup).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btnAddToContact).performClick();
        assertEquals("Contact Saved", ShadowToast.getTextOfLatestToast());
        // Reads the batch operations recorded for the contacts authority and checks the member's
        // name, a phone number and the email appear in their text.
        String saved = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        assertTrue(saved, saved.contains("Dr. Arjun Kapoor") && saved.contains("9820000112")
                && saved.contains("arjun.kapoor@mail.example"));
    }

    @Test
    public void emptyTableIsFilledFromTheCommunityList() throws Exception {
        CommitteeDbAdapter committee = new CommitteeDbAdapter(app);
        committee.open();
        // Emptying the table makes the screen fetch the community list; the backend's member m4
        // gets a new designation first, so the fourth row showing it proves that row came from the
        // backend.
        committee.clearMembers();
        committee.close();
        backend.store().find("community", "id", "m4").addProperty("designation", "Treasurer and Webmaster");

        RecyclerView list = openCommittee();
        assertEquals("Treasurer and Webmaster", text(list.getChildAt(3), R.id.txtDesignation));
        committee.open();
        // The fetched members are stored as well: four rows in the table.
        assertEquals(4, committee.countMembers());
        committee.close();
    }

    @Test
    public void fetchedMembersReachTheListOnlyOnTheMainThread() throws Exception {
        CommitteeDbAdapter committee = new CommitteeDbAdapter(app);
        committee.open();
        committee.clearMembers();
        committee.close();
        CountDownLatch fetched = new CountDownLatch(1);
        // AsyncTask work now runs on a real pool thread, and the latch opens once a task's run has
        // finished, before the main looper has handled anything it posted.
        ShadowPausedAsyncTask.overrideExecutor(task -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            task.run();
            fetched.countDown();
        }));
        try {
            // commitNow attaches the fragment at once, so its fetch is started before the wait
            // below.
            main.getSupportFragmentManager().beginTransaction().add(R.id.nav_contentframe, new CommitteeFragment()).commitNow();
            assertTrue(fetched.await(20, TimeUnit.SECONDS));
        } finally {
            // Restores the default executor even when the wait fails, so later tests are not
            // affected.
            ShadowPausedAsyncTask.reset();
        }
        RecyclerView list = main.findViewById(R.id.recylerCommunity);
        // The fetch is done yet the adapter is still empty, so the members were not handed to it
        // from the pool thread; they arrive later, while waitUntil waits.
        assertEquals(0, list.getAdapter().getItemCount());
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void contactsPermissionIsAskedAgainAfterADenial() throws Exception {
        RecyclerView list = openCommittee();
        // With the rationale flag set, the save tap shows a toast on why the permission is needed
        // and asks for WRITE_CONTACTS again instead of saving.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, true);
        list.getChildAt(0).findViewById(R.id.imgShowPopup).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnAddToContact).performClick();
        assertEquals("Contact permission is needed to save contacts.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void offlinePullKeepsTheCommitteeShown() throws Exception {
        RecyclerView list = openCommittee();
        // No active network makes the device offline; the pull must then keep all four rows
        // visible rather than clearing them.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull((SwipeRefreshLayout) list.getParent());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, names(list).size());
    }

    @Test
    public void aMemberThatCannotBeStoredLeavesTheSavedCommittee() throws Exception {
        CommitteeDbAdapter committee = new CommitteeDbAdapter(app);
        ArrayList<MemberListItem> members = new ArrayList<>();
        // Saving this list throws IllegalArgumentException; afterwards the table must still hold
        // the four members synced before, so the failed save changed nothing stored.
        members.add(new MemberListItem("Dr. New Member", "", "", "", "", "Treasurer", null, 1));
        try {
            committee.saveMembers(members);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        committee.open();
        assertEquals(4, committee.countMembers());
        committee.close();
    }
}
