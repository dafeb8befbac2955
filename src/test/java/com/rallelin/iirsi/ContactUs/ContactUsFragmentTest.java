/*
 * Robolectric tests for the contact-us form, run against the test backend for the signed-in user
 * "u1". Each test submits a query and checks the latest toast, the query field and the
 * "contact_queries" records stored for that user. The first test checks that an empty submit
 * stores nothing, while a written query is cleared from the field and arrives once, tagged with
 * conference "c1". The second stops the backend and checks that ContactUsFragment and
 * ContactUsIirsi both put the text back with a connection-failure toast.
 */
package com.rallelin.iirsi.ContactUs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactUsFragmentTest extends BackendTestBase {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the backend records are looked up under user "u1".
        signIn("u1");
    }

    @Test
    public void anEmptyQueryIsRefusedAndAWrittenOneReachesTheBackend() throws Exception {
        // The activity is built and kept in the inherited main field before open is given the
        // fragment.
        main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
        ContactUsFragment contact = open(new ContactUsFragment());
        EditText query = contact.getView().findViewById(R.id.edtxtContactUsQuery);

        contact.getView().findViewById(R.id.btnContactUsAskForAssistence).performClick();
        assertEquals("Please fill details", ShadowToast.getTextOfLatestToast());
        // Checked at once, with no wait, because a refused submit must not start any send.
        assertTrue(backend.store().records("contact_queries", "user", "u1").isEmpty());

        query.setText("Where is the lunch hall?");
        TestSupport.show(main, "contact-us");
        contact.getView().findViewById(R.id.btnContactUsAskForAssistence).performClick();
        assertEquals("Thank you for Contacting Us!", ShadowToast.getTextOfLatestToast());
        // The field is already empty here, before the backend record is seen; the send finishes
        // asynchronously, hence the wait that follows.
        assertEquals("", query.getText().toString());
        TestSupport.waitUntil(() -> !backend.store().records("contact_queries", "user", "u1").isEmpty());
        List<JsonObject> sent = backend.store().records("contact_queries", "user", "u1");
        // Exactly one record is expected, so a second submit of the same query would fail this
        // check.
        assertEquals(1, sent.size());
        assertEquals("Where is the lunch hall?", sent.get(0).get("query").getAsString());
        // The conference id is never typed on the form, yet the stored record must carry "c1".
        assertEquals("c1", sent.get(0).get("conference").getAsString());
    }

    @Test
    public void aQueryTheServerDidNotTakeIsGivenBackToBeSentAgain() throws Exception {
        main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
        // The backend is stopped before either fragment opens, so every submit in the loop fails.
        backend.stop();
        // Both fragment classes are driven by the same view ids, so one loop body checks both.
        for (Fragment contact : new Fragment[]{new ContactUsFragment(), new ContactUsIirsi()}) {
            open(contact);
            EditText query = contact.getView().findViewById(R.id.edtxtContactUsQuery);
            query.setText("Where is the lunch hall?");
            contact.getView().findViewById(R.id.btnContactUsAskForAssistence).performClick();
            // The wait ends once the field holds text again; the next line checks that this text
            // is the query that was sent.
            TestSupport.waitUntil(() -> query.getText().length() > 0);
            assertEquals("Where is the lunch hall?", query.getText().toString());
            assertEquals("Unable to connect server.\nPlease try again.", ShadowToast.getTextOfLatestToast());
        }
    }
}
