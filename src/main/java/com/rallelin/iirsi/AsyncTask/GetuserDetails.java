/*
 * Reloads the current user's profile from the server behind a cancelable progress dialog and
 * updates the stored user data and the auth and member state. doInBackground fetches the profile
 * by the stored user id and keeps the raw result and status in fields. onPostExecute parses the
 * body and, on a true flag, saves the data and derives membership. It then asks an
 * UpdateProfileActivity caller to refresh its member status.
 */
package com.rallelin.iirsi.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.loginandupdate.UpdateProfileActivity;

import org.json.JSONObject;

public class GetuserDetails extends AsyncTask<Void, Void, Void> {

	Context context;
	/**
	 * Stays 0 when the request throws, so onPostExecute skips parsing.
	 */
	int statusCode = 0;
	String result[];

	private ProgressDialog progressDialog;
	private boolean forceRefresh;

	public GetuserDetails(Context context, boolean forceRefresh) {
		super();
		this.context = context;
		this.forceRefresh = forceRefresh;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		JSONParser jparser = new JSONParser(context);
		try {
			String URL = "https://api.eventapp.example:1344/user/view/" + UserDataPreferences.getUserId(context);
			result = jparser.get2(URL);
			statusCode = Integer.parseInt(result[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(progressDialog.isShowing())
			progressDialog.dismiss();

		try {
			boolean flag;
			if (statusCode == 200) {
				JSONObject obj = new JSONObject(this.result[1]);
				flag = obj.getBoolean("flag");
				if (flag) {
					JSONObject data = obj.getJSONObject("data");
					UserDataPreferences.saveUserData(context, data);
					boolean isAuth, isMember;
					if (data.has("is_authenticated")) {
						isAuth = data.getBoolean("is_authenticated");
					} else
						isAuth = false;
					UserDataPreferences.setAuth(context, isAuth);
					// Same rule as after the OTP check: an authenticated user is a member;
					// otherwise is_member decides, defaulting to false.
					if (isAuth) {
						UserDataPreferences.setMember(context, true);
					} else {
						if (data.has("is_member"))
							isMember = data.getBoolean("is_member");
						else
							isMember = false;
						UserDataPreferences.setMember(context, isMember);
					}
					// Only the profile update screen is told to refresh; other callers just get
					// the updated stored values.
					if( context instanceof UpdateProfileActivity )
						((UpdateProfileActivity)context).refreshMemberStatus();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
