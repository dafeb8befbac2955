/*
 * Sends notes to the server's note add/update endpoint in the background and, when the server
 * accepts them, updates each sent note's sync state in the local events database. The constructor
 * opens the database adapter. doInBackground reads notes from it and builds a JSON body with
 * conference, user and a list of note/event pairs. onPostExecute closes the adapter, then reopens
 * it only to mark notes after a successful reply.
 */
package com.rallelin.iirsi.AsyncTask;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.model.NotesData;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNotesTask extends AsyncTask<Void, Void, String[]>{

	Context context;
	String eventId;
	EventsDbAdapter dbAdapter;
	/**
	 * Filled only when eventId is null; onPostExecute reads a null value here as the single-event
	 * case.
	 */
	ArrayList<NotesData> notes;
	
	
	public AddNotesTask(Context context, String eventId) {
		super();
		this.context = context;
		this.eventId = eventId;
		dbAdapter = new EventsDbAdapter(context);
		try {
			dbAdapter.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String[] doInBackground(Void... arg0) {
		String []result = null;
		JSONParser jparser = new JSONParser(context);
		String URL = "https://api.eventapp.example:1344/event/note/add-update";
		try {
			JSONObject obj = new JSONObject();
			try {
				JSONArray array = new JSONArray();
				// Without an event id, all pending notes from the local database are sent
				if(eventId == null){
					notes = dbAdapter.getDeletedSyncedNotes();
					// An empty batch returns null, so no request is sent and onPostExecute only
					// closes the adapter.
					if(notes.size() <= 0){
						return null;
					}
					for(int i=0; i<notes.size(); i++){
						JSONObject item = new JSONObject();
						item.put("note", notes.get(i).getNote());
						item.put("event", notes.get(i).getEventId());
						array.put(item);
					}
				} else {
					JSONObject item = new JSONObject();
					item.put("note", dbAdapter.getNoteText(eventId));
					item.put("event", eventId);
					array.put(item);
				}
				obj.put("conference", UserDataPreferences.getConferenceId(context));
				obj.put("user", UserDataPreferences.getUserId(context));
				obj.put("list", array);
				Log.d("AddNotesTask", obj.toString());
				Log.d("AddNotesTask", obj.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// onPostExecute reads index 0 as the HTTP status and index 1 as the JSON body.
			result = jparser.post(URL, obj.toString());
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		// The adapter opened in the constructor is closed here in every case and reopened below
		// only when there is something to mark.
		dbAdapter.close();
		if(result != null){
			try {
				int statusCode = Integer.parseInt(result[0]);
				boolean flag;
				if (statusCode == 200)
				{
					JSONObject resObj = new JSONObject(result[1]);
					flag = resObj.getBoolean("flag");
					if (flag) {
						dbAdapter.open();
						// Marks each event from the batch, or only the single eventId when no
						// batch was read.
						if(notes != null){
							for(int i=0; i<notes.size(); i++){
								dbAdapter.markNoteUnsynced(notes.get(i).getEventId());
							}
						} else {
							dbAdapter.markNoteUnsynced(eventId);
						}
						dbAdapter.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
