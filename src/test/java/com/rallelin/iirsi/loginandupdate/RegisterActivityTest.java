/*
 * Covers the registration screen in three cases. A full registration is reached through the login
 * screen and includes a camera photo. A number with code +34 has its field checks tested. A name
 * and city with accented letters must reach the backend unchanged. Capture and cropping are played
 * out by hand: the test writes a JPEG where the camera intent asks, feeds results back with
 * receiveResult, and runs only CropImage's create step to get its answer. A successful
 * registration is checked through the backend user, the uploaded photo, the issued code and the
 * intent for OtpActivity.
 */
package com.rallelin.iirsi.loginandupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.TestSupport;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest extends BackendTestBase {

    @Before
    public void setUp() throws Exception {
        // Camera and storage writing are granted, so choosing the camera is not held up by a
        // permission request, as it is in the profile test.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void unknownNumberRegistersWithCameraPhotoAndGetsTheOtpScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etVerifyMobile, "9000000001");
        login.findViewById(R.id.btnVerifyMobile).performClick();
        // The login screen checks the number in the background, and its started intent carries the
        // number to the registration screen.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(register, R.id.etRegisterName, "Ravi Kumar");
        type(register, R.id.etRegisterEducation, "REG-2001");
        type(register, R.id.etRegisterEmail, "ravi.kumar@mail.example");
        type(register, R.id.etRegisterCity, "Delhi");

        // the camera writes a 160x160 picture where it was asked to; the crop screen cuts it to 4:3
        register.findViewById(R.id.imgRegisterProfilePic).performClick();
        // Item 1 of the photo dialog is the camera choice.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(register).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // No camera app runs, so the test writes a 160 by 160 JPEG to the Uri the capture intent
        // named in EXTRA_OUTPUT.
        try (OutputStream out = register.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is RESULT_OK with no data intent, so the picture can only be found at the
        // output Uri written above.
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(register).getNextStartedActivity();
        // Only create() runs; the result code and intent CropImage has set by then are passed back
        // as the crop answer.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).create().get();
        // For the square 160 by 160 picture, the 4:3 cut keeps the full width and a height of 160
        // * 3 / 4 = 120, as asserted below.
        shadowOf(register).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());

        register.findViewById(R.id.btnRegister).performClick();
        TestSupport.waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        // The new user is found by conference c1, country code +91 and the number.
        JsonObject user = backend.store().userByCell("c1", "+91", "9000000001");
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), next.getComponent().getClassName());
        // The OTP screen receives the new user's id and the user object as JSON text.
        assertEquals(user.get("id").getAsString(), next.getStringExtra("userId"));
        assertEquals("9000000001", new JSONObject(next.getStringExtra("userObj")).getString("cell"));
        assertTrue(register.isFinishing());
        assertEquals("Ravi Kumar", user.get("name").getAsString());
        assertEquals("REG-2001", user.get("reg_id").getAsString());
        assertEquals("ravi.kumar@mail.example", user.get("email").getAsString());
        assertEquals("Delhi", user.get("city").getAsString());
        byte[] photo = backend.store().file(user.get("image").getAsString());
        Bitmap uploaded = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(160, uploaded.getWidth());
        assertEquals(120, uploaded.getHeight());
        assertEquals(6, backend.lastOtp("9000000001").length());
    }

    @Test
    public void nameIsRequiredAndForeignNumbersNeedAValidEmail() throws Exception {
        // Built directly with country code +34 and ISO code ES, without going through the login
        // screen.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent()
                .putExtra("cell", "612000001").putExtra("country_code", "+34").putExtra("country_iso_code", "ES"))
                .setup().get();
        // The checks run in order and stop at the first failure, each with its own toast.
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("Please enter Name.", ShadowToast.getTextOfLatestToast());

        type(register, R.id.etRegisterName, "Lucia Gomez");
        register.findViewById(R.id.btnRegister).performClick();
        // With a +34 number the email is required, while the +91 registration below passes without
        // one.
        assertEquals("Please Add Email Id.", ShadowToast.getTextOfLatestToast());

        type(register, R.id.etRegisterEmail, "lucia");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("Please enter valid Email Id.", ShadowToast.getTextOfLatestToast());
        // No attempt got past the checks, so nothing was started.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void nameAndCityWithAccentsReachTheServerAsTyped() throws Exception {
        signIn(new JSONObject()); // the conference of the number checked, and no user yet
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, new Intent()
                .putExtra("cell", "9000000002").putExtra("country_code", "+91").putExtra("country_iso_code", "IN"))
                .setup().get();
        type(register, R.id.etRegisterName, "Zoë Müller");
        type(register, R.id.etRegisterCity, "Kraków");
        // No email is typed; for a +91 number that does not stop registration.
        register.findViewById(R.id.btnRegister).performClick();
        TestSupport.waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        JsonObject user = backend.store().userByCell("c1", "+91", "9000000002");
        // Letters outside ASCII must survive the request encoding, so the stored strings equal the
        // typed ones.
        assertEquals("Zoë Müller", user.get("name").getAsString());
        assertEquals("Kraków", user.get("city").getAsString());
    }
}
