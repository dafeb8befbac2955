/*
 * Robolectric test of PermissionActivity, started for a result with reqCode 90. It clicks the
 * screen's button and answers the phone-state permission request twice. A denial must show a
 * snackbar and keep the screen open; a grant must finish it with result 90. The test then waits
 * for the push registration id to appear in the GCMIntentService preferences. Finally it checks
 * that GCMIntentService returns that stored id and leaves the stored value unchanged.
 */
package com.rallelin.iirsi.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.GCMIntentService;
import com.rallelin.iirsi.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PermissionActivityTest {

    /**
     * Passed as the permissions array of each simulated permission result below.
     */
    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device with Google Play services, which push registration needs. */
    @Before
    public void setUp() {
        // The shadow package manager then lists this package as installed, so any lookup of the
        // Play services package finds it.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    private static Button button(View view) {
        // Depth-first search that returns the view itself if it is a Button, otherwise the first
        // Button among its descendants, or null. The loop condition skips the children of anything
        // that is not a ViewGroup.
        if (view instanceof Button) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The registration id GCMIntentService gives, asked off the main thread as the app asks it. */
    private String registrationId() throws Exception {
        // A one-element array lets the lambda hand back its result. join waits for the thread to
        // end, so id[0] is set by the time it is read.
        String[] id = new String[1];
        Thread thread = new Thread(() -> id[0] = new GCMIntentService(app).getRegistrationId());
        thread.start();
        thread.join();
        return id[0];
    }

    @Test
    public void denyingKeepsTheScreenAndGrantingRegistersForPushAndReturns90() throws Exception {
        // as DashBoard starts it for the quiz, for result 90
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class,
                new Intent(app, PermissionActivity.class).putExtra("reqCode", 90)).setup().get();
        TestSupport.show(screen, "permission");
        assertEquals(app.getString(R.string.perm_notification),
                ((TextView) screen.findViewById(R.id.txtPermMessage)).getText().toString());

        // The first Button on the screen is expected to trigger the permission request.
        button(screen.getWindow().getDecorView()).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow only records the permission request, so the test delivers the answer by
        // calling the callback itself.
        screen.onRequestPermissionsResult(5, PHONE_STATE, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs pending main-looper work for 500 ms so the snackbar is laid out and its text can be
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView snackbar = screen.findViewById(R.id.snackbar_text);
        assertEquals("You will not be able to use Quiz & Polls functionality.", snackbar.getText().toString());
        assertFalse(screen.isFinishing());

        button(screen.getWindow().getDecorView()).performClick();
        // The grant is made in the shadow application first, so any permission check inside the
        // callback sees it as granted.
        shadowOf(app).grantPermissions(PHONE_STATE);
        screen.onRequestPermissionsResult(5, PHONE_STATE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        assertEquals(90, shadowOf(screen).getResultCode());

        SharedPreferences gcm = app.getSharedPreferences("GCMIntentService", 0);
        // The id is stored only after the activity has finished, so the test polls until a
        // non-empty value appears.
        TestSupport.waitUntil(() -> !gcm.getString("registration_id", "").isEmpty());
        // the stored registration is the one given from now on, with no new registration
        String stored = gcm.getString("registration_id", "");
        // Comparing both the returned id and the stored preference against the earlier value shows
        // that no new registration replaced it.
        assertEquals(stored, registrationId());
        assertEquals(stored, gcm.getString("registration_id", ""));
    }
}
