/*
 * Checks a one-time code with the server for a user and, on success, stores the returned user and
 * membership state before opening the main screen. onPreExecute shows a non-cancelable progress
 * dialog. doInBackground posts the user id, conference id and code, then keeps the status, flag,
 * message and parsed response in fields that onPostExecute reads on the UI thread. A failed or
 * non-200 request shows a generic alert. A false flag shows the server's message and, on the OTP
 * screen, enables resending.
 */
package com.rallelin.iirsi.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.loginandupdate.OtpActivity;
import com.rallelin.iirsi.loginandupdate.RegisterActivity;
import com.rallelin.iirsi.loginandupdate.UpdateProfileActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CheckOtp extends AsyncTask<Void, Void, Void> {

	String code, userId;
	String message;
	/**
	 * Set when anything in the request or parsing throws, so the connection alert is shown even if
	 * a 200 status was already read.
	 */
	boolean failed;
	private boolean flag = false;
	int statusCode;
	ProgressDialog progressDialog;
	Context context;
	JSONObject response;

	public CheckOtp(Context context, String code, String userId) {
		super();
		this.userId = userId;
		this.code = code;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(context,
				ProgressDialog.THEME_HOLO_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		JSONParser jparser = new JSONParser(context);
		String URL = "https://api.eventapp.example:1344/user/check-otp";

		try {
			JSONStringer str = new JSONStringer().object().key("user_id")
					.value(userId).key("conference_id")
					.value(UserDataPreferences.getConferenceId(context)).
					key("code").value(code).endObject();

			String[] result = jparser.post(URL, str.toString());
			statusCode = Integer.parseInt(result[0]);

			if (statusCode == 200) {
				response = new JSONObject(result[1]);
				if (response.has("flag"))
					flag = response.getBoolean("flag");

				// message is only assigned on a 200 reply, and falls back to a fixed text when the
				// key is missing.
				if (response.has("message"))
					message = response.getString("message");
				else
					message = "Unable to connect to server";
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		try {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!failed && statusCode == 200) {
			try {

				if (flag) {

					JSONObject data = response.getJSONObject("data");

					// Both stay false when their keys are absent from data.
					boolean isAuth = false, isMember = false;
					if (data.has("is_authenticated"))
						isAuth = data.getBoolean("is_authenticated");

					UserDataPreferences.setAuth(context, isAuth);
					// Set on every successful verification, whatever the returned values are.
					UserDataPreferences.setRequestedMember(context, true);
					// An authenticated user is always stored as a member; otherwise is_member
					// decides. For example, is_authenticated false with is_member true stores
					// member true.
					if (isAuth) {
						UserDataPreferences.setMember(context, true);
					} else {
						if (data.has("is_member"))
							isMember = data.getBoolean("is_member");

						UserDataPreferences.setMember(context, isMember);
					}

					UserDataPreferences.saveUserData(context, data);

					Intent intent = new Intent(context, MainActivityOld.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					// finishAffinity on the OTP and registration screens also finishes the
					// activities below them in the same task affinity, while the profile update
					// screen only finishes itself.
					if (context instanceof OtpActivity) {
						((OtpActivity) context).finishAffinity();
					} else if (context instanceof RegisterActivity) {
						((RegisterActivity) context).finishAffinity();
					} else if (context instanceof UpdateProfileActivity) {
						((UpdateProfileActivity) context).finish();
					}
				}

				// Show error message received from server when user can't login
				else if (!flag) {
					AppConstant.showAlert(context, "Error", message);
					if (context instanceof OtpActivity)
						((OtpActivity) context).enableResendOtp();
				}

			} catch (NullPointerException e) {
				AppConstant.showAlert(context, "Error",
						"Unable to connect server.\nPlease try again.");

			} catch (JSONException e) {
				// A missing data object lands here and is only logged, so the user sees no alert
				// and stays on the current screen.
				e.printStackTrace();
			}

		} else {
			AppConstant.showAlert(context, "Error", "Unable to connect server.");
		}
	}
}
