/*
 * Loads an event's rating details for the current user and shows the user's own rating on the
 * session screen. The constructor clears stored rating data. doInBackground posts the event and
 * user ids and keeps the status, flag and parsed response. onPostExecute stores the user rating
 * with the total and rating values from the nested rating object, then passes the user rating to
 * applyRating.
 */
package com.rallelin.iirsi.AsyncTask;

import android.os.AsyncTask;

import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;

import org.json.JSONObject;
import org.json.JSONStringer;

public class GetRatingSpeakerDetail extends AsyncTask<Void, Void, Void> {

	private int statusCode;
	JSONObject response;
	SessionActivity activity;
	String eventId;
	boolean flag;

	public GetRatingSpeakerDetail(SessionActivity activity, String eventId) {
		super();
		this.activity = activity;
		this.eventId = eventId;
		// Clearing at construction means a failed request leaves no rating from an earlier event
		// in preferences, because saveRating runs only on success.
		UserDataPreferences.clearRating(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		JSONParser jparser = new JSONParser(activity);
		String URL = "https://api.eventapp.example:1344/admin/event/view/";

		try {
			String[] result;
			JSONStringer str = new JSONStringer().object().key("event_id").value(eventId).key("user_id")
					.value(UserDataPreferences.getUserId(activity)).endObject();

			result = jparser.post(URL, str.toString());
			statusCode = Integer.valueOf(result[0]);
			if (statusCode == 200) {
				response = new JSONObject(result[1]);
				if(response.has("flag"))
					flag = response.getBoolean("flag");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// statusCode stays 0 and flag false if the request threw before they were set, so
			// nothing is applied.
			if (statusCode == 200 && flag) {
				JSONObject responseObj = response.getJSONObject("data");
				// Each value defaults to "0" when its key is absent, but the rating object must
				// exist; otherwise the exception skips both saving and applying.
				String user_rating = "0", total = "0", rating = "0";
				if (responseObj.has("user_rating"))
					user_rating = responseObj.getString("user_rating");
				JSONObject ratingObj = responseObj.getJSONObject("rating");
				if (ratingObj.has("total"))
					total = ratingObj.getString("total");
				if (ratingObj.has("rating"))
					rating = ratingObj.getString("rating");
				UserDataPreferences.saveRating(activity, user_rating, total, rating);
				activity.applyRating(user_rating);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
