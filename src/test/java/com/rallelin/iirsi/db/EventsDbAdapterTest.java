package com.rallelin.iirsi.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EventsDbAdapterTest {

    private static final long DAY = 1481653800000L;
    private EventsDbAdapter events;

    @Before
    public void setUp() throws Exception {
        events = new EventsDbAdapter(RuntimeEnvironment.getApplication());
        events.open();
    }

    @After
    public void tearDown() {
        events.close();
    }

    private void session(String id, long start, long end, int isAttending) {
        events.saveEvent(id, id, "Hall", DAY, start, end, 0, 0, isAttending, 1, "[]", "[]", "", "", "", "c1",
                "L1", null, "Hall_A", "", "", "", "", "", "");
    }

    @Test
    public void onlyOverlappingSessionsClashAndAnAttendedOneBlocks() {
        session("a", DAY + 100, DAY + 200, 1);
        session("b", DAY + 150, DAY + 250, 1);
        session("c", DAY + 200, DAY + 300, 1);
        assertEquals(Arrays.asList("b"), events.findConflictingEventIds(DAY + 100, DAY + 200, DAY, "a"));

        events.updateAttendingAndSynced("b", 0, 1);
        assertNull(events.findConflictingEventIds(DAY + 100, DAY + 200, DAY, "a"));
        assertEquals(-1, events.adjustBlockCount("a", false));
        assertEquals(0, events.adjustBlockCount("a", true));
    }

    @Test
    public void noteStatesTellWhatIsStillToBeSent() {
        events.saveNote("a", "from the server", "A", true);
        events.saveNote("b", "written offline", "B", false);
        assertEquals(2, events.getDeletedNotes().size());
        assertEquals(1, events.getDeletedSyncedNotes().size());
        assertEquals("b", events.getDeletedSyncedNotes().get(0).getEventId());

        events.clearNote("a", false);
        assertEquals(1, events.getDeletedNotes().size());
        assertEquals("a", events.getSyncedNotes().get(0).getEventId());
        assertTrue(events.hasNote("a"));
        assertEquals("", events.getNoteText("a"));
    }
}
