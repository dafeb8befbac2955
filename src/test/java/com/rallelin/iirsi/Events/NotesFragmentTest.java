package com.rallelin.iirsi.Events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.TestSupport;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.NotesData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private MainActivityOld main;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start("stubs/backend/data.json", 1344);
        // a second note, written on another device
        JsonObject note = new JsonObject();
        note.addProperty("user", "u1");
        note.addProperty("conference", "c1");
        note.addProperty("event", "e9");
        note.addProperty("note", "Ask about catheter sizes.");
        backend.store().section("notes").add(note);
        backend.store().touch(note);
        UserDataPreferences.saveConferenceDetail(app, "c1", null, null, null, null, null, null, null, null, null, null, null);
        UserDataPreferences.saveUserData(app, new JSONObject(backend.store().user("u1").toString()));
        main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
        TestSupport.waitUntil(() -> UserDataPreferences.getLastSync(app) != 1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static List<String> ids(List<NotesData> notes) {
        List<String> ids = new ArrayList<>();
        for (NotesData note : notes) ids.add(note.getEventId());
        return ids;
    }

    @Test
    public void aSwipedNoteLeavesTheListAndWaitsToBeDeletedWhileTheOthersStay() throws Exception {
        NavigationView drawer = main.findViewById(R.id.navigationView);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.navNotes));
        shadowOf(Looper.getMainLooper()).idle();
        NotesFragment fragment = (NotesFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_contentframe);
        RecyclerView list = fragment.notesList;
        assertEquals(2, list.getChildCount());

        NotesListActivityTest.swipeLeft(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ask about catheter sizes.", NotesListActivityTest.text(list.getChildAt(0), R.id.txtNotes));
        assertEquals(1, fragment.notes.size());
        assertEquals(View.GONE, NotesFragment.noResultText.getVisibility());

        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        assertEquals(List.of("e9"), ids(events.getDeletedNotes()));
        assertEquals(List.of("e1"), ids(events.getSyncedNotes()));
        events.close();
    }
}
