/*
 * Stores groups, speakers, rating parameters and per-group and per-speaker ratings in SQLite
 * tables through the inherited database handle. Each save method is an upsert: a find query on the
 * row's key is checked with moveToFirst, and the row is updated if found, otherwise inserted. Both
 * rating tables carry an is_synced flag. getUnsyncedRatings gathers the rows where it is 0 from
 * both tables, and markRatingsSynced reads that same set again and sets the flag to 1 row by row.
 * clearAll empties all five tables.
 */
package com.rallelin.iirsi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.rallelin.iirsi.model.IplSpeaker;
import com.rallelin.iirsi.model.RatingData;
import com.rallelin.iirsi.model.RatingParams;

import java.util.ArrayList;

public class IplDbAdapter extends BaseDatabaseAdapter{

	static final String[] groupColumns = new String[] { "grpId", "grpName", "date",
		"is_custom_active", "start_time", "end_time", "duration", "allow_date_time", "is_attended" };
	static final String[] speakerRatingColumns = new String[]{"Id", "grpId", "speakerId",
		"paramId", "ratings"};
	static final String[] groupRatingColumns = new String[]{"Id", "grpId",
		"paramId", "ratings"};
	static final String[] speakerColumns = new String[]{"Id", "speakerId",
		"speakerName", "speakerData"};
	static final String[] paramColumns = new String[]{"paramID", "paramType",
		"paramName"};


	public IplDbAdapter(Context context) {
		super(context);
	}

	/**
	 * The key is grpId, so saving the same grpId twice overwrites every column of the one row
	 * instead of adding a second row.
	 */
	public void saveGroup(String grpId, String grpName, long date, int isCustomActive, long startTime, long endTime, int duration, int allowDateTime, int isAttended) {
		ContentValues values = new ContentValues();
		values.put("grpId", grpId);
		values.put("grpName", grpName);
		values.put("date", date);
		values.put("is_custom_active", isCustomActive);
		values.put("start_time", startTime);
		values.put("end_time", endTime);
		values.put("duration", duration);
		values.put("allow_date_time", allowDateTime);
		values.put("is_attended", isAttended);


		Cursor cursor = findGroup(grpId);
		if (cursor.moveToFirst()) {
			database.update("iplGrp", values, "grpId = ?", new String[]{String.valueOf(grpId)});
		} else {
			database.insert("iplGrp", null, values);
		}
		cursor.close();
	}

	public Cursor findGroup(String Id) {
		// String.valueOf turns a null id into the text "null", so a null id finds only a row whose
		// grpId is that text.
		Cursor cursor = database.rawQuery("SELECT grpId FROM iplGrp WHERE grpId=?", new String[]{String.valueOf(Id)});
		return cursor;
	}

	public Cursor getAllGroups(){
		Cursor cursor = database.rawQuery("SELECT * FROM iplGrp", null);
		return cursor;
	}

	/**
	 * The key is the triple (grpId, speakerId, paramId). is_synced is overwritten with the value
	 * passed in, so saving a rating again with 0 makes it appear in getUnsyncedRatings again.
	 */
	public void saveSpeakerRating(String grpId, String speakerId, String paramId, int ratings, int isSynced) {
		ContentValues values = new ContentValues();
		values.put("grpId", grpId);
		values.put("speakerId", speakerId);
		values.put("paramId", paramId);
		values.put("ratings", ratings);
		values.put("is_synced", isSynced);
		Log.d("IplDbAdapter", "ratings" + ratings);
		Cursor cursor = findSpeakerRatingId(grpId, speakerId, paramId);
		if( cursor.moveToFirst() ) {
			Log.d("Speaker Ratting", "Updated");
			// Column 0 of the find cursor is the row Id. The update targets that single row rather
			// than matching the triple again.
			database.update("speakerRating", values, "Id = '" + cursor.getInt(0) + "'", null);

		} else {
			Log.d("Speaker Ratting", "Inserted");
			database.insert("speakerRating", null, values);
		}

	}
	public Cursor findSpeakerRatingId(String grpId, String speakerId, String paramId) {
		Cursor cursor = database.rawQuery("SELECT Id FROM speakerRating WHERE grpId=? AND speakerId=? AND paramId=?",
				new String[]{String.valueOf(grpId), String.valueOf(speakerId), String.valueOf(paramId)});
		return cursor;
	}
	public Cursor findSpeakerRating(String grpId, String speakerId, String paramId) {
		Cursor cursor = database.rawQuery("SELECT * FROM speakerRating WHERE grpId=? AND speakerId=? AND paramId=?",
				new String[]{String.valueOf(grpId), String.valueOf(speakerId), String.valueOf(paramId)});
		return cursor;
	}
	/**
	 * Uses the same triple-keyed upsert as saveSpeakerRating. It differs only in its log tags and
	 * in closing the lookup cursor.
	 */
	public void saveServerSpeakerRating(String grpId, String speakerId, String paramId, int ratings, int isSynced) {
		ContentValues values = new ContentValues();
		values.put("grpId", grpId);
		values.put("speakerId", speakerId);
		values.put("paramId", paramId);
		values.put("ratings", ratings);
		values.put("is_synced", isSynced);
		Log.d("IplDbAdapter", "ratingserver" + ratings);
		Cursor cursor = findSpeakerRatingId(grpId, speakerId, paramId);
		if (cursor.moveToFirst()) {
			Log.d("Server", "Updated");
			database.update("speakerRating", values, "Id = '" + cursor.getInt(0) + "'", null);
		} else {
			Log.d("Server Speaker Ratting", "Inserted");
			database.insert("speakerRating", null, values);
		}
		cursor.close();
	}

	/**
	 * Group ratings are keyed by the pair (grpId, paramId), so each group holds at most one rating
	 * per parameter.
	 */
	public void saveGroupRating(String grpId, String paramId, int ratings, int isSynced) {
		ContentValues values = new ContentValues();
		values.put("grpId", grpId);
		values.put("paramId", paramId);
		values.put("ratings", ratings);
		values.put("is_synced", isSynced);

		Cursor cursor = findGroupRatingId(grpId, paramId);
		if( cursor.moveToFirst() ) {
			Log.d("Group Ratting", "Updated");
				database.update("grpRating", values, "Id = '" + cursor.getInt(0) + "'", null);

		} else {
			Log.d("Group Ratting", "Inserted");
			database.insert("grpRating", null, values);
		}
	}

	public Cursor findGroupRatingId( String grpId, String paramId) {
		Cursor cursor = database.rawQuery("SELECT Id FROM grpRating WHERE grpId=? AND paramId=?",
				new String[]{String.valueOf(grpId), String.valueOf(paramId)});
		return cursor;
	}

	public void saveServerGroupRating(String grpId, String paramId, int ratings, int isSynced) {
		Log.d("IplDbAdapter", grpId);
		ContentValues values = new ContentValues();
		values.put("grpId", grpId);
		values.put("paramId", paramId);
		values.put("ratings", ratings);
		values.put("is_synced", isSynced);

		Cursor cursor = findGroupRatingId(grpId, paramId);

		if( cursor.moveToFirst() ) {
			Log.d("Server Group Ratting", "Updated");
			database.update("grpRating", values, "Id = '" + cursor.getInt(0) + "'", null);
		} else {
			Log.d("Server Group Ratting", "Inserted");
			database.insert("grpRating", null, values);
		}
		cursor.close();
	}

	/**
	 * The Id column holds the group id, since getSpeakers reads column 0 into setGroupId. The
	 * upsert key is therefore (group, speakerId), and the same speaker can have one row in each
	 * group.
	 */
	public void saveSpeaker(String Id, String speakerId, String speakerName, String speakerData) {
		ContentValues values = new ContentValues();
		values.put("Id", Id);
		values.put("speakerId", speakerId);
		values.put("speakerName", speakerName);
		values.put("speakerData", speakerData);

		Cursor cursor = findSpeakerId(Id, speakerId);
		if( cursor.moveToFirst() ) {
			Log.d("IplDbAdapter", "Speaker Updated");
			// The update matches the same pair, so rows of other groups with this speakerId stay.
			database.update("iplSpeaker", values, "speakerId = ? AND Id = ?", new String[]{String.valueOf(cursor.getString(0)), String.valueOf(Id)});
		} else {
			Log.d("IplDbAdapter", "Speaker Inserted--->");
			database.insert("iplSpeaker", null, values);

		}
		cursor.close();
	}

	public Cursor findSpeakerId(String Id, String speakerId) {
		Cursor cursor = database.rawQuery("SELECT speakerId FROM iplSpeaker WHERE speakerId=? AND Id=?",
				new String[]{String.valueOf(speakerId), String.valueOf(Id)});
		return cursor;
	}
	/**
	 * Matches on speakerId alone, so the speaker's rows in every group are removed.
	 */
	public void deleteSpeaker(String speakerId) {
		int deletedRows = database.delete("iplSpeaker", "speakerId=?",
				new String[]{speakerId});
		Log.d("deleteSpeaker", "l:" + deletedRows);
	}
	/**
	 * Only the iplGrp row is deleted. Rating and speaker rows with this grpId are left in their
	 * tables.
	 */
	public void deleteGroup(String grpId) {
		int deletedRows = database.delete("iplGrp", "grpId=?",
				new String[]{grpId});
		Log.d("deleteGroup", "l:" + deletedRows);
	}
	public void deleteRatingParam(String paramId) {
		int deletedRows = database.delete("iplRatingParams", "paramID=?",
				new String[]{paramId});
		Log.d("deleteRattingParam", "l:" + deletedRows);
	}
	/**
	 * Reads columns by position, in the order of speakerColumns. On an empty result moveToFirst
	 * leaves the cursor after the last row, so the loop is skipped and an empty list is returned.
	 */
	public ArrayList<IplSpeaker> getSpeakers(String id){
		ArrayList<IplSpeaker> speakerList = new ArrayList<IplSpeaker>();
		Cursor cursor = database.rawQuery("SELECT * FROM iplSpeaker WHERE Id=?", new String[]{String.valueOf(id)});

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			IplSpeaker speaker = new IplSpeaker();
			speaker.setGroupId(cursor.getString(0));
			speaker.setSpeakerId(cursor.getString(1));
			speaker.setName(cursor.getString(2));
			speaker.setSpeakerData(cursor.getString(3));
			speakerList.add(speaker);
			cursor.moveToNext();
		}
		cursor.close();
		return speakerList;
	}

	/**
	 * The key is paramID. The update reuses the id read back from the lookup cursor, which equals
	 * paramId.
	 */
	public void saveParam(String paramId, int paramType, String paramName) {
		ContentValues values = new ContentValues();
		values.put("paramID", paramId);
		values.put("paramType", paramType);
		values.put("paramName", paramName);

		Cursor cursor = findParamId(paramId);
		if( cursor.moveToFirst() ) {
			Log.d("IplDbAdapter", "Param Updated");
			database.update("iplRatingParams", values, "paramID = ?", new String[]{String.valueOf(cursor.getString(0))});
		} else {
			Log.d("IplDbAdapter", "Param Inserted--->");
			database.insert("iplRatingParams", null, values);

		}
		cursor.close();
	}

	public Cursor findParamId(String paramId) {
		Cursor cursor = database.rawQuery("SELECT paramID FROM iplRatingParams WHERE paramID=?", new String[]{String.valueOf(paramId)});
		return cursor;
	}

	public ArrayList<RatingParams> getRatingParamsByType(int paramType){
		ArrayList<RatingParams> ratingParamsList = new ArrayList<RatingParams>();
		// paramType is an int joined into the SQL text, so the quoted value holds only digits.
		// Columns 0 to 2 follow the order of paramColumns.
		Cursor cursor = database.rawQuery("SELECT * FROM iplRatingParams WHERE paramType='"+paramType+"'", null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			RatingParams param = new RatingParams();
			param.setParamId(cursor.getString(0));
			param.setParamType(cursor.getInt(1));
			param.setParamName(cursor.getString(2));
			ratingParamsList.add(param);
			cursor.moveToNext();
		}
		cursor.close();
		return ratingParamsList;
	}


	/**
	 * Group rows never call setSpeakerId, and speaker rows set it from column 2.
	 * markRatingsSynced relies on this to tell the two tables apart.
	 */
	public ArrayList<RatingData> getUnsyncedRatings(){
		ArrayList<RatingData> dataList = new ArrayList<RatingData>();
		// Group rows are added first, using the order in groupRatingColumns, so the rating is at
		// index 3.
		Cursor cursor = database.rawQuery("SELECT * FROM grpRating WHERE is_synced='0'", null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			RatingData data = new RatingData();
			// Column 0 is the row Id, which markRatingsSynced later uses to mark the row.
			data.setId(cursor.getString(0));
			data.setGroupId(cursor.getString(1));
			data.setParamId(cursor.getString(2));
			data.setRating(cursor.getInt(3));
			dataList.add(data);
			cursor.moveToNext();
		}
		cursor.close();

		// Speaker rows have the extra speakerId column, which shifts paramId to index 3 and the
		// rating to index 4.
		Cursor cursor1 = database.rawQuery("SELECT * FROM speakerRating WHERE is_synced='0'", null);
		cursor1.moveToFirst();

		while (!cursor1.isAfterLast()) {
			RatingData data = new RatingData();
			data.setId(cursor1.getString(0));
			data.setGroupId(cursor1.getString(1));
			data.setSpeakerId(cursor1.getString(2));
			data.setParamId(cursor1.getString(3));
			data.setRating(cursor1.getInt(4));
			dataList.add(data);
			cursor1.moveToNext();
		}
		cursor1.close();
		return dataList;
	}

	/**
	 * Counts only unsynced group ratings. Speaker ratings with is_synced 0 are not included.
	 */
	public int countUnsyncedGroupRatings() {
		Cursor cursor = database.rawQuery("SELECT * FROM grpRating WHERE is_synced='0'", null);
		return cursor.getCount();
	}

	/**
	 * The unsynced set is read again when this runs, so a rating saved with is_synced 0 after the
	 * caller's own read is marked as well. Each row gets its own update, with no transaction
	 * around the loop.
	 */
	public void markRatingsSynced() {
		ArrayList<RatingData> unsyncedRatingList = getUnsyncedRatings();
		for(int i=0; i<unsyncedRatingList.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("is_synced", 1);
			// only speaker ratings carry a speaker id
			if(unsyncedRatingList.get(i).getSpeakerId() != null) {
				database.update("speakerRating", values, "Id = '" + unsyncedRatingList.get(i).getId() + "'", null);
			} else {
				database.update("grpRating", values, "Id = '" + unsyncedRatingList.get(i).getId() + "'", null);
			}
		}
	}
	
	/**
	 * Deletes every row from the five tables but keeps the tables.
	 */
	public void clearAll() {
		database.execSQL("DELETE FROM iplGrp");
		database.execSQL("DELETE FROM speakerRating");
		database.execSQL("DELETE FROM grpRating");
		database.execSQL("DELETE FROM iplSpeaker");
		database.execSQL("DELETE FROM iplRatingParams");
	}

}
