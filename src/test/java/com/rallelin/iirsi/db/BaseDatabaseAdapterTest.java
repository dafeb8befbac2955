/*
 * Checks that EventsDbAdapter opens over an existing database file named conference that was
 * created at version 1 with a notes table, so the adapter's own helper must upgrade that file
 * rather than create a new one. A throwaway helper writes one note row flagged as deleted and is
 * closed before the adapter opens the same file.
 */
package com.rallelin.iirsi.db;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDatabaseAdapterTest {

    @Test
    public void upgradeOverAnInstallWithNotesOpensTheDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // an install of version 1 that already has the notes table
        SQLiteOpenHelper older = new SQLiteOpenHelper(app, "conference", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs on the first getWritableDatabase call, because the file does not
                // exist yet.
                db.execSQL("CREATE TABLE notes(notesEventId TEXT, Event_Name TEXT, notes TEXT, isNoteSynced INTEGER, isNoteDeleted INTEGER)");
            }

            // Left empty because this helper is only ever opened at version 1.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // The only row has isNoteDeleted set to 1, and the assertion below expects hasNote to
        // report false for e1 once the adapter has opened the file.
        older.getWritableDatabase().execSQL("INSERT INTO notes VALUES ('e1', 'Keynote', 'Old note', 0, 1)");
        // Closing releases the file before the adapter's helper opens it at its own version.
        older.close();

        EventsDbAdapter events = new EventsDbAdapter(app);
        events.open();
        assertFalse(events.hasNote("e1"));
        events.close();
    }
}
