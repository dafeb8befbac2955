/*
 * Posts a caller-built JSON payload to the speaker contact endpoint and reports the outcome
 * through an OnApiCalled callback. A blocking progress dialog is shown as soon as the task is
 * constructed and dismissed in onPostExecute. A 200 reply with a true "flag" reaches
 * onApiResultWithCode; other 200 replies, a null result or another status go to onApiResult.
 */
package com.rallelin.iirsi.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.rallelin.iirsi.Util.JSONData;
import com.rallelin.iirsi.Util.JSONParser;

import java.io.IOException;

import org.json.JSONObject;

public class SendSpeakerMailTask extends AsyncTask<Void, Void, String[]> {
    Context context;
    JSONObject payload;
    ProgressDialog progressDialog;
    OnApiCalled callback;

    public SendSpeakerMailTask(Context context, JSONObject payload, OnApiCalled callback) {
        this.context = context;
        this.payload = payload;
        this.callback = callback;

        // The dialog is shown on the thread that builds the task, before execute runs; because it
        // is not cancelable, only onPostExecute closes it.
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
    protected String[] doInBackground(Void... params) {

        JSONParser jsonParser = new JSONParser(context);
        try {
            // Yields the {status, body} pair from the post; null-pointer, missing-resource and I/O
            // failures are logged and turn into a null result instead.
            return jsonParser.post("https://api.conference.example:1344/admin/speaker-contact-mail", payload.toString());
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
    protected void onPostExecute(String[] strings) {
        super.onPostExecute(strings);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            // A null result from the background step fails the first check and is routed to the
            // else branch.
            if (strings != null && Integer.parseInt(strings[0]) == 200) {
                JSONObject jsonObject = new JSONObject(strings[1]);
                if (JSONData.getBoolean(jsonObject, "flag")) {
                    // The server's "message" is passed on with code 0.
                    callback.onApiResultWithCode(JSONData.getString(jsonObject, "message"), 0);
                } else {
                    callback.onApiResult(strings[1]);
                }
            } else {
                // Passes the "message" field of the request payload, not anything from the server.
                callback.onApiResult(JSONData.getString(payload, "message"));
            }
        } catch (Exception e) {
            // Exceptions thrown inside either callback are also caught and only logged here.
            e.printStackTrace();
        }
    }
}
