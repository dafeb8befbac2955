/*
 * Manages one SQLite database file named "conference". An adapter opens the file through a nested
 * SQLiteOpenHelper, exposes the handle in a public field to subclasses such as table-specific
 * adapters, and closes it again. The helper builds seventeen tables when the file is first
 * created. Whenever the stored schema version is below 2, it drops every one of those tables and
 * builds them afresh, so an upgrade discards all stored rows. Callers must call open before any
 * query or clearTable, and close only after open, because both database and dbHelper stay null
 * until open runs.
 */
package com.rallelin.iirsi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;

/**
 * Base for table-specific adapters, which read and write through the database field once open has
 * run.
 */
public class BaseDatabaseAdapter {

    /**
     * Static, so each new adapter overwrites the context seen by every adapter; open always builds
     * its helper from the latest one.
     */
    public static Context appContext;
    /**
     * Null until open; subclasses run all their queries on this handle.
     */
    public SQLiteDatabase database;
    public DbHelper dbHelper;

    /**
     * Only records the context; no database work happens until open.
     */
    public BaseDatabaseAdapter(Context context) {
        appContext = context;
    }

    /**
     * Each call builds a new helper and replaces the previous one without closing it.
     * getWritableDatabase creates the file on first use, which runs onCreate, or runs onUpgrade
     * when the stored version is lower than 2. Failures surface as unchecked android
     * SQLiteException; nothing in the body throws the declared java.sql.SQLException. Returning
     * this lets a caller chain a query straight after open.
     */
    public BaseDatabaseAdapter open() throws SQLException {
        dbHelper = new DbHelper(appContext);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper from the latest open; calling this before open throws NullPointerException
     * because dbHelper is still null. The database field keeps pointing at the closed handle, so
     * call open again before any further use.
     */
    public void close() {
        dbHelper.close();
    }

    // Empties the table and resets its AUTOINCREMENT counter
    public void clearTable(String tableName){
       // The table name is joined straight into the SQL text, so it must be an exact table name
       // created by DbHelper. With no WHERE clause, every row goes.
       database.execSQL("DELETE FROM " + tableName);
       // SQLITE_SEQUENCE holds the last AUTOINCREMENT value per table; removing that row makes the
       // next insert into the emptied table start again at 1. For tables without AUTOINCREMENT,
       // such as committee, no row matches and the statement changes nothing.
       database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = ?", new Object[]{tableName});
    }

    /**
     * Declares the whole schema. Every table created in onCreate must also be dropped and
     * recreated in onUpgrade. Otherwise an upgraded install either lacks the table or fails with a
     * "table already exists" error.
     */
    public static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            // Version 2 is compared with the version stored in the file; a lower stored value
            // makes the framework call onUpgrade on the next open.
            super(context, "conference", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the file is first created. No table declares a reference to another,
            // so the call order has no effect on the resulting schema.
            createConferenceTable(db);
            createCommunityTable(db);
            createSpeakerTable(db);
            createDelegatesTable(db);
            createMealsTable(db);
            createEventsTable(db);
            createCategoryTable(db);
            createAnswerTable(db);
            createAttachmentTable(db);
            createExhibitorsTable(db);
            createCommitteeTable(db);
            createIplGrpTable(db);
            createGrpRatingTable(db);
            createIplSpeakerTable(db);
            createSpeakerRatingTable(db);
            createIplRatingParamsTable(db);
            createNotesTable(db);

        }


        private void createExhibitorsTable(SQLiteDatabase db) {
            // Ids come from AUTOINCREMENT, so they are never reused after deletes unless
            // clearTable resets the counter.
            db.execSQL("CREATE TABLE exhibitors(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "exhibitorName TEXT," +
                    "exhibitorDesc TEXT," +
                    "exhibitorImages TEXT," +
                    "exhibitorContact TEXT," +
                    "exhibitorUrl TEXT," +
                    "exhibitorGrp TEXT," +
                    "exhibitorSeq INTEGER" +
                    ")");
        }

        private void createDelegatesTable(SQLiteDatabase db) {

            // There is no primary key, so the same id can be stored many times; callers must check
            // for an existing row before inserting. updatedAt is declared LONG, which SQLite gives
            // NUMERIC affinity, so whole-number times are stored as integers.
            db.execSQL("CREATE TABLE delegates(" +
                    "name TEXT," +
                    "contact TEXT," +
                    "email TEXT," +
                    "image TEXT," +
                    "education TEXT," +
                    "contact1 TEXT," +
                    "registration_id TEXT," +
                    "city TEXT," +
                    "countryCode TEXT," +
                    "countryIsoCode TEXT," +
                    "reqFrom TEXT," +
                    "reqTo TEXT," +
                    "id TEXT," +
                    "shareId TEXT," +
                    "status INTEGER," +
                    "updatedAt LONG " +
                    ")");
        }

        private void createCommitteeTable(SQLiteDatabase db) {

            // Column order must match CommitteeDbAdapter's positional eight-value INSERT and its
            // columnNames array. Reordering columns would put values in the wrong place, and
            // adding one would make that insert fail on a count mismatch. CommitteeId has no
            // uniqueness constraint, so saveMember's lookup is what keeps ids single.
            db.execSQL("CREATE TABLE committee(" +
                    "Committeename TEXT," +
                    "Committeecontact TEXT," +
                    "Committeeemail TEXT," +
                    "Committeeimage TEXT," +
                    "Committeeeducation TEXT," +
                    "Committeecontact1 TEXT," +
                    "CommitteeId TEXT," +
                    "CommitteeRank INTEGER" +
                    ")");
        }
        private void createConferenceTable(SQLiteDatabase db) {
            // This table, exhibitors, grpRating and speakerRating are the only ones with an
            // AUTOINCREMENT key, so theirs are the only counters clearTable can reset.
            db.execSQL("CREATE TABLE Conference(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "conferenceData TEXT," +
                    "identifier TEXT ," +
                    "startDate INTEGER ," +
                    "endDate INTEGER " +
                    ")");
        }

        private void createCommunityTable(SQLiteDatabase db) {
            // No key or uniqueness constraint, so inserting the same communityId twice keeps both
            // rows.
            db.execSQL("CREATE TABLE community(" +
                    "communityId TEXT," +
                    "conference TEXT," +
                    "communityData TEXT " +
                    ")");
        }

        private void createSpeakerTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE speaker(" +
                    "conference TEXT," +
                    "speaker_id TEXT," +
                    "speakerData TEXT," +
                    "speakerisNative INTEGER " +
                    ")");
        }

        private void createMealsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE meals(" +
                    "conference TEXT," +
                    "mealId TEXT, " +
                    "mealItem TEXT," +
                    "mealPrice TEXT," +
                    "mealType TEXT," +
                    "startDate INTEGER," +
                    "endDate INTEGER," +
                    "mealDate INTEGER " +
                    ")");
        }

        private void createEventsTable(SQLiteDatabase db) {
            // None of these columns is a key or marked unique, so an update must match on eventId
            // or another column the caller chooses, and duplicate event rows are possible.
            db.execSQL("CREATE TABLE events(" +
                    "conferenceId TEXT," +
                    "eventId TEXT, " +
                    "title TEXT, " +
                    "date INTEGER, " +
                    "startTime INTEGER, " +
                    "endTime INTEGER, " +
                    "desc TEXT, " +
                    "image TEXT, " +
                    "address TEXT, " +
                    "speakers TEXT, " +
                    "newStartTime INTEGER, " +
                    "newEndTime INTEGER, " +
                    "note TEXT, " +
                    "isCancelled INTEGER, " +
                    "canAttend INTEGER, " +
                    "isAttending INTEGER, " +
                    "isSynced INTEGER, " +
                    "calendarId INTEGER, " +
                    "link TEXT, " +
                    "address_id TEXT, " +
                    "ratting INTEGER, " +
                    "comment_event TEXT, " +
                    "isRattingSynced INTEGER, " +
                    "tags TEXT, " +
                    "hall TEXT," +
                    "parentId TEXT," +
                    "convenor TEXT," +
                    "coConvenor TEXT," +
                    "chairman TEXT," +
                    "coChairman TEXT," +
                    "moderator TEXT, " +
                    "eventNotes TEXT " +
                    ")");
        }

        public void createCategoryTable(SQLiteDatabase db) {
            // category_id is not unique here or in the answer table, so linking answers to
            // categories depends on callers storing each id once.
            db.execSQL("CREATE TABLE category(" +
                    "category_id TEXT," +
                    "conference TEXT," +
                    "category_data TEXT," +
                    "tatal_quetion INTEGER," +
                    "attended_quiz INTEGER," +
                    "right_answer INTEGER," +
                    "total_time INTEGER, " +
                    "answer_submit INTEGER" +
                    ")");
        }

        public void createAnswerTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE answer(" +
                    "category_id TEXT," +
                    "quetion_id TEXT," +
                    "quetion TEXT," +
                    "answer TEXT," +
                    "answer_data TEXT," +
                    "user_answer TEXT, " +
                    "is_right TEXT" +
                    ")");
        }

        public void createAttachmentTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE attachment(" +
                    "attachment_id TEXT," +
                    "attachment_name TEXT," +
                    "attachment_desc TEXT," +
                    "attachment_path TEXT," +
                    "attachment_file TEXT," +
                    "attachment_type TEXT," +
                    "attachment_progress INTEGER, " +
                    "is_downloaded INTEGER" +
                    ")");
        }

        private void createIplGrpTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE iplGrp(" +
                    "grpId TEXT," +
                    "grpName TEXT," +
                    "date INTEGER," +
                    "is_custom_active INTEGER," +
                    "start_time INTEGER," +
                    "end_time INTEGER," +
                    "duration INTEGER," +
                    "allow_date_time INTEGER," +
                    "is_attended INTEGER" +
                    ")");
        }

        private void createGrpRatingTable(SQLiteDatabase db) {
            // Id is an AUTOINCREMENT key, so repeated ratings for the same grpId and paramId
            // become separate rows rather than replacing one another.
            db.execSQL("CREATE TABLE grpRating(" +
                    "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "grpId TEXT," +
                    "paramId TEXT," +
                    "ratings INTEGER, " +
                    "is_synced INTEGER " +
                    ")");
        }

        private void createSpeakerRatingTable(SQLiteDatabase db) {
            // Same layout as grpRating plus speakerId; repeated saves for one speaker and
            // parameter likewise add rows.
            db.execSQL("CREATE TABLE speakerRating(" +
                    "Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "grpId TEXT," +
                    "speakerId TEXT," +
                    "paramId TEXT," +
                    "ratings INTEGER, " +
                    "is_synced INTEGER " +
                    ")");
        }

        private void createIplSpeakerTable(SQLiteDatabase db) {
            // Id here is plain TEXT with no key, unlike the rating tables' generated Id.
            db.execSQL("CREATE TABLE iplSpeaker(" +
                    "Id TEXT," +
                    "speakerId TEXT," +
                    "speakerName TEXT," +
                    "speakerData TEXT " +
                    ")");
        }

        private void createIplRatingParamsTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE iplRatingParams(" +
                    "paramID TEXT," +
                    "paramType INTEGER," +
                    "paramName TEXT " +
                    ")");
        }

        private void createNotesTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE notes(" +
                    "notesEventId TEXT," +
                    "Event_Name TEXT," +
                    "notes TEXT, " +
                    "isNoteSynced INTEGER, " +
                    "isNoteDeleted INTEGER " +
                    ")");
        }

        /**
         * Every table is dropped and recreated empty whatever oldVersion is, so moving from
         * version 1 to 2 loses every stored row. IF EXISTS keeps a drop from failing when an older
         * file lacks that table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DbHelper", "oldVersion : " + oldVersion + " New : " + newVersion);
            db.execSQL("DROP TABLE IF EXISTS Conference");
            db.execSQL("DROP TABLE IF EXISTS community");
            db.execSQL("DROP TABLE IF EXISTS speaker");

            db.execSQL("DROP TABLE IF EXISTS delegates");
            db.execSQL("DROP TABLE IF EXISTS meals");
            db.execSQL("DROP TABLE IF EXISTS events");
            db.execSQL("DROP TABLE IF EXISTS category");
            db.execSQL("DROP TABLE IF EXISTS answer");
            db.execSQL("DROP TABLE IF EXISTS attachment");

            db.execSQL("DROP TABLE IF EXISTS exhibitors");
            db.execSQL("DROP TABLE IF EXISTS committee");

            db.execSQL("DROP TABLE IF EXISTS iplGrp");
            db.execSQL("DROP TABLE IF EXISTS grpRating");
            db.execSQL("DROP TABLE IF EXISTS speakerRating");
            db.execSQL("DROP TABLE IF EXISTS iplSpeaker");
            db.execSQL("DROP TABLE IF EXISTS iplRatingParams");
            db.execSQL("DROP TABLE IF EXISTS notes");

            // Repeats the create calls from onCreate; when adding a table, update this list, the
            // drop list above and onCreate together.
            createConferenceTable(db);
            createCommunityTable(db);
            createSpeakerTable(db);
            createDelegatesTable(db);
            createMealsTable(db);
            createEventsTable(db);
            createCategoryTable(db);
            createAnswerTable(db);
            createAttachmentTable(db);
            createExhibitorsTable(db);
            createCommitteeTable(db);
            createIplGrpTable(db);
            createGrpRatingTable(db);
            createIplSpeakerTable(db);
            createSpeakerRatingTable(db);
            createIplRatingParamsTable(db);
            createNotesTable(db);
        }
    }
}
