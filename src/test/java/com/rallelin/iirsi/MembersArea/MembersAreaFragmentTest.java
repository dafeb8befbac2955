/*
 * Robolectric tests run the delegate directory against a test backend. They cover sending,
 * accepting and rejecting contact-share requests, which actions each share state shows on a row,
 * search filtering, and reading back the local members table. signIn is overridden to empty the
 * local delegate table and set a member last-sync value, then sign in through the base class and
 * mark the user authenticated. This lets a test sign in a second user and open a fresh directory.
 * Rows are located by the displayed name, visibility checks go through shown, and the backend's
 * share record, keyed by the two user ids, is read through backend.store().contactShare.
 */
package com.rallelin.iirsi.MembersArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.PopupWindow;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.MembersDbAdapter;
import com.rallelin.iirsi.model.MemberListItem;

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
public class MembersAreaFragmentTest extends BackendTestBase {

    /** A signed-in, authenticated delegate on a device whose directory is still empty. */
    @Override
    protected void signIn(String userId) throws Exception {
        // Rows saved for an earlier user are dropped first, so a second signIn in the same test
        // starts the directory from an empty local table.
        MembersDbAdapter members = new MembersDbAdapter(app);
        members.open();
        members.clearDelegates();
        members.close();
        UserDataPreferences.setMemberLastSync(app, 1);
        super.signIn(userId);
        // Authentication is set after the base sign-in has run, so this value is the one in place
        // when the directory opens.
        UserDataPreferences.setAuth(app, true);
    }

    /** The directory as DashBoard opens it in the home screen, once its list has loaded. */
    private MembersAreaFragment openInHome() throws Exception {
        // The home activity must already be started, because the fragment is opened inside it.
        startHome();
        MembersAreaFragment directory = open(new MembersAreaFragment());
        waitForList(directory);
        return directory;
    }

    private static void waitForList(MembersAreaFragment directory) throws Exception {
        // The adapter is null until the fragment creates it, so it is null-checked before the
        // count. Four is the delegate count every signed-in user in these tests expects.
        TestSupport.waitUntil(() -> directory.adapter != null && directory.adapter.getItemCount() == 4);
        // Draining the looper lets the RecyclerView bind its rows before callers read its
        // children.
        idle();
    }

    private static View row(MembersAreaFragment directory, String name) {
        for (int i = 0; i < directory.recyclerView.getChildCount(); i++) {
            View row = directory.recyclerView.getChildAt(i);
            // Only rows currently attached to the RecyclerView are searched, and the first exact
            // name match wins.
            if (text(row, R.id.txtNameExmember).equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> names(MembersAreaFragment directory) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < directory.recyclerView.getChildCount(); i++) {
            // Names follow the attached children's order, so filtered results can be compared as
            // ordered lists.
            names.add(text(directory.recyclerView.getChildAt(i), R.id.txtNameExmember));
        }
        return names;
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void requestSentByOneDelegateIsAcceptedByTheOther() throws Exception {
        signIn("u5");
        MembersAreaFragment directory = openInHome();
        View rahul = row(directory, "Rahul Menon");
        // Before any request, this delegate's row offers the send button and hides the contact
        // number.
        assertTrue(shown(rahul, R.id.btnSendReqLayout));
        assertTrue(!shown(rahul, R.id.txtContactExmember));
        rahul.findViewById(R.id.btnSendReq).performClick();
        // The row is looked up again on every poll because rebinding can replace the view captured
        // earlier.
        TestSupport.waitUntil(() -> shown(row(directory, "Rahul Menon"), R.id.txtRequestText));
        assertEquals("Awaiting Request to approve.", text(row(directory, "Rahul Menon"), R.id.txtRequestText));
        assertTrue(!shown(row(directory, "Rahul Menon"), R.id.btnSendReqLayout));
        // The backend records u5 as the sender in the share between u5 and u4.
        assertEquals("u5", backend.store().contactShare("u5", "u4").get("req_sent_by").getAsString());

        // The second sign-in as u4 uses the same backend, so u5's pending request shows up as an
        // incoming request on u5's row.
        signIn("u4");
        MembersAreaFragment other = openInHome();
        View priya = row(other, "Priya Nair");
        assertTrue(shown(priya, R.id.btnReqLayout));
        priya.findViewById(R.id.btnAccept).performClick();
        TestSupport.waitUntil(() -> !shown(row(other, "Priya Nair"), R.id.btnReqLayout));
        TestSupport.show(other.getActivity(), "directory-shared");
        priya = row(other, "Priya Nair");
        assertEquals("9876500005", text(priya, R.id.txtContactExmember));
        assertEquals("priya.nair@mail.example", text(priya, R.id.txtEmailExmember));
        assertTrue(shown(priya, R.id.imgShowPopup));
        // The store holds status 2 after an accept, against status 4 after the reject in the later
        // test.
        assertEquals(2, backend.store().contactShare("u5", "u4").get("status").getAsInt());

        // The activity is captured once so that both started intents are read from the same
        // shadow.
        Activity home = other.getActivity();
        priya.findViewById(R.id.txtContactExmember).performClick();
        assertEquals("tel:9876500005", shadowOf(home).getNextStartedActivity().getData().toString());
        priya.findViewById(R.id.txtEmailExmember).performClick();
        assertEquals("mailto:priya.nair@mail.example", shadowOf(home).getNextStartedActivity().getData().toString());

        // The contacts permission is granted before the popup opens, so the add-to-contact button
        // takes the path that saves and shows "Contact Saved".
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        priya.findViewById(R.id.imgShowPopup).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btnAddToContact).performClick();
        assertEquals("Contact Saved", ShadowToast.getTextOfLatestToast());
        // The shadow content resolver records the batch of contact operations, and their string
        // form is searched for the name, number and email.
        String saved = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).toString();
        assertTrue(saved, saved.contains("Priya Nair") && saved.contains("9876500005") && saved.contains("priya.nair@mail.example"));
    }

    @Test
    public void aRequestThatCannotReachTheServerSaysSo() throws Exception {
        signIn("u5");
        MembersAreaFragment directory = openInHome();
        // The backend is stopped only after the list has loaded, so only the send request fails.
        backend.stop();
        row(directory, "Rahul Menon").findViewById(R.id.btnSendReq).performClick();
        // A progress dialog appears first, and polling continues until a different alert, the
        // error, has replaced it.
        TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("An error occurred please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure the send button stays visible, so the request can be sent again.
        assertTrue(shown(row(directory, "Rahul Menon"), R.id.btnSendReqLayout));
    }

    @Test
    public void eachShareStateShowsItsActionsAndARejectIsConfirmedFirst() throws Exception {
        signIn("u1");
        // MemberActivity is built directly here, and the directory is the first fragment in its
        // manager.
        MemberActivity activity = Robolectric.buildActivity(MemberActivity.class,
                new Intent(app, MemberActivity.class)).setup().get();
        MembersAreaFragment directory = (MembersAreaFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitForList(directory);
        TestSupport.show(activity, "directory-states");

        // The three rows cover three share states. An accepted share shows the number and popup. A
        // delegate with no share shows only the send button. An incoming request shows accept and
        // reject.
        View vikram = row(directory, "Vikram Shah");
        assertEquals("9876500002", text(vikram, R.id.txtContactExmember));
        assertTrue(shown(vikram, R.id.imgShowPopup) && !shown(vikram, R.id.btnReqLayout) && !shown(vikram, R.id.btnSendReqLayout));
        View maria = row(directory, "Maria Lopez");
        assertTrue(shown(maria, R.id.btnSendReqLayout) && !shown(maria, R.id.txtContactExmember) && !shown(maria, R.id.imgShowPopup));
        View rahul = row(directory, "Rahul Menon");
        assertTrue(shown(rahul, R.id.btnReqLayout) && !shown(rahul, R.id.imgShowPopup));

        rahul.findViewById(R.id.btnReject).performClick();
        // Reject first shows a confirmation, and nothing is sent until its positive button is
        // pressed.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Reject the request?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> !shown(row(directory, "Rahul Menon"), R.id.btnReqLayout));
        rahul = row(directory, "Rahul Menon");
        // Once the reject completes, the row shows none of the actions: no send button, no request
        // text, no contact and no popup.
        assertTrue(!shown(rahul, R.id.btnSendReqLayout) && !shown(rahul, R.id.txtRequestText)
                && !shown(rahul, R.id.txtContactExmember) && !shown(rahul, R.id.imgShowPopup));
        assertEquals(4, backend.store().contactShare("u1", "u4").get("status").getAsInt());
    }

    @Test
    public void searchMatchesNameEmailCityAndEducation() throws Exception {
        signIn("u1");
        MembersAreaFragment directory = openInHome();
        SearchView search = searchView();

        // Passing false only changes the query text without submitting it, so the filter runs on
        // the text change. Idling then lets filtering and rebinding finish before the names are
        // read.
        search.setQuery("vikram.shah@", false);
        idle();
        assertEquals(List.of("Vikram Shah"), names(directory));
        search.setQuery("kochi", false);
        idle();
        assertEquals(List.of("Rahul Menon"), names(directory));
        search.setQuery("mbbs", false);
        idle();
        assertEquals(List.of("Rahul Menon"), names(directory));
        // Upper-case "PRIYA" still matches, so the search ignores case.
        search.setQuery("PRIYA", false);
        idle();
        assertEquals(List.of("Priya Nair"), names(directory));
        search.setQuery("nobody", false);
        idle();
        // A query with no match shows the no-result text instead of rows.
        assertEquals(View.VISIBLE, directory.noResultText.getVisibility());
        assertEquals("No Data Found", directory.noResultText.getText().toString());
    }

    @Test
    public void eachDelegateShowsTheirCity() throws Exception {
        signIn("u1");
        View vikram = row(openInHome(), "Vikram Shah");
        assertTrue(shown(vikram, R.id.txtCityExmember));
        assertEquals("Pune", text(vikram, R.id.txtCityExmember));
    }

    @Test
    public void aSavedDelegateIsReadBackWithItsShareIdAndCountryCodes() throws Exception {
        MembersDbAdapter members = new MembersDbAdapter(app);
        members.open();
        ArrayList<MemberListItem> list = new ArrayList<>();
        list.add(new MemberListItem("Asha Rao", "9876500009", "", "MBBS", "", "", "u9", "sh9", 2,
                "", "Pune", 0L, "+91", "IN", "u1", "u9"));
        // No sign-in runs in this test, so get(0) reads back the first stored row, which is Asha's
        // when the table holds no other delegate.
        members.saveMembers(list);
        MemberListItem asha = members.getMembers().get(0);
        members.close();
        assertEquals("sh9", asha.getShareId());
        assertEquals("+91", asha.getCountryCode());
        assertEquals("IN", asha.getCountryIsoCode());
    }
}
