/*
 * Checks that swiping a note out of the drawer's notes screen drops it from the list and from the
 * fragment's notes, keeps the other note showing, and leaves one note among the deleted notes and
 * one among the synced notes in the local database. setUp puts a second note for u1 into the
 * backend store before signing in and starting home, so the start-up sync brings two notes down;
 * the gesture is the shared swipeLeft of NotesListActivityTest.
 */
package com.rallelin.iirsi.Events;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.BackendTestBase;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.NotesData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesFragmentTest extends BackendTestBase {

    @Before
    public void setUp() throws Exception {
        // a second note, written on another device
        JsonObject note = new JsonObject();
        note.addProperty("user", "u1");
        note.addProperty("conference", "c1");
        note.addProperty("event", "e9");
        note.addProperty("note", "Ask about catheter sizes.");
        // The note has to be in the store before signIn and startHome, because the two rows
        // asserted later come from the home screen's start-up sync.
        backend.store().section("notes").add(note);
        backend.store().touch(note);
        signIn("u1");
        startHome();
    }

    /**
     * Maps notes to their event ids in list order, so database results can be compared with
     * List.of.
     */
    private static List<String> ids(List<NotesData> notes) {
        List<String> ids = new ArrayList<>();
        for (NotesData note : notes) ids.add(note.getEventId());
        return ids;
    }

    @Test
    public void aSwipedNoteLeavesTheListAndWaitsToBeDeletedWhileTheOthersStay() throws Exception {
        NotesFragment fragment = openFromDrawer(R.id.navNotes);
        RecyclerView list = fragment.notesList;
        assertEquals(2, list.getChildCount());

        // swipeLeft idles the main looper for a second of virtual time, so the swipe-out and
        // adapter update are done before the asserts below.
        NotesListActivityTest.swipeLeft(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ask about catheter sizes.", text(list.getChildAt(0), R.id.txtNotes));
        assertEquals(1, fragment.notes.size());
        assertEquals(View.GONE, NotesFragment.noResultText.getVisibility());

        // A separate adapter reads the database the fragment wrote to; it is closed at the end so
        // the connection is not left open across tests.
        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        assertEquals(List.of("e9"), ids(events.getDeletedNotes()));
        assertEquals(List.of("e1"), ids(events.getSyncedNotes()));
        events.close();
    }
}
