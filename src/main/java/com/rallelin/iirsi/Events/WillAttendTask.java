/*
 * Sends the user's choice to attend or skip one event to the server as a JSON POST, off the main
 * thread. onPreExecute builds a progress dialog, doInBackground builds the request from the stored
 * user and conference ids plus the event id and choice, and onPostExecute dismisses the dialog.
 * The server reply is recorded in statusCode and attending. If a JSON, null or I/O error is
 * caught, both fields keep their defaults.
 */
package com.rallelin.iirsi.Events;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.UserDataPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class WillAttendTask extends AsyncTask<Void, Void, Void>
{

    Context context;
    String eventId;
    /**
     * Stays false unless a 200 response carries a true "flag".
     */
    boolean willAttend, attending = false;
    /**
     * Holds the parsed HTTP status; stays 0 when the request fails before a response is read.
     */
    int statusCode = 0;
    ProgressDialog progressDialog;

    public WillAttendTask(Context context, boolean willAttend, String eventId)
    {
        this.context = context;
        this.willAttend = willAttend;
        this.eventId = eventId;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        JSONParser parser = new JSONParser(context);
        String [] response=null;
        try
        {
            String data = new JSONStringer()
                    .object()
                    .key("user_id").value(UserDataPreferences.getUserId(context))
                    .key("conference_id").value(UserDataPreferences.getConferenceId(context))
                    .key("eventId").value(eventId)
                    .key("willAttend").value(willAttend)
                    .endObject().toString();
            // The reply is read as a pair: index 0 is the status code as text and index 1 is the
            // response body.
            response = parser.post("https://api.conference.example:1344/attend-event", data);
            statusCode = Integer.valueOf(response[0]);
            if(statusCode == 200)
            {
                JSONObject object = new JSONObject(response[1]);
                // A body without "flag" counts as not attending.
                attending = object.has("flag") ? object.getBoolean("flag") : false;

            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);
        // Guards the dismiss so it runs only while the dialog is on screen.
        if(progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
