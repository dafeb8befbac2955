/*
 * Robolectric tests that swap fragments into the content frame of the inherited main activity and
 * check what each one shows. The first test covers three screens: the welcome text and its
 * toolbar, a type-1 poster whose button opens a website, and the three section headings of the
 * about screen. The second test checks that a type-5 poster shows its own text instead of that
 * button. Each fragment goes through show, which waits for the fragment's view before any check
 * reads it.
 */
package com.rallelin.iirsi.loginandupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.ContactUs.AboutUsFragment;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeFragmentTest extends HomeTestBase {

    private View show(Fragment fragment, String name) throws Exception {
        // The commit runs asynchronously, so the fragment has no view right after it. Waiting for
        // getView to be non-null keeps the following findViewById calls from working on null.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.nav_contentframe, fragment).commit();
        TestSupport.waitUntil(() -> fragment.getView() != null);
        TestSupport.show(main, name);
        return fragment.getView();
    }

    private static String heading(View root, int section) {
        // Each about section is a ViewGroup whose first child is expected to be the heading
        // TextView. Any other kind of first child would make the cast throw.
        return ((TextView) ((ViewGroup) root.findViewById(section)).getChildAt(0)).getText().toString();
    }

    @Test
    public void welcomeLetterPosterAndAboutShowTheirContent() throws Exception {
        View welcome = show(new WelcomeFragment(), "welcome");
        assertTrue(text(welcome, R.id.txtWelcome).startsWith("Welcome message"));
        assertTrue(text(welcome, R.id.txtWelcome).contains("Dear Friends & Colleagues,"));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The welcome screen is expected to hide both toolbar actions.
        assertFalse(menu.findItem(R.id.itemNotification).isVisible());
        assertFalse(menu.findItem(R.id.itemSearch).isVisible());

        OtherRegFrag poster = new OtherRegFrag();
        Bundle arguments = new Bundle();
        arguments.putString("url", "www.conference.example/register,www.conference.example/fees");
        arguments.putInt("type", 1);
        poster.setArguments(arguments);
        View posterView = show(poster, "poster");
        // Type 1 is expected to show the agenda drawable and to keep the entertainment layout
        // gone.
        assertEquals(R.drawable.agenda,
                shadowOf(((ImageView) posterView.findViewById(R.id.imgPoster)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, posterView.findViewById(R.id.entertainmentLayout).getVisibility());
        assertEquals("Visit Website", text(posterView, R.id.btnClickHere));
        posterView.findViewById(R.id.btnClickHere).performClick();
        // getNextStartedActivity returns the intent that the click started, so its data string
        // shows which address was opened.
        assertEquals("http://www.conference.example/register", shadowOf(main).getNextStartedActivity().getDataString());

        View about = show(new AboutUsFragment(), "about");
        assertEquals("The Conference", heading(about, R.id.linAbout1));
        assertEquals("The Society", heading(about, R.id.linAbout2));
        assertEquals("This App", heading(about, R.id.linAbout3));
    }

    @Test
    public void entertainmentPosterShowsItsTextInsteadOfTheWebsite() throws Exception {
        OtherRegFrag poster = new OtherRegFrag();
        Bundle arguments = new Bundle();
        arguments.putString("url", "www.conference.example/register");
        // Type 5 switches the poster to its entertainment layout, which hides the website button
        // and fills txtTop.
        arguments.putInt("type", 5);
        poster.setArguments(arguments);
        View posterView = show(poster, "poster-entertainment");
        assertEquals(View.VISIBLE, posterView.findViewById(R.id.entertainmentLayout).getVisibility());
        assertEquals(View.GONE, posterView.findViewById(R.id.btnClickHere).getVisibility());
        assertEquals("Cultural Evening", text(posterView, R.id.txtTop));
    }
}
