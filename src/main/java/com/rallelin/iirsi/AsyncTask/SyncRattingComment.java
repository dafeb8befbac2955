/*
 * Uploads unsynced event ratings and comments for the current user and conference, then clears
 * local comments once the server accepts them. The adapter is opened in the constructor and closed
 * in onPostExecute, so it stays open for the whole task. doInBackground gathers the event ids,
 * builds the payload and posts it. The shared eventIds list and the success and responseCode
 * fields let onPostExecute act on exactly the ids that were sent.
 */
package com.rallelin.iirsi.AsyncTask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.EventsDbAdapter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRattingComment extends AsyncTask<Void, Void, Void> {
	
	Context context;
	ArrayList<String> eventIds;
	EventsDbAdapter dbAdapter;
	/**
	 * Filled only when at least one unsynced event exists.
	 */
	JSONObject payload = new JSONObject();
	boolean success = false;
	int responseCode = 0;

	public SyncRattingComment(Context context) {
		this.context = context;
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
	protected Void doInBackground(Void... params) {
		
		eventIds = new ArrayList<String>();
		Cursor cursor = dbAdapter.getUnsyncedRatedEventIds();

		// Column 0 of each row is taken as an event id; an empty cursor leaves the list empty and
		// the rest of the method sends nothing.
		if(cursor.getCount() > 0){
		    cursor.moveToFirst();
		    while(cursor.isAfterLast() == false){
		    	eventIds.add(cursor.getString(0));
		    	cursor.moveToNext() ;
		    }
		  }
		cursor.close();
		//create payload
		JSONArray ratingsArray = new JSONArray();
		JSONArray commentsArray = new JSONArray();
		if(eventIds.size() > 0){
			try {
				payload.put("user", UserDataPreferences.getUserId(context));
				payload.put("conference", UserDataPreferences.getConferenceId(context));
				for(int i=0; i< eventIds.size(); i++){
					JSONObject object = new JSONObject();
					object.put("event", eventIds.get(i));
					// One rating entry per event, e.g. {"event":"12","rating":…}.
					object.put("rating", dbAdapter.getEventRating(eventIds.get(i)));
					ratingsArray.put(object);

                    // The stored comment text is parsed as a JSON array and each element is
                    // appended to one shared array, so comments from all events are merged. A
                    // value that fails to parse is logged and skipped for that event only; its
                    // rating is still sent.
                    String commentList = dbAdapter.getEventComment(eventIds.get(i));
                    Log.d("Sync Comment","-------->"+commentList);
                    if(commentList !=null && !commentList.equals("")){
                            try {
                                JSONArray array = new JSONArray(commentList);
                                for(int j=0; j< array.length();j++){
                                    commentsArray.put(array.getJSONObject(j));
                                }
                            }catch (Exception e){ e.printStackTrace(); }
                    }
				}
                payload.put("comments", commentsArray);
				payload.put("ratings", ratingsArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// With no ids, no request is made and responseCode stays 0, so onPostExecute clears
		// nothing.
		if(eventIds.size() > 0){
		  //Make network request
		  JSONParser jsonParser = new JSONParser(context);
		  try {
			  String[] response = jsonParser.post("https://api.conference.example:1344/event/rating/sync" , payload.toString());
			  responseCode = Integer.parseInt(response[0]);
	          if(responseCode == 200) {
	        	  JSONObject jsonObject = new JSONObject(response[1]);
	        	  if(jsonObject.has("flag")) {
	        		  // Only a 200 reply carrying a true "flag" marks the sync as accepted.
	        		  success = jsonObject.getBoolean("flag");  
	        	  } else {
	        		  success = false;
	        	  }
	        }
		 } catch (NullPointerException e) {
			 e.printStackTrace();
		 } catch (IOException e) {
			e.printStackTrace();
		 } catch (JSONException e) {
			e.printStackTrace();
		 }
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Comments are cleared only for the ids in the accepted payload; a refused or failed sync
		// keeps them for the next run.
		if(responseCode==200) {
			if(success) {
				if(eventIds.size() > 0){
					for(int i=0; i< eventIds.size(); i++){
                        try {
                            // A JSONException for one event is logged and the loop goes on with
                            // the remaining ids.
                            dbAdapter.clearComment(eventIds.get(i));
                        }catch (JSONException e){e.printStackTrace();}
					}
				}
			}
		}
		// Runs whether or not the sync succeeded, releasing the adapter opened in the constructor.
		dbAdapter.close();
	 }

}
