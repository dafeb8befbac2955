/*
 * Checks what the launcher activity does depending on whether user data is saved. launch() finds
 * the launcher through the package manager, as a home screen would, and runs it through setup().
 * The first test follows the intent the launcher started into LoginActivity and shows that screen.
 * The second saves a user first and expects the launcher itself to stay open with its navigation
 * content.
 */
package com.rallelin.iirsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.loginandupdate.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends BackendTestBase {

    /** Starts the manifest's launcher activity, as the host does. */
    public static Activity launch() throws Exception {
        // The query is limited to this app's package, so only its own launcher entry can match. If
        // nothing matches, resolveActivity gives null and the dereference below fails with
        // NullPointerException.
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo launcher = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        // The class is loaded by the name the manifest declares, so the test does not name the
        // launcher class itself.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() runs create, start, postCreate and resume and makes the window visible, so any
        // redirect made in those steps has already been recorded.
        return Robolectric.buildActivity(type).setup().get();
    }

    @Test
    public void withoutUserTheLauncherOpensTheMobileNumberScreen() throws Exception {
        Activity main = launch();
        // getNextStartedActivity removes the intent it returns; a null here means the launcher
        // started nothing.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The login screen is built from the very intent the launcher sent, so any extras it
        // carried reach LoginActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TestSupport.show(login, "start");
        assertNotNull(login.findViewById(R.id.etVerifyMobile));
    }

    @Test
    public void withStoredUserTheLauncherShowsHome() throws Exception {
        // Only an id is saved, and the assertions expect that to be enough for the launcher to
        // stay on the home screen.
        UserDataPreferences.saveUserData(app, new JSONObject().put("id", "u1"));
        Activity main = launch();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.nav_contentframe));
    }
}
