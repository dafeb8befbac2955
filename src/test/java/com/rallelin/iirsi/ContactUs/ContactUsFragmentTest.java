package com.rallelin.iirsi.ContactUs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactUsFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start("stubs/backend/data.json", 1344);
        UserDataPreferences.saveConferenceDetail(app, "c1", null, null, null, null, null, null, null, null, null, null, null);
        UserDataPreferences.saveUserData(app, new JSONObject(backend.store().user("u1").toString()));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void anEmptyQueryIsRefusedAndAWrittenOneReachesTheBackend() throws Exception {
        MainActivityOld main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
        ContactUsFragment contact = new ContactUsFragment();
        main.getSupportFragmentManager().beginTransaction().add(R.id.nav_contentframe, contact).commit();
        TestSupport.waitUntil(() -> contact.getView() != null);
        EditText query = contact.getView().findViewById(R.id.edtxtContactUsQuery);

        contact.getView().findViewById(R.id.btnContactUsAskForAssistence).performClick();
        assertEquals("Please fill details", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.store().records("contact_queries", "user", "u1").isEmpty());

        query.setText("Where is the lunch hall?");
        TestSupport.show(main, "contact-us");
        contact.getView().findViewById(R.id.btnContactUsAskForAssistence).performClick();
        assertEquals("Thank you for Contacting Us!", ShadowToast.getTextOfLatestToast());
        assertEquals("", query.getText().toString());
        TestSupport.waitUntil(() -> !backend.store().records("contact_queries", "user", "u1").isEmpty());
        List<JsonObject> sent = backend.store().records("contact_queries", "user", "u1");
        assertEquals(1, sent.size());
        assertEquals("Where is the lunch hall?", sent.get(0).get("query").getAsString());
        assertEquals("c1", sent.get(0).get("conference").getAsString());
    }
}
