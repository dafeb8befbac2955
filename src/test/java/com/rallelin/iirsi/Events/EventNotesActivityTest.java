/*
 * One Robolectric test of the session note editor. It opens session e1, taps its notes layout to
 * start EventNotesActivity and checks the note already stored for e1 is shown. It then saves
 * padded text and checks that the editor finishes with a toast and that the backend's note for
 * user u1 and event e1 ends up holding the trimmed text.
 */
package com.rallelin.iirsi.Events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventNotesActivityTest extends HomeTestBase {

    @Test
    public void theSessionsNoteIsEditedSavedTrimmedAndSent() throws Exception {
        SessionActivity opening = openSession("e1");
        opening.findViewById(R.id.linearLayoutNotes).performClick();
        EventNotesActivity editor = next(opening, EventNotesActivity.class);
        EditText note = editor.findViewById(R.id.etNotes);
        assertEquals("Collect the conference kit at the registration desk.", note.getText().toString());

        // Leading and trailing spaces are added so the saved and sent note shows the trimming.
        note.setText("  Kit collected; ask about the badge.  ");
        editor.findViewById(R.id.btnSubmit).performClick();
        // Saving closes the editor.
        assertTrue(editor.isFinishing());
        assertEquals("Note successfully saved.", ShadowToast.getTextOfLatestToast());
        // What is sent is read back from the phone's notes, so the backend has what was saved.
        TestSupport.waitUntil(() -> backend.store().userRecord("notes", "u1", "event", "e1").get("note")
                .getAsString().equals("Kit collected; ask about the badge."));
    }
}
