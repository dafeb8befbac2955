/*
 * Sends a quiz category's answers and score to the server, then records the outcome in local
 * category stats. The database helper is opened in onPreExecute, so it is ready before
 * doInBackground reads the category's answer rows. Those rows are turned into a JSON array and
 * posted with the conference, user and category ids and the right-answer count. The shared success
 * field, set only by a 200 reply carrying a true "flag", decides the last argument that
 * onPostExecute passes to updateCategoryStats.
 */
package com.rallelin.iirsi.AsyncTask;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SendQuetionAnswerResultTask extends AsyncTask<Void, Void, Void> {
    /**
     * Stays 0 if the request is never made or fails before the status is parsed.
     */
    int responseCode;
    /**
     * Defaults to false, so any exception, non-200 status or missing flag counts as not sent.
     */
    boolean success;
    Context context;
    CommonTables db;
    int rightCount;
    String categoryId;

    public SendQuetionAnswerResultTask(int rightCount, Context context, String categoryId) {
        this.rightCount = rightCount;
        this.context = context;
        this.categoryId = categoryId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A failed open is only logged; the background step still uses this helper.
        db = new CommonTables(context);
        try {
            db.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            Cursor cursor = db.queryAnswers(categoryId);
            JSONArray jsonArray = new JSONArray();
            if (cursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    // Rows whose answer column holds the string "0" are left out of the payload,
                    // so the array only carries questions with a recorded answer.
                    if(!cursor.getString(5).equals("0")) {
                        try {
                            object.put("que", cursor.getString(1));
                            object.put("ans", cursor.getString(5));
                            // Column 6 is parsed as an integer: 1 gives is_right true and any
                            // other number false. A non-numeric value throws
                            // NumberFormatException, which this inner catch does not handle, so
                            // the outer catch ends the whole send.
                            if(Integer.parseInt(cursor.getString(6))==1){
                                object.put("is_right",true);
                            }else{
                                object.put("is_right",false);
                            }
                            jsonArray.put(object);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }

            // Builds a body such as
            // {"conference_id":…,"user_id":…,"category_id":…,"answers":[{"que":…,"ans":…,"is_right":true}],"right_ans":"3"};
            // the count is concatenated with "" so 3 goes out as the string "3".
            JSONStringer jsonStringer = new JSONStringer()
                    .object()
                    .key("conference_id")
                    .value(UserDataPreferences.getConferenceId(context))
                    .key("user_id")
                    .value(UserDataPreferences.getUserId(context))
                    .key("category_id")
                    .value(categoryId)
                    .key("answers")
                    .value(jsonArray)
                    .key("right_ans")
                    .value(rightCount + "")
                    .endObject();


            JSONParser jsonParser = new JSONParser(context);
            String[] response = jsonParser.post("https://api.conference.example:1344/question-answer-result", jsonStringer.toString());
            // response[0] is the status code as text and response[1] the body; a non-numeric
            // status throws and is logged by the outer catch.
            responseCode = Integer.valueOf(response[0]);
            if (responseCode == 200) {
                JSONObject jsonObject = new JSONObject(response[1]);
                if (jsonObject.has("flag")) {
                    success = jsonObject.getBoolean("flag");
                } else {
                    success = false;
                }

            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Marks the category as completed; the last flag tells whether the result reached the server
        if (success) {
            db.updateCategoryStats(categoryId, rightCount, 1, 1);
        } else {
            db.updateCategoryStats(categoryId, rightCount, 1, 0);
        }

    }
}
