/*
 * Fetches the active app version for the current conference with a short timeout and stores the
 * version number and hard-update flag in preferences. doInBackground only parses the body into the
 * response field. onPostExecute reads the flag and data from that field. Any failure there,
 * including a null response after a failed request, is caught and leaves the stored version info
 * unchanged.
 */
package com.rallelin.iirsi.AsyncTask;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersion extends AsyncTask<Void, Void, Void>{
	
	Context context;
	JSONObject response;

	public CheckVersion(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONParser jparser = new JSONParser(context);
		String[] result;
		
		try {
			result = jparser.getWithShortTimeout("https://api.eventapp.example:1344/active-version/" + 1 + "/" + UserDataPreferences.getConferenceId(context));
			response = new JSONObject(result[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			if(response.getBoolean("flag")){
				JSONObject data = response.getJSONObject("data");
				// Defaults apply when keys are missing: version 0 and no hard update. The name
				// must be an integer string, e.g. "12" stores 12; otherwise parseInt throws and
				// nothing is saved.
				String versionCode = "0";
				boolean hardUpdate = false;
				if(data.has("name"))
					versionCode = data.getString("name");
				if(data.has("is_hard_update"))
					hardUpdate = data.getBoolean("is_hard_update");

				UserDataPreferences.saveVersionInfo(context, hardUpdate, Integer.parseInt(versionCode));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
