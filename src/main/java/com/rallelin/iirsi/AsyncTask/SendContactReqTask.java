/*
 * Sends a contact-share request with a status and a target user and reports the reply through an
 * OnApiCalled callback. The progress dialog is shown in the constructor, so it appears as soon as
 * the task is created, before execute; onPostExecute dismisses it.
 */
package com.rallelin.iirsi.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendContactReqTask extends AsyncTask<Void, Void, String[]>{

	Context context;
	String reqSentTo;
	ProgressDialog progressDialog;
	int status;
	OnApiCalled callback;
	/**
	 * Passed back through onApiResultWithCode only when the flag is true, so one callback can tell
	 * several requests apart.
	 */
	int callbackCode;
	
	
	
	public SendContactReqTask(Context context, int status, String reqSentTo, OnApiCalled callback, int callbackCode) {
		super();
		this.context = context;
		this.status = status;
		this.callbackCode = callbackCode;
		this.reqSentTo = reqSentTo;
		this.callback = callback;
		// Creating and showing the dialog here requires the task to be constructed on the UI
		// thread.
		progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
		progressDialog.setMessage("Please wait...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String[] doInBackground(Void... arg0) {
		String []result = null;
		JSONParser jparser = new JSONParser(context);
		String URL = "https://api.eventapp.example:1344/contact-share/upsert";
		try {
			JSONObject obj = new JSONObject();
			try {
				obj.put("conference_id", UserDataPreferences.getConferenceId(context));
				obj.put("user", UserDataPreferences.getUserId(context));
				obj.put("status", status);
				obj.put("req_sent_to", reqSentTo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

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
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		try {
			if (result != null) {

				int statusCode = Integer.parseInt(result[0]);

				if (statusCode == 200) {
					JSONObject resObj = new JSONObject(result[1]);
					boolean flag = resObj.getBoolean("flag");

					// A 200 reply with a true flag calls onApiResultWithCode. A false flag or any
					// other status calls onApiResult with the body. A null result calls
					// onApiResult(null). A body that fails to parse triggers no callback.
					if(flag)
						callback.onApiResultWithCode(result[1], callbackCode);
					else
						callback.onApiResult(result[1]);
				}else
					callback.onApiResult(result[1]);

			}else
				callback.onApiResult(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
