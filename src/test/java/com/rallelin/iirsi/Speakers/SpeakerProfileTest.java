/*
 * Tests the speaker profile by opening it through a tap on a session's speaker row. The first test
 * checks the speaker's fields and sessions, and that tapping a session opens its SessionActivity.
 * The second test uses the toolbar's mail item: its dialog refuses a blank message with a toast
 * and stays open, while a real message closes it and leaves a record on the backend. It also
 * checks that a speaker without an address has no visible mail item.
 */
package com.rallelin.iirsi.Speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeakerProfileTest extends HomeTestBase {

    /** The profile of one of the session's speakers, as a tap on the session's speaker row opens it. */
    private SpeakerProfile profile(String eventId, int speaker) throws Exception {
        SessionActivity session = openSession(eventId);
        ((ViewGroup) session.findViewById(R.id.sessionSpeakerListLayout)).getChildAt(speaker).performClick();
        return next(session, SpeakerProfile.class);
    }

    private static Menu menu(SpeakerProfile profile) {
        return ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void profileShowsTheSpeakerAndOpensTheirSessions() throws Exception {
        SpeakerProfile anil = profile("e1", 0);
        assertEquals("Dr. Anil Verma", text(anil, R.id.txtSpeakerProfileName));
        assertEquals("Professor of Radiology", text(anil, R.id.txtSpeakerProfileSpecialization));
        assertEquals("Mumbai", text(anil, R.id.txtSpeakerProfileAddress));
        assertEquals("Thirty years of teaching and clinical work.", text(anil, R.id.txtSpeakerProfileDescription));
        ViewGroup sessions = anil.findViewById(R.id.speakerAgendaLayout);
        assertEquals(List.of("Opening Ceremony and Keynote", "Image-guided Biopsy"), rows(sessions, R.id.txtSessionName));

        // The second session row is Image-guided Biopsy, and tapping it opens that session.
        sessions.getChildAt(1).performClick();
        assertEquals("Image-guided Biopsy", text(next(anil, SessionActivity.class), R.id.txtSessionName));
    }

    @Test
    public void aMessageIsMailedToTheSpeakerButNotAnEmptyOne() throws Exception {
        SpeakerProfile anil = profile("e1", 0);
        // performIdentifierAction invokes the toolbar item as a tap on it would.
        menu(anil).performIdentifierAction(R.id.itemMail, 0);
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.etMessage)).setText("   ");
        mail.findViewById(R.id.btnOk).performClick();
        assertEquals("Please enter message.", ShadowToast.getTextOfLatestToast());
        assertTrue(mail.isShowing());

        ((EditText) mail.findViewById(R.id.etMessage)).setText("Could you share the slides?");
        mail.findViewById(R.id.btnOk).performClick();
        // Sending is asynchronous, so the dialog closing marks that it has finished.
        TestSupport.waitUntil(() -> !mail.isShowing());
        assertEquals("Your message has been sent to Dr. Anil Verma.", ShadowToast.getTextOfLatestToast());
        // The backend stores the mail under user u1 and speaker s1.
        JsonObject sent = backend.store().userRecord("speaker_mails", "u1", "speaker", "s1");
        assertEquals("Could you share the slides?", sent.get("message").getAsString());
        // Dr. Farhan Sheikh (s3), a speaker of the quiz session, has no address to mail.
        assertFalse(menu(profile("e12", 1)).findItem(R.id.itemMail).isVisible());
    }
}
