/*
 * Uploads locally stored ratings that are not yet synced and marks them synced when the server
 * returns a true flag. onPreExecute opens the ratings adapter and creates a progress dialog, which
 * is shown only when requested. doInBackground builds one JSON object per rating with group,
 * optional speaker, parameter and rate. onPostExecute dismisses the dialog, updates the database,
 * tells the calling screen the outcome and closes the adapter last.
 */
package com.rallelin.iirsi.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.rallelin.iirsi.Ipl.GroupsActivity;
import com.rallelin.iirsi.Ipl.RateGrpActivity;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.IplDbAdapter;
import com.rallelin.iirsi.model.RatingData;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveIplRattings extends AsyncTask<Void, Void, String[]> {

	IplDbAdapter dbAdapter;
	ProgressDialog progressDialog;
	Context context;
	/**
	 * Defaults to false, so the one-argument constructor runs without a visible dialog.
	 */
	boolean showProgress = false;

	public SaveIplRattings(Context context) {
		super();
		this.context = context;
	}

	public SaveIplRattings(Context context, boolean showProgress) {
		super();
		this.context = context;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Opened on the UI thread before doInBackground reads from it, and closed at the end of
		// onPostExecute whatever the outcome.
		dbAdapter = new IplDbAdapter(context);
		try {
			dbAdapter.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Please Wait...");
		if (showProgress) {
			progressDialog.show();
		}
	}

	@Override
	protected String[] doInBackground(Void... params) {
		String result[] = null;
		JSONParser jparser = new JSONParser(context);
		String URL = "https://api.eventapp.example:1344/admin/ipl-result/create";
		try {
			ArrayList<RatingData> unsyncedRatings = dbAdapter.getUnsyncedRatings();
			JSONObject obj = new JSONObject();
			JSONArray ratingArray = new JSONArray();
			// With nothing to send, null is returned and onPostExecute neither notifies the screen
			// nor touches the database.
			if (unsyncedRatings.size() == 0) {
				return null;
			}
			for (int i = 0; i < unsyncedRatings.size(); i++) {
				JSONObject ratingObj = new JSONObject();
				ratingObj.put("group", unsyncedRatings.get(i).getGroupId());
				// The speaker key is left out for ratings without a speaker rather than sent as
				// null.
				if (unsyncedRatings.get(i).getSpeakerId() != null) {
					ratingObj.put("speaker", unsyncedRatings.get(i).getSpeakerId());
				}
				ratingObj.put("rating_param", unsyncedRatings.get(i).getParamId());
				ratingObj.put("rate", unsyncedRatings.get(i).getRating());
				ratingArray.put(ratingObj);
			}

			obj.put("user", UserDataPreferences.getUserId(context));
			obj.put("conference_id", UserDataPreferences.getConferenceId(context));
			obj.put("ratting", ratingArray);

			result = jparser.post(URL, obj.toString());
		} catch (Exception e) {
			// Any failure while building or sending yields null, which is handled like an empty
			// batch.
			result = null;
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		try {
			if (result != null) {

				int statusCode = Integer.parseInt(result[0]);

				if (statusCode == 200) {
					String response;
					if ((response = result[1]) != null) {
						try {
							JSONObject obj = new JSONObject(response);
							if (obj.getBoolean("flag")) {
								dbAdapter.markRatingsSynced();
							}
							// The caller is notified on any parsed 200 reply, with the flag as the
							// outcome; non-200 replies and a null body notify no one.
							notifyActivity(obj.getBoolean("flag"));
						} catch (JSONException e) {
							e.printStackTrace();
							// An unparsable body counts as a failure for the caller.
							notifyActivity(false);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbAdapter.close();
	}

	/**
	 * RateGrpActivity gets the flag through showSubmitResult. GroupsActivity gets a toast and
	 * closes only on success. Any other context gets no feedback.
	 */
	private void notifyActivity(boolean flag) {
		if (context instanceof RateGrpActivity) {
			((RateGrpActivity) context).showSubmitResult(flag);
		} else if (context instanceof GroupsActivity) {
			Toast.makeText(context, flag ? "Successfully Submitted" : "Something went wrong please try again.", Toast.LENGTH_SHORT).show();
			if (flag) {
				((GroupsActivity) context).finish();
			}
		}
	}
}
