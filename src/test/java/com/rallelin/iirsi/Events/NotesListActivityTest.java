/*
 * Exercises the notes list opened from the toolbar menu and the swipe gesture that removes a note.
 * The first test checks that the one synced note is shown, that tapping it starts
 * EventNotesActivity for a result with the note's event id, and that a left swipe empties the
 * list, shows the no-notes text and, once the screen is left, removes the note from the backend
 * and from the local database. The second test swaps the activity's own touch helper for one whose
 * callback has swipe and drag off, and checks that the same gesture then leaves the row in place.
 */
package com.rallelin.iirsi.Events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.example.user.customwidgets.recyclerSwipeDrag.SimpleItemTouchHelperCallback;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.HomeTestBase;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.db.EventsDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesListActivityTest extends HomeTestBase {

    /** A finger drags the list's row at this position to the left edge. */
    static void swipeLeft(RecyclerView list, int position) {
        // position is a child index of the RecyclerView, so it counts rows currently laid out, not
        // adapter positions.
        View row = list.getChildAt(position);
        // The finger travels along the row's vertical centre from 20 px inside the right edge to
        // 20 px from the left; for a list 1080 px wide that is from 1060 to 20.
        float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() - 20, to = 20;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves, 20 ms apart, each cover a tenth of the distance: with from 1060 and to 20,
        // step 5 is at 540. Many small moves let ItemTouchHelper see a sideways drag with a
        // velocity rather than a tap.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    from - step * (from - to) / 10, y, 0));
        }
        // The release lands 20 ms after the last move, at the left end of the path.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, to, y, 0));
        // Idling the main looper for a second lets the swipe-out animation run to its end, so the
        // item is removed before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void toolbarNotesListsTheSyncedNoteOpensItForEditingAndSwipedAwayIsDeletedOnTheBackend() throws Exception {
        NotesListActivity notes = openFromMenu(R.id.itemEventNote, NotesListActivity.class);
        TestSupport.show(notes, "notes");
        RecyclerView list = notes.notesList;
        assertEquals(1, list.getChildCount());
        assertEquals("Opening Ceremony and Keynote", text(list.getChildAt(0), R.id.txtNotesEventName));
        assertEquals("Collect the conference kit at the registration desk.", text(list.getChildAt(0), R.id.txtNotes));

        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(notes).getNextStartedActivityForResult();
        assertEquals(EventNotesActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("e1", edit.intent.getStringExtra("eventId"));
        assertEquals(91, edit.requestCode);

        swipeLeft(list, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, NotesListActivity.noResultText.getVisibility());
        assertEquals("No Notes Added Yet.", NotesListActivity.noResultText.getText().toString());

        // The backend and database checks come after onBackPressed and are polled with waitUntil,
        // because the delete completes off the main thread.
        notes.onBackPressed();
        assertTrue(notes.isFinishing());
        TestSupport.waitUntil(() -> backend.store().userRecord("notes", "u1", "event", "e1") == null);
        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        TestSupport.waitUntil(() -> events.getSyncedNotes().isEmpty());
        // Once the backend delete is done, the note is no longer held among the deleted notes
        // waiting to be sent.
        assertTrue(events.getDeletedNotes().isEmpty());
        events.close();
    }

    @Test
    public void aListMadeWithSwipeAndDragOffNeitherSwipesNorDragsAfterTheNotesListTurnedThemOn() throws Exception {
        NotesListActivity notes = openFromMenu(R.id.itemEventNote, NotesListActivity.class);
        RecyclerView list = notes.notesList;
        // touchHelper is private, so reflection reaches it; attaching it to null detaches it from
        // the list, so only the locked helper below receives the gesture.
        Field helper = NotesListActivity.class.getDeclaredField("touchHelper");
        helper.setAccessible(true);
        ((ItemTouchHelper) helper.get(notes)).attachToRecyclerView(null);
        // The two false arguments turn swipe and drag off: the unchanged item count after the
        // swipe checks the first, isLongPressDragEnabled the second.
        SimpleItemTouchHelperCallback locked = new SimpleItemTouchHelperCallback(notes.notesAdapter, false, false);
        new ItemTouchHelper(locked).attachToRecyclerView(list);

        swipeLeft(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(locked.isLongPressDragEnabled());
    }
}
