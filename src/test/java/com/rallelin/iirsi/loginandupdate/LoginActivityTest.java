/*
 * Drives the mobile-number screen against the test backend and checks where each submitted number
 * leads. A known number opens OtpActivity and stores the conference. An unknown number opens
 * RegisterActivity with the number. An empty number, a failed conference lookup, and a conference
 * without locations each end in a dialog with nothing started. submit() types the number, taps,
 * waits for either outcome, and returns the started intent or null.
 */
package com.rallelin.iirsi.loginandupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTestBase {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // SMS receiving is granted before setup() runs the activity's lifecycle.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Intent submit(String number) throws Exception {
        ((EditText) login.findViewById(R.id.etVerifyMobile)).setText(number);
        login.findViewById(R.id.btnVerifyMobile).performClick();
        // ProgressDialog extends AlertDialog, so it is excluded here; only a message dialog or a
        // started activity ends the wait.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // When only a dialog appeared, this returns null, which the failure tests assert.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void knownNumberOpensOtpScreenAndStoresConference() throws Exception {
        Intent next = submit("9876543210");
        assertEquals(OtpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", next.getStringExtra("userId"));
        assertEquals("c1", UserDataPreferences.getConferenceId(login));
        assertTrue(UserDataPreferences.getConferenceLocation(login).contains("Convention Centre"));
        // The backend has issued a six-character code for the number.
        assertEquals(6, backend.lastOtp("9876543210").length());
    }

    @Test
    public void unknownNumberOpensRegistrationWithTheNumber() throws Exception {
        Intent next = submit("9000000001");
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9000000001", next.getStringExtra("cell"));
        // With no country chosen on screen, the registration intent carries +91.
        assertEquals("+91", next.getStringExtra("country_code"));
    }

    @Test
    public void emptyNumberIsRefused() throws Exception {
        assertNull(submit(""));
        assertEquals("Please add mobile number.", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void serverErrorOpensNothing() throws Exception {
        JsonObject conference = backend.store().conferenceByIdentifier("conf2016");
        // Renaming the conference's identifier makes the lookup by conf2016 fail, and the stored
        // conference id then stays the empty string.
        conference.addProperty("identifier", "another");
        assertNull(submit("9876543210"));
        assertEquals("", UserDataPreferences.getConferenceId(login));
    }

    @Test
    public void conferenceWithoutLocationsOpensNothing() throws Exception {
        // With locations removed, the answer is not accepted and the generic connection message is
        // shown.
        backend.store().conferenceByIdentifier("conf2016").remove("locations");
        assertNull(submit("9876543210"));
        assertEquals("Unable to connect server.\nPlease try again.", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }
}
