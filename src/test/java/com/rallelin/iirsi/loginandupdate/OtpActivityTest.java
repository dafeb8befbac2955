/*
 * Tests the OTP screen for member u2, reached through the login screen so that OtpActivity
 * receives the intent LoginActivity built and the backend has already issued a code. The tests
 * cover the right code, an empty code, a wrong code, a resend after the countdown, and the code
 * arriving in an SMS broadcast. assertSignedIn waits for the home screen and checks what was saved
 * about the user.
 */
package com.rallelin.iirsi.loginandupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OtpActivityTest extends BackendTestBase {

    private static final String CELL = "9876500002"; // u2: a member, not yet authenticated

    private OtpActivity otp;

    @Before
    public void setUp() throws Exception {
        // Granted before the login screen is built, since the OTP screen later reads the code from
        // an incoming SMS.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etVerifyMobile)).setText(CELL);
        login.findViewById(R.id.btnVerifyMobile).performClick();
        // The code request runs in the background, and the OTP screen can only be built once login
        // has started it.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        otp = Robolectric.buildActivity(OtpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * submit does not wait: an empty code is refused at once, while a server check ends in a
     * dialog that callers wait for.
     */
    private void submit(String code) {
        ((EditText) otp.findViewById(R.id.etOtp)).setText(code);
        otp.findViewById(R.id.btnCkeckOtp).performClick();
    }

    private void assertSignedIn() throws Exception {
        TestSupport.waitUntil(() -> shadowOf(otp).peekNextStartedActivity() != null);
        assertEquals(MainActivityOld.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(otp.isFinishing());
        assertEquals("u2", UserDataPreferences.getUserId(otp));
        assertEquals(CELL, UserDataPreferences.getUserCell(otp));
        // u2 stays a member who is not yet authenticated; signing in by OTP does not change either
        // flag.
        assertFalse(UserDataPreferences.isAuth(otp));
        assertTrue(UserDataPreferences.isMember(otp));
    }

    @Test
    public void rightCodeSignsInAndOpensHome() throws Exception {
        submit(backend.lastOtp(CELL));
        assertSignedIn();
    }

    @Test
    public void emptyOrWrongCodeKeepsTheScreenAndOffersResend() throws Exception {
        submit("");
        assertEquals("Please enter OTP code", ShadowToast.getTextOfLatestToast());

        // Five characters can never match the six-character codes the backend issues, so the
        // server refuses this code.
        submit("12345");
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Invalid OTP. Please check the code or request a new one.", ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        TextView resend = otp.findViewById(R.id.txtResendOtp);
        assertEquals("Resend Otp", resend.getText().toString());
        assertTrue(resend.isClickable());
        // Nothing was started and no user id was saved.
        assertNull(shadowOf(otp).getNextStartedActivity());
        assertEquals("", UserDataPreferences.getUserId(otp));
    }

    @Test
    public void resendAfterTheWaitSendsANewCode() throws Exception {
        TextView resend = otp.findViewById(R.id.txtResendOtp);
        // Right after opening, the resend link shows a countdown and cannot be clicked.
        assertTrue(resend.getText().toString().startsWith("Wait for "));
        assertFalse(resend.isClickable());
        String first = backend.lastOtp(CELL);

        // Advancing the main looper's clock by 60 seconds runs the countdown to its end without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Resend Otp", resend.getText().toString());
        resend.performClick();
        TestSupport.waitUntil(() -> "You will shortly receive an Otp Code.".equals(ShadowToast.getTextOfLatestToast()));
        // A new code has replaced the first one, and the countdown has started again.
        assertNotEquals(first, backend.lastOtp(CELL));
        assertTrue(resend.getText().toString().startsWith("Wait for "));
    }

    @Test
    public void codeFromTheIncomingSmsIsFilledInAndSubmitted() throws Exception {
        String code = backend.lastOtp(CELL);
        String text = code + " is your verification code for Annual Conference 2016.";
        // the phone (holding BROADCAST_SMS) delivers SMS_RECEIVED with the message as a 3GPP PDU, no service centre
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, "+919800000001", text,
                System.currentTimeMillis()).encodedMessage;
        // The extra leading byte stays 0, which in the 3GPP layout is the service-centre address
        // length, so the parser reads the deliver TPDU right after it.
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        // pdus and format are the extras Telephony.Sms.Intents.getMessagesFromIntent reads.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));

        // The code must reach the field and be submitted without any tap.
        assertSignedIn();
        assertEquals(code, ((EditText) otp.findViewById(R.id.etOtp)).getText().toString());
    }
}
