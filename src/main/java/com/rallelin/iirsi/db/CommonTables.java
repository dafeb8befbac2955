/*
 * Reads and writes the conference app's SQLite tables for meals, speakers, quiz categories and
 * answers, attachments and exhibitors, through the `database` handle inherited from
 * BaseDatabaseAdapter. Save and upsert methods first query for an existing row by key, then either
 * update it or insert a new one. The scoring and status methods walk category rows with
 * attended_quiz set to 1 and read their answer rows by position in answerColumns, so that array's
 * order is part of their logic. clearAllTables and clearTable empty tables without dropping them.
 */
package com.rallelin.iirsi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.rallelin.iirsi.model.ExhibitorsData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the shared values field; every query runs on the inherited
 * database.
 */
public class CommonTables extends BaseDatabaseAdapter {
	
	public CommonTables(Context context) {
		super(context);
	}

	/**
	 * Shared ContentValues reused by the insert and save methods. Each of them assigns a fresh
	 * instance before filling it, so columns from an earlier call never leak into the next one.
	 * The update-only methods use a local instead.
	 */
	ContentValues values;
	
	// Meals table
	public void insertMeal(long date, String item, String mealtype, String mealID, String conf, long start, long end) {
		values = new ContentValues();
		Log.d("Meal Added", "Success--------------->"+item);
		values.put("mealDate", date);
		values.put("mealItem", item);
		values.put("mealType", mealtype);	
		values.put("startDate", start);
		values.put("endDate", end);
		values.put("conference", conf);
		values.put("mealId", mealID);
		
		// Performs no lookup first, so calling it twice with the same mealId stores two rows
		// unless the table's constraints reject the second.
		database.insert("meals", null, values);
	}
	
	public Cursor queryMealDates() {
		// Grouping on mealDate returns one row per distinct date, ascending. For example, three
		// meals on day A and two on day B give two rows, A then B.
		return database.query("meals",
				new String[] { "mealDate" }, null, null,
				"mealDate", null, "mealDate ASC ");
	}
	
	public Cursor queryMealTypesByDate(long date) {
		// There is no grouping here, so a type that occurs twice on the date comes back twice.
		// Rows are ordered by startDate, not by type.
		return database.query("meals",
				new String[] { "mealType" }, "mealDate=?" , new String[]{String.valueOf(date)},
				null, null, "startDate ASC ");
	}
	
	public Cursor queryMealItems(String mealtype, long date) {
		// The long date is bound as its decimal string, which SQLite compares against the stored
		// integer column.
		return database.query("meals",
				new String[] { "mealItem" }, "mealType=? AND mealDate=?" , new String[]{String.valueOf(mealtype), String.valueOf(date)},
				null, null, null);
	}
	
	public Cursor findMealById(String mealId) {
		
		return database.rawQuery("SELECT mealId FROM meals WHERE mealId=?",
				new String[] { String.valueOf(mealId) });
	}

	/**
	 * Deletes only after findMealById finds at least one row. Otherwise it does nothing, and every
	 * row sharing that mealId is removed.
	 */
	public void deleteMeal(String mealId) {
		Cursor cursor;
		cursor = findMealById(mealId);

		if (cursor.moveToFirst()) 
			database.delete("meals",
					"mealId=?",
					new String[] { mealId });
	}
	
	// Speakers table
	static final String speakerColumns[] = {"speakerData"};		
	
	public void insertSpeaker(String conference, String speakerId, String data, int isNative) {
		
		Log.d("CommonTables", "isNative:" + isNative);
		
		values = new ContentValues();
		values.put("conference", conference);
		values.put("speaker_id", speakerId);
		values.put("speakerData", data);	
		values.put("speakerisNative", isNative);
		database.insert("speaker", null, values);
	}
	
	/**
	 * speakerId is the lookup key. The update branch leaves speaker_id as it is, while the insert
	 * branch adds it to values so the new row carries the key.
	 */
	public void saveSpeaker(String conference, String speakerId, String data, int isNative) {
			values = new ContentValues();
			values.put("conference", conference);
			values.put("speakerisNative", isNative);
			values.put("speakerData", data);
			
			// Only moveToFirst is used on this cursor, as an existence test; the speakerData
			// column itself is not read.
			Cursor c=database.query("speaker", speakerColumns , "speaker_id=?" , new String[]{speakerId},null, null,null);
			
			if(c.moveToFirst()) {
				Log.d("Speaker Update", "=====================>");
				database.update("speaker", values, "speaker_id = ?", new String[]{String.valueOf(speakerId)});
			}else {
				Log.d("Speaker Insert", "--------------------->");
				values.put("speaker_id",speakerId);
				database.insert("speaker", null, values);
			}
	c.close();
	}
	
	public Cursor querySpeakersByNative(int isNative) {
		
		Log.d("CommonTables", "isNative:" + isNative);
		
		// The flag is bound as text, so only rows whose speakerisNative equals that number, such
		// as 1 or 0, match.
		return database.query("speaker",
				speakerColumns, "speakerisNative=?", new String[] { String.valueOf(isNative) }, null, null, null);
	}
	
	public Cursor querySpeakers() {
		return database.query("speaker",
				speakerColumns, null, null, null, null, null);
	}
	
	public Cursor findSpeakerById(String speakerId) {
		
		return database.rawQuery("SELECT speaker_id FROM speaker WHERE speaker_id=?", new String[] { String.valueOf(speakerId) });
	}

	/**
	 * Reads column index 2 of SELECT *, so the result depends on the speaker table's physical
	 * column order. It returns an empty string when there is no row or when any exception is
	 * caught.
	 */
	public String getSpeakerData(String speakerId) {
		String result = "";
		Cursor cursor;
		Log.d("CommonTables", speakerId);
		try {
			cursor = database.rawQuery("SELECT * FROM speaker WHERE speaker_id=?", new String[] { String.valueOf(speakerId) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getString(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public Cursor querySpeakersByNativeFlag(int flag) {
		
		// Runs the same query as querySpeakersByNative, without the log line.
		return database.query("speaker",
				speakerColumns, "speakerisNative=?", new String[] { String.valueOf(flag) },
				null, null, null);
	}

	public void deleteSpeaker(String id) {
		Cursor cursor;
		cursor = findSpeakerById(id);

		if (cursor.moveToFirst()) 
			database.delete("speaker",
					"speaker_id=?",
					new String[] { id });
	}
	
	//Category table
	static final String categoryColumns[] = { 
		"category_data", "tatal_quetion",
		"attended_quiz", "answer_submit"
		,"category_id","total_time"};			
	
	static final String categoryIdColumn[] = {"category_id"};
	
	/**
	 * On update, only conference, category_id, category_data and tatal_quetion are written.
	 * right_answer, attended_quiz, answer_submit and total_time are set only when the row is first
	 * inserted, so re-saving a category keeps the user's quiz progress.
	 */
	public void saveCategory(String conference, String categoryId, String data, int total_question
			, int attended_quiz, int answer_submit,int right_answer, int total_time){
			values = new ContentValues();
			values.put("conference", conference);
			values.put("category_id",categoryId);
			values.put("category_data", data);	
			values.put("tatal_quetion", total_question);
			
			Cursor c=database.query("category", categoryIdColumn , "category_id=?"
					, new String[]{categoryId},null, null,null);
			if(c.moveToFirst()) {
				Log.d("Db Adapter", "Updated");
				database.update("category", values, "category_id = ?", new String[]{String.valueOf(categoryId)});
			}else {
				Log.d("Db Adapter", "Added");
				values.put("right_answer",right_answer);
				values.put("attended_quiz", attended_quiz);
				values.put("answer_submit", answer_submit);
				values.put("total_time", total_time);
				database.insert("category", null, values);
			}
	c.close();
	}
	
	/**
	 * Index 3 of answerColumns is "answer". The method returns true on the first answer row, in
	 * any attended category, whose answer reads as a nonzero int, and false when none does.
	 */
	public boolean hasSubmittedAnswers() {
		Cursor c1 = database.query("category", new String[] {"category_id"} , "attended_quiz=?"
				, new String[]{"1"},null, null,null);
		if(c1.getCount() > 0) {
			c1.moveToFirst();
			while(!c1.isAfterLast()) {
				Cursor c2 = database.query("answer" ,answerColumns ,"category_id=?"
					, new String[]{c1.getString(0)},null, null,null);
				if(c2.getCount() > 0) {
					c2.moveToFirst();
					while(!c2.isAfterLast()) {
						if(c2.getInt(3) != 0) {
							return true;
						}
						c2.moveToNext();
					}
				}	
				c2.close();
				c1.moveToNext();
			}
		}	
		c1.close();
		return false;
	}
	
	/**
	 * Score rules for an answer row whose column 3 is nonzero: answer_data (index 4) is parsed as
	 * JSON, and the key named by user_answer (index 5) is looked up. If that value is not "Pass",
	 * ignoring case, is_right (index 6) equal to 1 adds 10 and anything else subtracts 5. For
	 * example, two right, one wrong and one Pass give 10 + 10 − 5 = 15, so the result is "Your
	 * Score : 15".
	 */
	@SuppressWarnings("unused")

	
	public String buildScoreSummary(){
		int score = 0;
		
		Cursor c1 = database.query("category", new String[] {"category_id"} , "attended_quiz=?"
				, new String[]{"1"},null, null,null);
		if(c1.getCount() > 0) {
			c1.moveToFirst();
			while(!c1.isAfterLast()) {
				Cursor c2 = database.query("answer" ,answerColumns ,"category_id=?"
					, new String[]{c1.getString(0)},null, null,null);
				if(c2.getCount() > 0) {
					c2.moveToFirst();
					while(!c2.isAfterLast()) {
						if(c2.getInt(3) != 0) {
							try {
								// A JSONException, for instance from a missing key, is printed and
								// that row simply adds nothing to the score.
								JSONObject json = new JSONObject(c2.getString(4));
								if (!(json.getString(c2.getString(5)).equalsIgnoreCase("Pass"))) {
									if (c2.getInt(6) == 1) {
										score = score + 10;
									} else {
										score = score - 5;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						c2.moveToNext();
					}
				}
					c2.close();
					c1.moveToNext();
				}
			}	
			c1.close();
		
		
		return "Your Score : " + score;
		
	}
	
	public Cursor queryCategories() {
		return database.query("category",
				categoryColumns, null, null, null, null, null);
	}
	
	/**
	 * Counts by materialising every matching row and taking getCount, unlike countCategoryAnswers,
	 * which asks SQLite for COUNT(*).
	 */
	public int countAnswerRows(String categoryId) {
		
		Cursor c2 = database.rawQuery("SELECT * FROM answer WHERE category_id=?", new String[] { String.valueOf(categoryId) });
		return c2.getCount(); 

	}
	
	public Cursor queryCategory(String categoryId) {
		return database.query("category",
				categoryColumns, "category_id=?", new String[] {categoryId}, null, null, null);
	}
	
	// 0: right answer, 1: wrong answer, 2: unanswered or passed, 3: nothing submitted
	@SuppressWarnings("unused")
	public int getAnswerStatus(String categoryId) {
		
		// Only the first answer row with a nonzero column 3 decides the result. A user_answer of
		// "0", or a JSON value of Pass, gives 2. Otherwise is_right decides between 0 and 1. A
		// JSON error on that row moves on to the next row, and 3 is returned only when no row
		// decides.
		Cursor c2 = database.query("answer" ,answerColumns ,"category_id=?"
				, new String[]{categoryId},null, null,null);
		if(c2.getCount() > 0) {
			c2.moveToFirst();
			while(!c2.isAfterLast()) {
				if(c2.getInt(3) != 0) {
					try {
						JSONObject json = new JSONObject(c2.getString(4));
						if(c2.getString(5).equals("0")||json.getString(c2.getString(5)).equalsIgnoreCase("Pass")){
							return 2;
						}
					else return c2.getInt(6) == 1 ? 0 : 1;
					
				} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				c2.moveToNext();
			}
		}
		
		c2.close();
			
		return 3;
	
	}
	
	/**
	 * Returns just the question id and text, in that order, for the category.
	 */
	public Cursor queryAnswerQuestions(String categoryId) {
		return database.query("answer",
				new String[] { "quetion_id",
						"quetion" }, "category_id=?",
				new String[] { categoryId }, null, null, null);
	}
	
	/**
	 * Overwrites the three progress columns together. total_time and the category content are left
	 * untouched.
	 */
	public void updateCategoryStats(String categoryId, int right, int attempted, int submitted){
		ContentValues values = new ContentValues();
		values.put("right_answer", right);
		values.put("attended_quiz", attempted);
		values.put("answer_submit", submitted);

		database.update("category", values, "category_id = ?", new String[]{String.valueOf(categoryId)});	
	}
	
	/**
	 * Changes only attended_quiz, which is the flag hasSubmittedAnswers and buildScoreSummary
	 * filter on.
	 */
	public void updateCategoryAttended(String categoryId, int attended) {

		ContentValues values = new ContentValues();
		values.put("attended_quiz", attended);
		
		database.update("category", values, "category_id = ?", new String[]{String.valueOf(categoryId)});
	}

	
	public Cursor findCategoryById(String categoryId) {
		
		return database.rawQuery("SELECT category_id FROM category WHERE category_id=?", new String[] { String.valueOf(categoryId) });
	}

	public void deleteCategory(String id) {
		Cursor cursor;
		cursor = findCategoryById(id);

		// The lookup guards the delete, so an unknown id issues no DELETE.
		if (cursor.moveToFirst()) 
			database.delete("category","category_id=?",
					new String[] { id });
	}
	
	//Answer table
	static final String answerColumns[] = { 
		"category_id", "quetion_id",
		"quetion", "answer",
		"answer_data", "user_answer", 
		"is_right" 
	};			
	
	public Cursor findAnswerByQuestion(String questionId) {
		
		// Matches on quetion_id alone, regardless of category.
		return database.rawQuery("SELECT quetion_id FROM answer WHERE quetion_id=?", new String[] { String.valueOf(questionId) });
	}

	/**
	 * Because the match is on quetion_id only, the same question id is removed from every category
	 * that holds it.
	 */
	public void deleteAnswer(String id) {
		Cursor cursor;
		cursor = findAnswerByQuestion(id);

		if (cursor.moveToFirst()) 
			database.delete("answer",
					"quetion_id=?",
					new String[] { id });
	}
	
	/**
	 * The key is the pair category_id and quetion_id. When the pair exists, the content and
	 * user_answer are rewritten but is_right is kept. A new row gets both user_answer and
	 * is_right.
	 */
	public void insertAnswer(String categoryId, String questionId, String question, String answer, String answerData
			, String user_answer, String is_right){
		values = new ContentValues();
		values.put("category_id", categoryId);
		values.put("quetion_id",questionId);
		values.put("quetion", question);	
		values.put("answer", answer);
		values.put("answer_data", answerData);
		
		Cursor c=database.query("answer", categoryIdColumn , "category_id=? AND quetion_id=?",
				new String[]{ categoryId, questionId},null, null,null);
		if(c.moveToFirst()) {
			values.put("user_answer", user_answer);
			database.update("answer", values, "category_id=? AND quetion_id=?",
					new String[]{ categoryId, questionId});
		}else {
			
			values.put("user_answer", user_answer);
			values.put("is_right", is_right);
			database.insert("answer", null, values);
		}
	c.close();
	}
	
	
	/**
	 * Differs from insertAnswer on the update path, where user_answer and is_right are both left
	 * as stored. Refreshing question content therefore does not erase the user's answer or its
	 * result.
	 */
	public void upsertAnswer(String categoryId, String questionId, String question, String answer, String answerData
			, String user_answer, String is_right) {
		values = new ContentValues();
		values.put("category_id", categoryId);
		values.put("quetion_id",questionId);
		values.put("quetion", question);	
		values.put("answer", answer);
		values.put("answer_data", answerData);
		
		Cursor c=database.query("answer", categoryIdColumn , "category_id=? AND quetion_id=?",
				new String[]{ categoryId, questionId},null, null,null);
		if(c.moveToFirst()) {
			Log.d("CommonTables", "answer updated");
			database.update("answer", values, "category_id=? AND quetion_id=?",
					new String[]{ categoryId, questionId});
		}else {
			
			values.put("user_answer", user_answer);
			values.put("is_right", is_right);
			Log.d("CommonTables", "answer added" + values.toString());
			database.insert("answer", null, values);
		}
		
	}
	
	public Cursor queryAnswers(String categoryId) {
		return database.query("answer",
				answerColumns, "category_id=?",
				new String[] { categoryId }, null,
				null, null);
	}
	
	public Cursor queryCategoryDetails(String categoryId) {
	
		return database.query("category", categoryColumns,"category_id=?",
				new String[] { categoryId }, null, null, null);
	}
	
	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst followed by getInt(0) returns 0 for a
	 * category with no answers.
	 */
	public int countCategoryAnswers(String categoryId) {
		Cursor c= null;
		
		c = database.rawQuery("SELECT COUNT (*) FROM answer WHERE category_id=?", new  String[]{String.valueOf(categoryId)} );
		c.moveToFirst();
		
		return c.getInt(0);
	}
	
	/**
	 * Filters on quetion_id only, so every category holding that question id receives the same
	 * answer and result.
	 */
	public void updateAnswerResult(String questionId, String answer, String isRight) {
		ContentValues values = new ContentValues();
		values.put("user_answer", answer);
		values.put("is_right", isRight);
		
		database.update("answer", values, "quetion_id = ?", new String[]{String.valueOf(questionId)});	
	}
	
	//Attachment table
	static final String attachmentColumns[] = {
			"attachment_id",
			"attachment_name", 
			"attachment_desc", 
			"attachment_path", 
			"attachment_file",
			"attachment_type", 
			"attachment_progress",
			"is_downloaded"  };			
	
	public void insertAttachment(String id, String name, String desc, String path, String file, String type, int progress, int isDownloaded) {
		
		values = new ContentValues();
		values.put("attachment_id", id);
		values.put("attachment_name", name);	
		values.put("attachment_desc", desc);	
		values.put("attachment_path", path);
		values.put("attachment_file", file);	
		values.put("attachment_type", type);	
		values.put("attachment_progress", progress);	
		values.put("is_downloaded", isDownloaded);
		
		// Unlike the save methods, this method does not look for an existing attachment_id before
		// inserting.
		database.insert("attachment", null, values);
	}
	
	public Cursor queryAttachments() {
		return database.query("attachment",
				attachmentColumns, null, null, null, null, null);
	}
	
	public void updateAttachmentDownloaded(String id, int isDownloaded) {
		
		ContentValues values = new ContentValues();
		values.put("is_downloaded", isDownloaded);

		// Touches only is_downloaded; attachment_progress keeps whatever value it was inserted
		// with.
		database.update("attachment", values, "attachment_id = ?", new String[]{String.valueOf(id)});
	}
	
	
	//Exhibitor table
	static final String exhibitorColumns[] = {
			"id",
			"exhibitorName", 
			"exhibitorDesc",
			"exhibitorImages",
			"exhibitorContact",
			"exhibitorUrl",
			"exhibitorGrp",
			"exhibitorSeq"
			};

	/**
	 * Columns are read by index in exhibitorColumns. Index 4 (exhibitorContact) feeds both
	 * setContactNumber and setContact, while exhibitorGrp and exhibitorSeq are fetched but not
	 * copied. There is no ORDER BY, so the list follows SQLite's row order, and an empty table
	 * gives an empty list.
	 */
	public ArrayList<ExhibitorsData> queryExhibitors() {
		
		ExhibitorsData exhData;
		ArrayList<ExhibitorsData> exhList = new ArrayList<ExhibitorsData>();
		
		Cursor cur = database.query("exhibitors",
				exhibitorColumns, null, null, null, null, null);
		
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				
				exhData = new ExhibitorsData();
				exhData.setContactNumber(cur.getString(4));
				exhData.setName(cur.getString(1));
				exhData.setDescription(cur.getString(2));
				exhData.setImages(cur.getString(3));
				exhData.setContact(cur.getString(4));
				exhData.setUrl(cur.getString(5));
				exhList.add(exhData);
				cur.moveToNext();
			}

		}
		return exhList;
	}
	
	public void insertExhibitor(String name, String desc, String image, String contact, String url, String grp, int seq) {
		
		values = new ContentValues();
		values.put("exhibitorName", name);	
		values.put("exhibitorDesc", desc);	
		values.put("exhibitorImages", image);
		values.put("exhibitorContact", contact);	
		values.put("exhibitorUrl", url);	
		values.put("exhibitorGrp", grp);	
		values.put("exhibitorSeq", seq);
		
		database.insert("exhibitors", null, values);
	}
	
	static final String mealColumns[] = {"mealDate", "mealItem"};		
	static final String communityColumns[] = {"communityData"};		
	
	
	 
	 @Override
	 public void clearTable(String tableName){
		 // tableName is concatenated into the statement rather than bound, so it must be an exact
		 // table name.
		 database.execSQL("DELETE FROM "+ tableName);
	 }
	 
	 /**
	  * Each DELETE runs as its own statement with no transaction in this method, so a failure
	  * partway leaves the earlier tables already empty. It also clears the community and
	  * Conference tables, which no other method here writes.
	  */
	 public void clearAllTables(){
		 database.execSQL("DELETE FROM exhibitors");
		 database.execSQL("DELETE FROM category");
		 database.execSQL("DELETE FROM answer");
		 
		 database.execSQL("DELETE FROM meals");
		 database.execSQL("DELETE FROM speaker");
		 database.execSQL("DELETE FROM community");
		 
		 database.execSQL("DELETE FROM Conference");
		 database.execSQL("DELETE FROM attachment");
	 }
}
