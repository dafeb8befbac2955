/*
 * Tests the profile screen in several cases. It shows the signed-in user's details and saves edits
 * together with a gallery photo. It asks for storage writing before using the camera, and it
 * checks the name and the email. In the member area, a membership request authenticates a known
 * member, leaves a non-member's request pending, or picks up an approval already stored on the
 * backend. open() starts UpdateProfileActivity, adding the isMemberArea extra only when asked, and
 * alertMessage reads the latest dialog's message. Each test signs in a stored user first and then
 * reads the backend store to confirm what the app sent.
 */
package com.rallelin.iirsi.loginandupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateProfileActivityTest extends BackendTestBase {

    @Before
    public void setUp() throws Exception {
        // Storage reading and writing are granted so the gallery path runs without a permission
        // request; the camera test takes writing away again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private UpdateProfileActivity open(boolean isMemberArea) {
        Intent intent = new Intent(app, UpdateProfileActivity.class);
        // The false case adds no extra at all.
        if (isMemberArea) intent.putExtra("isMemberArea", true);
        return Robolectric.buildActivity(UpdateProfileActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String alertMessage() {
        // Throws NullPointerException if no dialog has been shown yet.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void profileShowsTheUserAndSavesNewDetailsAndGalleryPhoto() throws Exception {
        signIn("u1");
        UpdateProfileActivity profile = open(false);
        assertEquals("Asha Rao", text(profile, R.id.etRegisterName));
        assertEquals("9876543210", text(profile, R.id.etRegisterCNum));
        assertEquals("asha.rao@mail.example", text(profile, R.id.etRegisterEmail));
        assertEquals("REG-1001", text(profile, R.id.etRegisterEducation));
        assertEquals("Mumbai", text(profile, R.id.etRegisterCity));
        ImageView photo = profile.findViewById(R.id.imgRegisterProfilePic);
        // The stored photo loads in the background, and a rounded drawable in the view shows the
        // image loader has finished displaying it.
        TestSupport.waitUntil(() -> photo.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        // the gallery answers with a 200x100 picture; the crop screen cuts it to 4:3
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Opening the picked Uri through the content resolver now gives these JPEG bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture.toByteArray()));
        photo.performClick();
        // Item 0 of the photo dialog is the gallery choice.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answers with the picked Uri as the data of its result.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).create().get();
        // For the 200 by 100 picture, the height limits the 4:3 cut: the width becomes 100 * 4 / 3
        // = 133.3, stored as 133, as asserted below.
        shadowOf(profile).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());

        type(profile, R.id.etRegisterName, "Asha R. Rao");
        type(profile, R.id.etRegisterEmail, "asha@mail.example");
        type(profile, R.id.etRegisterCity, "Pune");
        profile.findViewById(R.id.btnRegister).performClick();
        // Saving goes to the backend in the background, and the screen finishes once that is done.
        TestSupport.waitUntil(profile::isFinishing);
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        // The screen answers its caller with result code 12.
        assertEquals(12, shadowOf(profile).getResultCode());
        JsonObject user = backend.store().user("u1");
        assertEquals("Asha R. Rao", user.get("name").getAsString());
        assertEquals("asha@mail.example", user.get("email").getAsString());
        assertEquals("Pune", user.get("city").getAsString());
        // The new name and image path are also written to the local preferences.
        assertEquals("Asha R. Rao", UserDataPreferences.getUserName(app));
        assertEquals(user.get("image").getAsString(), UserDataPreferences.getUserImage(app));
        // No file exists at that fixed path; the upload is found through the user's image field
        // instead.
        assertNull(backend.store().file("/uploads/users/u1.png"));
        byte[] uploaded = backend.store().file(user.get("image").getAsString());
        Bitmap stored = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(133, stored.getWidth());
        assertEquals(100, stored.getHeight());
    }

    @Test
    public void takingAPhotoAsksForStorageWritingFirst() throws Exception {
        signIn("u1");
        // Writing is denied while the camera is allowed, so only storage writing is missing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        UpdateProfileActivity profile = open(false);
        profile.findViewById(R.id.imgRegisterProfilePic).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // A permission request is recorded as starting the platform's request-permissions
        // activity, so no camera intent was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(profile).getNextStartedActivity().getAction());
        String[] asked = shadowOf(profile).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void profileNeedsANameAndAValidEmail() throws Exception {
        signIn("u1");
        UpdateProfileActivity profile = open(false);
        // A lone space counts as no name.
        type(profile, R.id.etRegisterName, " ");
        profile.findViewById(R.id.btnRegister).performClick();
        assertEquals("Please enter Name.", ShadowToast.getTextOfLatestToast());

        type(profile, R.id.etRegisterName, "Asha Rao");
        type(profile, R.id.etRegisterEmail, "asha");
        profile.findViewById(R.id.btnRegister).performClick();
        assertEquals("Please enter valid Email Id.", ShadowToast.getTextOfLatestToast());
        // Neither refusal closes the screen or reaches the backend, so the stored email is
        // unchanged.
        assertFalse(profile.isFinishing());
        assertEquals("asha.rao@mail.example", backend.store().user("u1").get("email").getAsString());
    }

    @Test
    public void memberRequestOfAKnownMemberAuthenticatesAtOnce() throws Exception {
        signIn("u2");
        UpdateProfileActivity profile = open(true);
        // The button text becomes Get OTP Code once the screen has loaded u2's status.
        TestSupport.waitUntil(() -> "Get OTP Code".equals(text(profile, R.id.btnReqMember)));
        assertTrue(UserDataPreferences.isMember(app));
        assertFalse(UserDataPreferences.isAuth(app));

        // For a known member the request authenticates at once, in the preferences and on the
        // backend, and the screen closes.
        profile.findViewById(R.id.btnReqMember).performClick();
        TestSupport.waitUntil(profile::isFinishing);
        assertEquals("Authorization Successful.Now you can access the feature.", ShadowToast.getTextOfLatestToast());
        assertTrue(UserDataPreferences.isAuth(app));
        assertTrue(backend.store().user("u2").get("is_authenticated").getAsBoolean());
    }

    @Test
    public void memberRequestOfANonMemberStaysPending() throws Exception {
        signIn("u3");
        UpdateProfileActivity profile = open(true);
        Button request = profile.findViewById(R.id.btnReqMember);
        request.performClick();
        // For u3, a non-member, the request is sent and the screen switches to its pending text
        // once the answer arrives.
        TestSupport.waitUntil(() -> "Your request is in process.".equals(text(profile, R.id.txtReq)));
        assertEquals("Your membership request has been sent. You will be notified once it is approved.", alertMessage());
        assertTrue(UserDataPreferences.isRequestedMember(app));
        assertFalse(UserDataPreferences.isAuth(app));
        // The request button stays gone while the request is pending.
        assertEquals(View.GONE, request.getVisibility());
        assertTrue(backend.store().user("u3").get("req_as_member").getAsBoolean());
    }

    @Test
    public void approvalMadeMeanwhileIsPickedUpWhenTheScreenOpens() throws Exception {
        signIn("u2");
        // The approval is written to the backend before the screen opens, as if it had been made
        // elsewhere.
        backend.store().user("u2").addProperty("is_authenticated", true);
        UpdateProfileActivity profile = open(true);
        // Opening the member area with an approval already stored closes the screen without any
        // tap.
        TestSupport.waitUntil(profile::isFinishing);
        assertEquals("Authorization Successful.Now you can access the feature.", ShadowToast.getTextOfLatestToast());
        assertTrue(UserDataPreferences.isAuth(app));
        assertTrue(UserDataPreferences.isMember(app));
    }
}
