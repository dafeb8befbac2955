/*
 * Stores and queries conference events and per-event notes in two SQLite tables, events and notes,
 * through the database handle inherited from BaseDatabaseAdapter, which must be open before these
 * methods run. saveEvent upserts event rows keyed by eventId. The read methods then return either
 * cursors for schedule screens, filtered by date, hall, start time, parent id or attendance, or
 * lists built by reading columns by position, so projection order and the table's column order
 * matter. Attendance, sync, block-count, rating and comment columns are changed in place by small
 * update methods, while note rows carry deleted and synced flags that the note methods set and the
 * note list queries filter on. Methods returning a Cursor leave closing it to the caller;
 * getEventsByIds alone opens and closes the handle itself.
 */
package com.rallelin.iirsi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.model.EventDataItems;
import com.rallelin.iirsi.model.NotesData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method works through the inherited database field; the class keeps no state of its own
 * beyond the column-name constants.
 */
public class EventsDbAdapter extends BaseDatabaseAdapter {

    /**
     * These names serve both as query projections and as ContentValues keys, so changing one
     * changes which column every method reads and writes.
     */
    static final String EVENT_TABLE = "events";
    static final String EVENT_ID = "eventId";
    static final String EVENT_DATE = "date";
    static final String CAN_ATTEND = "canAttend";
    static final String IS_ATTENDING = "isAttending";
    static final String IS_SYNCED = "isSynced";
    static final String EVENT_CONFERENCE_ID = "conferenceId";
    static final String EVENT_TITLE = "title";
    static final String EVENT_ADDRESS = "address";
    static final String EVENT_START_TIME = "startTime";
    static final String EVENT_END_TIME = "endTime";
    static final String EVENT_NEW_START_TIME = "newStartTime";
    static final String EVENT_NEW_END_TIME = "newEndTime";
    static final String EVENT_IS_CANCELLED = "isCancelled";
    static final String EVENT_SPEAKERS = "speakers";
    static final String EVENT_IMAGE = "image";
    static final String EVENT_DESC = "desc";
    static final String EVENT_NOTE = "note";
    static final String EVENT_LINK = "link";
    static final String EVENT_ADDRESS_ID = "address_id";
    static final String EVENT_TAGS = "tags";
    static final String EVENT_HALL = "hall";
    static final String EVENT_PARENT_ID = "parentId";
    static final String EVENT_NOTES = "eventNotes";
    static final String EVENT_RATING = "ratting";
    static final String EVENT_COMMENT = "comment_event";
    static final String EVENT_CONVENOR = "convenor";
    static final String EVENT_COCONVENOR = "coConvenor";
    static final String EVENT_CHAIRMAN = "chairman";
    static final String EVENT_COCHAIRMAN = "coChairman";
    static final String EVENT_MODERATOR = "moderator";
    /**
     * Written as 1 by saveRatingAndComment and as 0 by clearComment; getUnsyncedRatedEventIds
     * selects rows where it is 1.
     */
    static final String IS_RATING_SYNCED = "isRattingSynced";

    /**
     * Note rows are keyed by NOTES_DATABASE_EVENT_ID; saveNote inserts only when hasNote finds no
     * row for the event and otherwise updates it.
     */
    static final String NOTES_DATABASE_TABLE = "notes";
    static final String NOTES_DATABASE_EVENT_ID = "notesEventId";
    /**
     * Column holding the note text; its name is the same string as the table name.
     */
    static final String NOTES_HEAD = "notes";
    /**
     * saveNote writes 1 here, while restoreNote and clearNote write 0; the note list queries
     * filter on '1' or '0'.
     */
    static final String NOTES_IS_DELETED = "isNoteDeleted";
    static final String NOTES_IS_SYNCED = "isNoteSynced";
    static final String NOTES_EVENT_NAME = "Event_Name";

    /**
     * Projection reading only the id column, shared by the count queries because only the number
     * of rows matters there.
     */
    static final String[] eventIdColumns = new String[]{EVENT_ID};

    public EventsDbAdapter(Context ctx) {
        super(ctx);
    }

    /**
     * Counts every event row by fetching a cursor of ids and reading its size.
     */
    public int getEventCount() {
        Cursor cursor = database.query(EVENT_TABLE, eventIdColumns, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts the events whose attending flag is 0.
     */
    public int getNotAttendingCount() {
        Cursor cursor = database.query(EVENT_TABLE, eventIdColumns, IS_ATTENDING + "=?",
                new String[]{"0"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns each distinct event date in ascending order. Sorting happens in SQL, and the
     * LinkedHashSet then removes repeats while keeping first-seen order. For stored dates 5, 3, 5
     * the query gives 3, 5, 5 and the result is 3, 5; an empty table gives an empty list.
     */
    public ArrayList<Long> getEventDates() {
        String[] proj = new String[]{EVENT_DATE};
        Cursor cursor = database.query(
                EVENT_TABLE,
                proj,
                null,
                null,
                null,
                null,
                EVENT_DATE + " ASC ");

        ArrayList<Long> dateArray = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            EventDataItems item = new EventDataItems();
            item.setSessionTitle(cursor.getString(0));
            dateArray.add(cursor.getLong(0));
            cursor.moveToNext();

        }
        if (dateArray.size() > 0) {
            //Remove duplicates
            Set<Long> props = new LinkedHashSet<Long>(dateArray);
            dateArray.clear();
            dateArray.addAll(props);
        }
        cursor.close();
        return dateArray;
    }

    /**
     * Same as getEventDates, but only over rows whose attending flag is 0, so a date appears only
     * if at least one such event falls on it.
     */
    public ArrayList<Long> getNotAttendingEventDates() {
        String[] proj = new String[]{EVENT_DATE};
        Cursor cursor = database.query(
                EVENT_TABLE,
                proj,
                IS_ATTENDING + "=?",
                new String[]{"0"},
                null,
                null,
                EVENT_DATE + " ASC ");

        ArrayList<Long> dateArray = new ArrayList<>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            EventDataItems item = new EventDataItems();
            item.setSessionTitle(cursor.getString(0));
            dateArray.add(cursor.getLong(0));
            cursor.moveToNext();

        }
        if (dateArray.size() > 0) {
            //Remove duplicates
            Set<Long> props = new LinkedHashSet<Long>(dateArray);
            dateArray.clear();
            dateArray.addAll(props);
        }
        cursor.close();
        return dateArray;
    }

    /**
     * Finds events on newDate, other than eventId, whose time range overlaps newStartTime to
     * newEndTime, using the same test as findOverlappingEventIds. Unlike that method, it returns
     * null as soon as any overlapping row has an attending flag of 0. A non-null list, possibly
     * empty, means every overlapping event has a nonzero flag, so callers must check for null
     * before using the result.
     */
    public ArrayList<String> findConflictingEventIds(
            long newStartTime, long newEndTime, long newDate, String eventId) {

        Cursor c = database.query (EVENT_TABLE, new String[] { EVENT_ID, CAN_ATTEND, EVENT_START_TIME, EVENT_END_TIME, IS_ATTENDING },
                EVENT_DATE + "=? AND "+EVENT_START_TIME+"<? AND "+EVENT_END_TIME+">? AND "+EVENT_ID+"!=?",
                new String[] { String.valueOf(newDate), String.valueOf(newEndTime), String.valueOf(newStartTime), eventId }, null, null, null);

        ArrayList<String> eventIds = new ArrayList<String>(c.getCount());
        c.moveToFirst();
        while (!c.isAfterLast()) {
            eventIds.add(c.getString(0));
            // Column 4 is IS_ATTENDING in this projection; the cursor is closed here because the
            // method returns early.
            if (c.getInt(4) == 0) {
                c.close();
                eventIds = null;
                return eventIds;
            }
            c.moveToNext();
        }

        c.close();
        return eventIds;
    }

    /**
     * A stored event matches when it is on the same date, is not the event itself, starts before
     * the new end and ends after the new start. For a new range 600 to 660, a stored 630–690
     * matches (630<660 and 690>600). A stored 660–720 does not match, because 660<660 is false, so
     * ranges that only touch do not count. Returns all matching ids, or an empty list when none
     * match.
     */
    public ArrayList<String> findOverlappingEventIds(
            long newStartTime, long newEndTime, long newDate, String eventId) {

        Cursor c = database.query (EVENT_TABLE, new String[] { EVENT_ID, CAN_ATTEND, EVENT_START_TIME, EVENT_END_TIME, IS_ATTENDING },
                EVENT_DATE + "=? AND "+EVENT_START_TIME+"<? AND "+EVENT_END_TIME+">? AND "+EVENT_ID+"!=?",
                new String[] { String.valueOf(newDate), String.valueOf(newEndTime), String.valueOf(newStartTime), eventId }, null, null, null);

        ArrayList<String> eventIds = new ArrayList<String>(c.getCount());
        c.moveToFirst();
        while (!c.isAfterLast()) {
            eventIds.add(c.getString(0));
            c.moveToNext();
        }

        c.close();

        return eventIds;
    }

    /**
     * Writes both flags for one event; rows with other ids are untouched, and an unknown id
     * updates nothing.
     */
    public void updateAttendingAndSynced(String eventId, int isAttending, int isSynced) {
        Log.d("IsSynced", isSynced + "");
        ContentValues values = new ContentValues();
        values.put(IS_ATTENDING, isAttending);
        values.put(IS_SYNCED, isSynced);
        database.update(EVENT_TABLE, values, EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
    }

    /**
     * Changes only the sync flag and leaves attendance as it is.
     */
    public void updateSynced(String eventId, int isSynced) {
        ContentValues values = new ContentValues();
        values.put(IS_SYNCED, isSynced);
        database.update(EVENT_TABLE, values, EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
    }

    /**
     * Returns a cursor of id and attending flag for rows whose sync flag is 1; the caller must
     * close it.
     */
    public Cursor getSyncedEventsCursor() {
        return database.query(EVENT_TABLE, new String[]{EVENT_ID, IS_ATTENDING}, IS_SYNCED + "=?", new String[]{"1"}, null, null, null);
    }

    /**
     * Reads the event's current canAttend value, adds or subtracts one, writes it back and returns
     * the new value; for a stored 2 with increase false the result is 1. No lower bound is
     * applied, so decrementing 0 stores -1. The event row must exist: with no match, moveToFirst
     * fails and getInt on the empty cursor throws.
     */
    public int adjustBlockCount(String eventId, boolean increase) {
        Cursor cursor = database.query(
                EVENT_TABLE,
                new String[]{CAN_ATTEND},
                EVENT_ID + "=?",
                new String[]{eventId},
                null,
                null,
                null);
        cursor.moveToFirst();
        int newCount = cursor.getInt(0);
        cursor.close();

        if (increase)
            newCount = newCount + 1;
        else
            newCount = newCount - 1;

        Log.d("blockCount", "" + newCount);
        ContentValues cv = new ContentValues();
        cv.put(CAN_ATTEND, newCount);
        database.update(EVENT_TABLE, cv, EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
        Log.d("Block Count", "" + newCount);
        return newCount;
    }

    /**
     * Overwrites canAttend with count, as an absolute value rather than adjustBlockCount's change
     * of one.
     */
    public void updateCanAttend(String eventId, int count) {
        ContentValues cv = new ContentValues();
        cv.put(CAN_ATTEND, count);
        database.update(EVENT_TABLE, cv, EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
    }

    /**
     * Returns start time and tags of every event on one date, earliest first; the caller closes
     * the cursor.
     */
    public Cursor getEventStartTimesAndTags(long dayDate) {
        String[] projection = new String[]{EVENT_START_TIME, EVENT_TAGS};
        Cursor cursor = database.query(
                EVENT_TABLE,
                projection,
                EVENT_DATE + "=?", //WHERE clause
                new String[]{String.valueOf(dayDate)}, // name of variables used
                null, // group by
                null,// having
                EVENT_START_TIME + " ASC ");//order by
        return cursor;

    }

    /**
     * Returns the same two columns, limited to one hall on the date, with the hall bound as a
     * parameter.
     */
    public Cursor getEventsByDateAndHall(long dayDate, String hall) {
        Log.d("EventsDbAdapter", "dayDate:" + dayDate);
        Log.d("EventsDbAdapter", "Hall  " + hall);
        String[] projection = new String[]{EVENT_START_TIME, EVENT_TAGS};
        Cursor cursor = database.query(
                EVENT_TABLE,
                projection,
                EVENT_DATE + "=? AND " + EVENT_HALL + "=?", //WHERE clause
                new String[]{String.valueOf(dayDate), hall}, // name of variables used
                null, // group by
                null,// having
                EVENT_START_TIME + " ASC ");//order by
        return cursor;

    }

    /**
     * Adds the hall column and orders by hall rather than start time, so events within one hall
     * come back in no guaranteed order.
     */
    public Cursor getEventsByDateOrderedByHall(long dayDate) {
        String[] projection = new String[]{EVENT_START_TIME, EVENT_TAGS, EVENT_HALL};
        Cursor cursor = database.query(
                EVENT_TABLE,
                projection,
                EVENT_DATE + "=?", //WHERE clause
                new String[]{String.valueOf(dayDate)}, // name of variables used
                null, // group by
                null,// having
                EVENT_HALL + " ASC ");//order by
        return cursor;

    }

    /**
     * The date is matched against the date column. Every row returned shares that date, so
     * ordering by date leaves the row order unspecified.
     */
    public Cursor getNotAttendingStartTimes(long date) {
        String[] projection = new String[]{EVENT_START_TIME};
        Log.d("date in get method", AppConstant.formatLongDate(date));
        Cursor cursor = database.query(
                EVENT_TABLE,
                projection,
                EVENT_DATE + "=? AND " + IS_ATTENDING + "=?",
                new String[]{String.valueOf(date), String.valueOf(0)},
                null,
                null,
                EVENT_DATE + " ASC ");
        return cursor;
    }

    /**
     * Returns full detail for events starting exactly at startTime on date, ordered by end time
     * among equal starts. The 21-column projection ends with the notes column, and
     * getNotAttendingEventsByDate uses the identical list, so both cursors share column positions.
     */
    public Cursor getEventsByStartTimeAndDate(long startTime, long date) {
        String[] projection = new String[]{EVENT_CONFERENCE_ID, EVENT_ID, EVENT_TITLE, EVENT_ADDRESS,
                EVENT_DATE, EVENT_START_TIME, EVENT_END_TIME, EVENT_NEW_START_TIME, EVENT_NEW_END_TIME,
                IS_ATTENDING, EVENT_IS_CANCELLED, CAN_ATTEND, EVENT_SPEAKERS, EVENT_TAGS, EVENT_HALL,
                EVENT_CONVENOR, EVENT_COCONVENOR, EVENT_CHAIRMAN, EVENT_COCHAIRMAN, EVENT_MODERATOR, EVENT_NOTES};
        Cursor cursor = database.query(
                EVENT_TABLE,
                projection,
                EVENT_START_TIME + "=? AND " + EVENT_DATE + "=?", //WHERE clause
                new String[]{String.valueOf(startTime), String.valueOf(date)}, // name of variables used
                null, // group by
                null,// having
                EVENT_START_TIME + " ASC, " + EVENT_END_TIME + " ASC");//order by
        return cursor;
    }

    /**
     * Like getEventsByStartTimeAndDate, but also filtered by hall and parent id, with parent id in
     * the projection in place of notes.
     */
    public Cursor getEventsByStartTimeHallAndDate(long startTime, String hall, long date) {
        String[] projection = new String[]{EVENT_CONFERENCE_ID,
                EVENT_ID,
                EVENT_TITLE,
                EVENT_ADDRESS,
                EVENT_DATE,
                EVENT_START_TIME,
                EVENT_END_TIME,
                EVENT_NEW_START_TIME,
                EVENT_NEW_END_TIME,
                IS_ATTENDING,
                EVENT_IS_CANCELLED,
                CAN_ATTEND,
                EVENT_SPEAKERS,
                EVENT_TAGS,
                EVENT_HALL,
                EVENT_PARENT_ID,
                EVENT_CONVENOR,
                EVENT_COCONVENOR,
                EVENT_CHAIRMAN,
                EVENT_COCHAIRMAN,
                EVENT_MODERATOR};
        // The last bound argument is the empty string, so only rows whose parent id is stored as
        // an empty string match. A NULL parent id never equals a value in SQL, so such rows are
        // left out.
        Cursor cursor = database.query(EVENT_TABLE,
                projection,
                //WHERE clause
                EVENT_START_TIME + "=" + "? AND " + EVENT_HALL + "=? AND " + EVENT_DATE + "=? AND " + EVENT_PARENT_ID + "=?",
                // name of variables used
                new String[]{String.valueOf(startTime), hall, String.valueOf(date), ""},
                null, // group by
                null,// having
                EVENT_START_TIME + " ASC ");//order by
        return cursor;
    }

    /**
     * Returns the events whose parent id equals parentId, earliest start first. This cursor lacks
     * the role and notes columns that the other detail queries include.
     */
    public Cursor getEventsByParentId(Context context, String parentId) {

        CommonTables commonTables = new CommonTables(context);
        ArrayList<String> sponsorCategories = new ArrayList<String>();
        String[] projection = new String[]{EVENT_CONFERENCE_ID,
                EVENT_ID,
                EVENT_TITLE,
                EVENT_ADDRESS,
                EVENT_DATE,
                EVENT_START_TIME,
                EVENT_END_TIME,
                EVENT_NEW_START_TIME,
                EVENT_NEW_END_TIME,
                IS_ATTENDING,
                EVENT_IS_CANCELLED,
                CAN_ATTEND,
                EVENT_SPEAKERS,
                EVENT_TAGS,
                EVENT_HALL};
        Cursor cursor = database.query(EVENT_TABLE,
                projection,
                //WHERE clause
                EVENT_PARENT_ID + "=?",
                // name of variables used
                new String[]{parentId},
                null, // group by
                null,// having
                EVENT_START_TIME + " ASC ");//order by
        return cursor;
    }

    /**
     * Returns every event without a filter, sorted by the address text.
     */
    public Cursor getAllEventsOrderedByAddress() {
        String[] projection = new String[]{EVENT_CONFERENCE_ID,
                EVENT_ID,
                EVENT_TITLE,
                EVENT_ADDRESS,
                EVENT_DATE,
                EVENT_START_TIME,
                EVENT_END_TIME,
                EVENT_NEW_START_TIME,
                EVENT_NEW_END_TIME,
                IS_ATTENDING,
                EVENT_IS_CANCELLED,
                CAN_ATTEND,
                EVENT_SPEAKERS,
                EVENT_TAGS};
        Cursor cursor = database.query(EVENT_TABLE,
                projection,
                //WHERE clause
                null,
                // name of variables used
                null,
                null, // group by
                null,// having
                EVENT_ADDRESS + " ASC ");//order by
        return cursor;
    }

    /**
     * Returns the events on date whose attending flag is 0, earliest first, with the same
     * projection and column positions as getEventsByStartTimeAndDate.
     */
    public Cursor getNotAttendingEventsByDate(long date) {
        String[] projection = new String[]{EVENT_CONFERENCE_ID, EVENT_ID, EVENT_TITLE, EVENT_ADDRESS,
                EVENT_DATE, EVENT_START_TIME, EVENT_END_TIME, EVENT_NEW_START_TIME, EVENT_NEW_END_TIME,
                IS_ATTENDING, EVENT_IS_CANCELLED, CAN_ATTEND, EVENT_SPEAKERS, EVENT_TAGS, EVENT_HALL,
                EVENT_CONVENOR, EVENT_COCONVENOR, EVENT_CHAIRMAN, EVENT_COCHAIRMAN, EVENT_MODERATOR, EVENT_NOTES};
        Cursor cursor = database.query(
                EVENT_TABLE,
                projection,
                EVENT_DATE + "=? AND " + IS_ATTENDING + "=?", //WHERE clause
                new String[]{String.valueOf(date), String.valueOf(0)}, // name of variables used
                null, // group by
                null,// having
                EVENT_START_TIME + " ASC ");//order by
        return cursor;
    }


    /**
     * Inserts or updates one event keyed by event_id, writing every passed field in both cases.
     * Only a new row gets canAttend 0. An update therefore keeps the existing block count,
     * together with the rating, comment, notes and sync columns that this method never writes.
     */
    public void saveEvent(String event_id, String title, String address, long event_date,
                          long start_time, long end_time, long new_start_time, long new_end_time,
                          int isAttending, int isCancelled, String speakers, String image, String desc,
                          String note, String link, String conference_id, String address_id, String tags,
                          String hall, String parent_id, String chairman, String cochairman,
                          String convenor, String coconvenor, String moderator) {

        ContentValues values = new ContentValues();
        values.put(EVENT_CONFERENCE_ID, conference_id);
        values.put(EVENT_ID, event_id);
        values.put(EVENT_TITLE, title);
        values.put(EVENT_ADDRESS, address);
        values.put(EVENT_DATE, event_date);
        values.put(EVENT_START_TIME, start_time);
        values.put(EVENT_END_TIME, end_time);
        values.put(EVENT_NEW_START_TIME, new_start_time);
        values.put(EVENT_NEW_END_TIME, new_end_time);
        values.put(IS_ATTENDING, isAttending);
        values.put(EVENT_IS_CANCELLED, isCancelled);
        values.put(EVENT_SPEAKERS, speakers);
        values.put(EVENT_IMAGE, image);
        values.put(EVENT_DESC, desc);
        values.put(EVENT_NOTE, note);
        values.put(EVENT_LINK, link);
        values.put(EVENT_ADDRESS_ID, address_id);
        values.put(EVENT_TAGS, tags);
        values.put(EVENT_HALL, hall);
        values.put(EVENT_PARENT_ID, parent_id);
        values.put(EVENT_CHAIRMAN, chairman);
        values.put(EVENT_COCHAIRMAN, cochairman);
        values.put(EVENT_CONVENOR, convenor);
        values.put(EVENT_COCONVENOR, coconvenor);
        values.put(EVENT_MODERATOR, moderator);

        // Existence is checked by a separate id-only query, and that cursor is closed after the
        // write.
        Cursor isExist = getEventIdById(event_id);
        if (isExist.getCount() > 0) {
            database.update(
                    EVENT_TABLE,
                    values,
                    "" + EVENT_ID + " = ?",
                    new String[]{event_id});

        } else {
            values.put(CAN_ATTEND, 0);
            database.insert(EVENT_TABLE, null, values);
        }
        isExist.close();
    }

    /**
     * Removes the event row when one exists for event_id; any note for the event stays in the
     * notes table.
     */
    public void deleteEvent(String event_id) {

        Cursor isExist = getEventIdById(event_id);
        if (isExist.moveToFirst()) {
            database.delete(
                    EVENT_TABLE,
                    "" + EVENT_ID + "=?",
                    new String[]{event_id});
        }
        isExist.close();
    }

    /**
     * The cursor carries every column of the row.
     */
    public Cursor getEventById(String eventId){
        return database.rawQuery("SELECT * FROM events WHERE eventId =?", new String[]{String.valueOf(eventId)});
    }



    /**
     * Returns a cursor holding only the id. saveEvent and deleteEvent use it as an existence test,
     * where an empty cursor means no such event.
     */
    public Cursor getEventIdById(String eventId) {

        return database.rawQuery("SELECT eventId FROM events WHERE eventId=?", new String[]{String.valueOf(eventId)});

    }

    /**
     * Collects every note row whose deleted flag is '1'. Each NotesData is built from the first
     * four columns by position, with the fourth turned into a boolean by comparing it to 1, so the
     * mapping depends on the notes table's column order.
     */
    public ArrayList<NotesData> getDeletedNotes() {
        ArrayList<NotesData> notesData = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM notes WHERE isNoteDeleted='1'", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                notesData.add(new NotesData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return notesData;
    }

    /**
     * Uses the same mapping, limited to rows where both the deleted and synced flags are '1'.
     */
    public ArrayList<NotesData> getDeletedSyncedNotes() {
        ArrayList<NotesData> notesData = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM notes WHERE isNoteDeleted='1' AND isNoteSynced='1'", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                notesData.add(new NotesData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return notesData;
    }

    /**
     * Uses the same mapping for rows with deleted flag '0' and synced flag '1'.
     */
    public ArrayList<NotesData> getSyncedNotes() {
        ArrayList<NotesData> notesData = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM notes WHERE isNoteDeleted='0' AND isNoteSynced='1'", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                notesData.add(new NotesData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return notesData;
    }

    /**
     * Writes a note for eventId, updating the existing row if hasNote finds one and inserting a
     * new row otherwise. In both paths the deleted flag becomes 1, and the synced flag is 0 when
     * isFromSync is true and 1 otherwise. The event name is stored only on insert, so a later save
     * with a different name keeps the first one.
     */
    public void saveNote(String eventId, String note, String eventName, boolean isFromSync) {
        ContentValues cv = new ContentValues();
        cv.put(NOTES_HEAD, note);
        cv.put(NOTES_IS_SYNCED, isFromSync ? 0 : 1);
        cv.put(NOTES_IS_DELETED, 1);
        if (hasNote(eventId)) {
            database.update(NOTES_DATABASE_TABLE, cv,
                    "" + NOTES_DATABASE_EVENT_ID + " = ?",
                    new String[]{eventId});
        } else {
            cv.put(NOTES_DATABASE_EVENT_ID, eventId);
            cv.put(NOTES_EVENT_NAME, eventName);
            database.insert(NOTES_DATABASE_TABLE, null, cv);
        }
    }

    /**
     * Sets only the synced flag to 0 on the event's note row; an event with no note row is
     * unaffected.
     */
    public void markNoteUnsynced(String eventId) {
        ContentValues cv = new ContentValues();
        cv.put(NOTES_IS_SYNCED, 0);
        database.update(NOTES_DATABASE_TABLE, cv,
                "" + NOTES_DATABASE_EVENT_ID + " = ?",
                new String[]{eventId});
    }

    /**
     * Sets both the synced and deleted flags to 0 and leaves the note text unchanged.
     */
    public void restoreNote(String eventId) {
        ContentValues cv = new ContentValues();
        cv.put(NOTES_IS_SYNCED, 0);
        cv.put(NOTES_IS_DELETED, 0);
        database.update(NOTES_DATABASE_TABLE, cv,
                "" + NOTES_DATABASE_EVENT_ID + " = ?",
                new String[]{eventId});
    }

    /**
     * Returns true only when a note row for the event has deleted flag '1'; no row, or a flag of
     * 0, gives false.
     */
    public boolean isNoteDeleted(String eventsId) {
        Cursor isExist = database.rawQuery("SELECT " + NOTES_DATABASE_EVENT_ID + " FROM " +
                NOTES_DATABASE_TABLE + " WHERE " + NOTES_DATABASE_EVENT_ID + "=? AND " + NOTES_IS_DELETED + "='1'",
                new String[]{String.valueOf(eventsId)});
        if (isExist.getCount() > 0) {
            if (isExist.moveToFirst()) {
                isExist.close();
                return true;
            } else {
                isExist.close();
                return false;
            }
        } else {
            isExist.close();
            return false;
        }
    }

    /**
     * Returns true when any note row exists for the event, whatever its flags or text.
     */
    public boolean hasNote(String eventsId) {
        Cursor isExist = database.rawQuery("SELECT " + NOTES_DATABASE_EVENT_ID + " FROM " +
                NOTES_DATABASE_TABLE + " WHERE " + NOTES_DATABASE_EVENT_ID + "=?", new String[]{String.valueOf(eventsId)});
        if (isExist.getCount() > 0) {
            if (isExist.moveToFirst()) {
                isExist.close();
                return true;
            } else {
                isExist.close();
            }
        } else {
            isExist.close();
        }
        return false;
    }

    /**
     * Returns the stored note text of the first matching row, or an empty string when the event
     * has no note row.
     */
    public String getNoteText(String eventsId) {
        Cursor cursor = database.rawQuery("SELECT " + NOTES_HEAD + " FROM " +
                NOTES_DATABASE_TABLE + " WHERE " + NOTES_DATABASE_EVENT_ID + "=?", new String[]{String.valueOf(eventsId)});
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                String note = cursor.getString(0);
                cursor.close();
                return note;
            } else {
                cursor.close();
                return "";
            }
        } else {
            cursor.close();
            return "";
        }
    }

    /**
     * Empties the note text and sets the deleted flag to 0 but keeps the row, so hasNote still
     * returns true. The synced flag follows the same isFromSync rule as in saveNote.
     */
    public void clearNote(String eventsId, boolean isFromSync) {
        ContentValues cv = new ContentValues();
        cv.put(NOTES_IS_DELETED, 0);
        cv.put(NOTES_IS_SYNCED, isFromSync ? 0 : 1);
        cv.put(NOTES_HEAD, "");
        database.update(NOTES_DATABASE_TABLE, cv,
                "" + NOTES_DATABASE_EVENT_ID + " = ?",
                new String[]{eventsId});
    }

    /**
     * Returns the raw comment column for the event, which saveRatingAndComment fills with a JSON
     * array string; an unknown event yields an empty string.
     */
    public String getEventComment(String eventId) {
        String result = "";

        Cursor cursor = database.rawQuery("SELECT " + EVENT_COMMENT + " FROM " +
                EVENT_TABLE + " WHERE " + EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the event's rating, or 0 when no row matches.
     */
    public int getEventRating(String eventId) {
        int rating = 0;
        Cursor cursor = database.rawQuery("SELECT " + EVENT_RATING + " FROM " +
                EVENT_TABLE + " WHERE " + EVENT_ID + "=?", new String[]{String.valueOf(eventId)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rating = cursor.getInt(0);
        }
        cursor.close();
        return rating;
    }

    /**
     * Stores the rating and sets the rating-synced flag to 1. With append false, the existing
     * comment is written back unchanged. With append true, a JSON object holding a visibility key,
     * the event id, the creation time and the comment text is added to the array stored in the
     * comment column. An empty or null column starts a new one-element array, so two appends on a
     * fresh event leave a two-element array. A stored comment that is not a JSON array makes the
     * constructor throw JSONException before any update is made.
     */
    public void saveRatingAndComment(String eventId, int rating, String comment, String type,
                                     boolean append) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put(EVENT_RATING, rating);
        cv.put(IS_RATING_SYNCED, 1);
        if (append) {
            String previousComment = getEventComment(eventId);
            if (previousComment != null && !previousComment.equals("")) {
                JSONArray eventCommentArray = new JSONArray(previousComment);
                JSONObject eventCommentObject = new JSONObject();
                // A type equal to "is_private" sets is_private to true; any other value sets
                // is_public to true.
                if (type.equals("is_private"))
                    eventCommentObject.put("is_private", true);
                else eventCommentObject.put("is_public", true);
                eventCommentObject.put("event", eventId);
                eventCommentObject.put("created_on", AppConstant.getCurrentMillis());
                eventCommentObject.put("comment", comment);
                eventCommentArray.put(eventCommentObject);
                Log.d("Comment", eventCommentArray.toString());
                cv.put(EVENT_COMMENT, eventCommentArray.toString());
            } else {
                JSONObject eventCommentObject1 = new JSONObject();
                if (type.equals("is_private"))
                    eventCommentObject1.put("is_private", true);
                else eventCommentObject1.put("is_public", true);
                eventCommentObject1.put("event", eventId);
                eventCommentObject1.put("created_on", AppConstant.getCurrentMillis());
                eventCommentObject1.put("comment", comment);
                JSONArray eventCommentArray = new JSONArray();
                eventCommentArray.put(eventCommentObject1);
                Log.d("First Comment", eventCommentArray.toString());
                cv.put(EVENT_COMMENT, eventCommentArray.toString());
            }
        } else {
            cv.put(EVENT_COMMENT, getEventComment(eventId));
        }
        database.update(EVENT_TABLE, cv, EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
    }

    /**
     * Sets only the rating and leaves the comment and the rating-synced flag as they are.
     */
    public void updateRating(String eventId, int rating) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put(EVENT_RATING, rating);
        database.update(EVENT_TABLE, cv, EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
    }

    /**
     * Empties the comment and sets the rating-synced flag to 0, which drops the event from
     * getUnsyncedRatedEventIds; the rating is kept.
     */
    public void clearComment(String eventId) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put(EVENT_COMMENT, "");
        cv.put(IS_RATING_SYNCED, 0);
        database.update(EVENT_TABLE, cv, EVENT_ID + " = ?", new String[]{String.valueOf(eventId)});
    }

    /**
     * Returns a cursor of ids whose rating-synced flag is 1, as saveRatingAndComment leaves it;
     * the caller closes it.
     */
    public Cursor getUnsyncedRatedEventIds() {
        return database.query(EVENT_TABLE, new String[]{EVENT_ID}, IS_RATING_SYNCED + "=?", new String[]{"1"}, null, null, null);
    }

    /**
     * Scans every event, earliest start first, parses its speakers column as a JSON array of ids
     * and adds one item for each array entry equal to speakerId. Rows whose speakers value is "[]"
     * or does not parse are skipped. A speaker listed twice in one event gives two items with
     * different ranks.
     */
    public ArrayList<EventDataItems> getEventsForSpeaker(String speakerId) {
        ArrayList<EventDataItems> array = new ArrayList<>();
        String[] projection = new String[]{EVENT_CONFERENCE_ID, EVENT_ID, EVENT_TITLE, EVENT_ADDRESS,
                EVENT_DATE, EVENT_START_TIME, EVENT_END_TIME, EVENT_NEW_START_TIME, EVENT_NEW_END_TIME,
                IS_ATTENDING, EVENT_IS_CANCELLED, CAN_ATTEND, EVENT_SPEAKERS, EVENT_HALL,
                EVENT_CHAIRMAN, EVENT_COCHAIRMAN, EVENT_CONVENOR, EVENT_COCONVENOR, EVENT_MODERATOR};
        Cursor cursor = database.query(
                EVENT_TABLE,
                projection,
                null, //WHERE clause
                null, // name of variables used
                null, // group by
                null,// having
                EVENT_START_TIME + " ASC ");//order by
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Column 12 is EVENT_SPEAKERS in this projection.
            if (!cursor.getString(12).equals("[]")) {
                JSONArray eventSpeakersArray = null;
                try {
                    eventSpeakersArray = new JSONArray(cursor.getString(12));
                } catch (Exception e) {
                    //ignore exception
                }
                if (eventSpeakersArray != null && eventSpeakersArray.length() > 0) {

                    for (int j = 0; j < eventSpeakersArray.length(); j++) {
                        try {
                            if (eventSpeakersArray.getString(j).equals(speakerId)) {
                                EventDataItems item = new EventDataItems();
                                item.setItemId(1);
                                // The setters take columns by their position in projection. Index
                                // 13 is hall and 14–18 are chairman through moderator. Rank holds
                                // the speaker's position j in the array.
                                item.setSessionTitle(cursor.getString(0));
                                item.setEventId(cursor.getString(1));
                                item.setTitle(cursor.getString(2));
                                item.setAddress(cursor.getString(3));
                                item.setDateMillis(cursor.getLong(4));
                                item.setStartMillis(cursor.getLong(5));
                                item.setEndMillis(cursor.getLong(6));
                                item.setNewStartMillis(cursor.getLong(7));
                                item.setNewEndMillis(cursor.getLong(8));
                                item.setIsAttending(cursor.getInt(9));
                                item.setIsCancelled(cursor.getInt(10));
                                item.setBlockCount(cursor.getInt(11));
                                item.setHall(cursor.getString(13));
                                item.setRank(j);
                                item.setChairman(cursor.getString(14));
                                item.setCoChairman(cursor.getString(15));
                                item.setConvenor(cursor.getString(16));
                                item.setCoConvenor(cursor.getString(17));
                                item.setModerator(cursor.getString(18));
                                array.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }


            }
            cursor.moveToNext();
        }
        cursor.close();
        return array;
    }

    /**
     * Removes every row of the events table in one statement, leaving the notes table as it is.
     */
    public void deleteAllEvents() {
        database.execSQL("DELETE FROM " + EVENT_TABLE);
    }

    /**
     * For each id, loads the event only if its attending flag is '0', so ids of attended or
     * missing events add nothing, and the result keeps the input order. The method calls open()
     * itself, ignoring any exception it throws, and calls close() before returning. Columns are
     * read by position from SELECT *, so the mapping depends on the events table's column order.
     */
    public ArrayList<EventDataItems> getEventsByIds(Context context, ArrayList<String> eventIds) {
        CommonTables ct = new CommonTables(context);
        ArrayList<EventDataItems> blockedEventsArray;
        try {
            open();
        } catch (Exception e) {
        }
        blockedEventsArray = new ArrayList<>();
        for (int i = 0; i < eventIds.size(); i++) {
            Cursor cursor = database.rawQuery("SELECT * FROM " + EVENT_TABLE + " WHERE " + EVENT_ID + "=? AND " + IS_ATTENDING + "='0'",
                    new String[]{String.valueOf(eventIds.get(i))});
            if (cursor.moveToFirst()) {

                EventDataItems item = new EventDataItems();

                item.setItemId(1);
                item.setSessionTitle(cursor.getString(0));
                item.setEventId(cursor.getString(1));
                item.setTitle(cursor.getString(2));
                item.setDateMillis(cursor.getLong(3));
                item.setStartMillis(cursor.getLong(4));
                item.setEndMillis(cursor.getLong(5));
                item.setDescription(cursor.getString(6));
                item.setAddress(cursor.getString(8));
                item.setThumbUrl(cursor.getString(9));
                item.setNewStartMillis(cursor.getLong(10));
                item.setNewEndMillis(cursor.getLong(11));
                item.setIsCancelled(cursor.getInt(13));
                item.setBlockCount(cursor.getInt(14));
                item.setIsAttending(cursor.getInt(15));
                item.setHall(cursor.getString(24));
                JSONArray speakersArray = new JSONArray();
                if (!cursor.getString(12).equals("[]")) {
                    JSONArray speakerIds = null;
                    try {
                        speakerIds = new JSONArray(cursor.getString(9));
                    } catch (Exception e) {
                    }
                    if (speakerIds != null && speakerIds.length() > 0) {

                        try {
                            for (int j = 0; j < speakerIds.length(); j++) {
                                // Speaker names come from CommonTables, which is opened and closed
                                // around each lookup. An exception on any speaker ends the loop,
                                // keeping the names gathered before it and dropping the rest.
                                ct.open();
                                String speakerData = ct.getSpeakerData(speakerIds.getString(j));
                                ct.close();
                                JSONObject speakerDataObject = new JSONObject(speakerData);
                                speakersArray.put(speakerDataObject.getString("name"));
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }

                }
                // Replaces the thumb URL set earlier with the JSON array of speaker names, which
                // is empty when none were found.
                item.setThumbUrl(speakersArray.toString());
                blockedEventsArray.add(item);
            }
            cursor.close();

        }
        close();
        return blockedEventsArray;
    }
}
