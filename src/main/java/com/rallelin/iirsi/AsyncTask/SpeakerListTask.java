/*
 * Downloads the speaker list for the current conference, replaces the local speaker table with it
 * and asks the speaker tab fragment to build its tabs. A progress dialog covers the run from
 * onPreExecute to onPostExecute. The database helper is opened in doInBackground and closed at the
 * end of onPostExecute. The responseCode and success fields carry the network outcome between the
 * two threads.
 */
package com.rallelin.iirsi.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rallelin.iirsi.Speakers.SpeakerTabFrag;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SpeakerListTask extends AsyncTask<Void, Void, Void> {
	
	private int responseCode;
	private CommonTables db;
	private boolean success;
	private SpeakerTabFrag tabFragment;
    ProgressDialog progressDialog;
	
	Context context;
	
	public SpeakerListTask(Context context, SpeakerTabFrag tabFragment) {
		this.context = context;
		this.tabFragment = tabFragment;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Please wait...");
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		try {		
			  db = new CommonTables(context);
			  try {
				  db.open();
		      } catch (SQLException e) {
			         e.printStackTrace();
		      }
			
			  // The request body holds only the conference id, e.g. {"conference_id":…}.
			  JSONStringer stringer = new JSONStringer()
					  .object()
					  .key("conference_id")
					  .value(UserDataPreferences.getConferenceId(context))
					  .endObject();
			  
			  JSONParser jsonParser = new JSONParser(context);
			  String[] response = jsonParser.post("https://api.conference.example:1344/admin/speaker/list", stringer.toString());
			  // A non-numeric status throws and is logged by the outer catch; responseCode then
			  // keeps its default of 0.
			  responseCode = Integer.valueOf(response[0]);
	          if(responseCode == 200) {
	        	  JSONObject jsonObject = new JSONObject(response[1]);
	        	  if(jsonObject.has("flag")) {
	        		  success = jsonObject.getBoolean("flag");  
	        	  } else {
	        		  success = false;
	        	  }
	        	  // The table is cleared only after a true flag, so a failed or refused request
	        	  // leaves the previously stored speakers in place.
	        	  if(success) {
	        		  JSONArray dataArray = jsonObject.getJSONArray("data");
	        		  // Clearing before inserting means the table holds just this response; if an
	        		  // item throws mid-loop, rows inserted so far stay and the rest are skipped.
	        		  db.clearTable("speaker");
	        		  for(int i=0; i<dataArray.length(); i++) {
	        			  JSONObject speakerObject = dataArray.getJSONObject(i);
	        			  // The last argument maps is_native true to 0, and false or a missing key
	        			  // to 1; e.g. {"is_native":true} stores 0, {} stores 1.
	        			  db.insertSpeaker(speakerObject.getString("conference"), speakerObject.getString("id"),
	        					           speakerObject.toString(), 
	        					           (speakerObject.has("is_native") ? (speakerObject.getBoolean("is_native")==true ? 0 : 1) : 1));
	        		  }
	        	  }
	          }
		 } catch(Exception ex) {
			 ex.printStackTrace();
		 }
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        try {
			if(tabFragment!=null) {
					// A 200 reply with a false flag shows nothing, while any other status,
					// including the 0 left by an early exception, shows the server error.
					if(responseCode==200 && success) {
						//Setup speakers tab
						tabFragment.setupTabs();
					} else if(responseCode!=200) {
						AppConstant.showServerError(context);
					}
			}
        }catch (Exception e){e.printStackTrace();}
		db.close();
	 }

}
