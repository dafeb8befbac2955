/*
 * Pulls incremental conference data from a sync endpoint and mirrors it into local SQLite adapters
 * and shared preferences. onPreExecute optionally shows a blocking progress dialog and opens the
 * four adapters that doInBackground then shares. doInBackground posts the conference id, user id
 * and last-sync stamp; on an HTTP 200 reply whose flag is true it writes each section in turn
 * (conference, events, notes, meals, quiz categories and answers, committee, speakers, rating
 * data) and then applies the server's deletion lists. onPostExecute closes the adapters, advances
 * the last-sync stamp only if every section succeeded, broadcasts "syncBroadcast" and requests the
 * location layout images. When the server answers with code 1 and the task runs from
 * MainActivityOld, it wipes all local data and sends the user to login.
 */
package com.rallelin.iirsi.AsyncTask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.MainActivityOld;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.JSONData;
import com.rallelin.iirsi.Util.JSONParser;
import com.rallelin.iirsi.Util.NetworkChangeReceiver;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommitteeDbAdapter;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;
import com.rallelin.iirsi.db.IplDbAdapter;
import com.rallelin.iirsi.db.MembersDbAdapter;
import com.rallelin.iirsi.loginandupdate.LoginActivity;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Meant to be executed once, because the adapters and the list are created per run. The fields
 * below carry results from the background thread to onPostExecute, which reads statusCode, success
 * and errorCode to choose its path.
 */
public class GetLastSyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Decides whether onPreExecute creates progressDialog; the field stays null otherwise, so
     * onPostExecute checks this flag before touching the dialog.
     */
    private boolean showProgress = false;
    ProgressDialog progressDialog;
    private Context context;
    /**
     * Starts false and is set from the response flag. Every later assignment sets it back to
     * false, so a single failed section keeps the whole run marked as failed.
     */
    private boolean success = false;
    /**
     * Read from the response only when its flag is false. A value of 1 triggers the logout and
     * wipe path in onPostExecute.
     */
    private int errorCode = 0;
    /**
     * Stays 0 if the request or the status parse throws, which makes onPostExecute skip the
     * last-sync update.
     */
    private int statusCode;
    /**
     * Collects the ids of events in this response that have willAttend set, for the conflict pass
     * after the event loop.
     */
    private ArrayList<String> attendingEventIds;
    EventsDbAdapter eventsAdapter;
    CommonTables commonTables;
    CommitteeDbAdapter committeeAdapter;
    IplDbAdapter iplAdapter;
    /**
     * Kept as a field so that the OK button listener can dismiss the same dialog it belongs to.
     */
    AlertDialog dialog;

    /**
     * Conference-level values filled in the background and handed to saveConferenceDetail. Inside
     * the event loop, local variables named title, address and link shadow the fields of the same
     * name.
     */
    String title;
    String subTitle;
    String startDate;
    String endDate;
    String address;
    String cell;
    String phone;
    String email;
    String lat;
    String lng;
    String link;


    public GetLastSyncTask(Context context, boolean showProgress) {
        this.context = context;
        this.showProgress = showProgress;
        // Set when the task is constructed, before it executes; nothing in this class sets it
        // back.
        AppConstant.flagThree = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait");
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss the spinner; it stays until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        // Built on the UI thread before the background work starts. Each adapter opened here is
        // closed in onPostExecute.
        attendingEventIds = new ArrayList<>();
        eventsAdapter = new EventsDbAdapter(context);
        committeeAdapter = new CommitteeDbAdapter(context);
        commonTables = new CommonTables(context);
        iplAdapter = new IplDbAdapter(context);
        try {
            eventsAdapter.open();
            commonTables.open();
            committeeAdapter.open();
            iplAdapter.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String url = "https://api.sync-server.example:1344/sync-data";
            // Request body with three keys. last_sync is sent as a string through concatenation,
            // so a stored value of 1 goes out as "1".
            String body = new JSONStringer().object()
                    .key("conference_id").value(UserDataPreferences.getConferenceId(context))
                    .key("user_id").value(UserDataPreferences.getUserId(context))
                    .key("last_sync").value("" + UserDataPreferences.getLastSync(context))
                    .endObject().toString();
            JSONParser jsonParser = new JSONParser(context);
            // Going by how it is read below, index 0 holds the HTTP status as text and index 1
            // holds the body.
            String[] response = jsonParser.post(url, body);

            // A non-numeric status makes Integer.valueOf throw; the outer catch then leaves
            // statusCode at 0 and success false.
            statusCode = Integer.valueOf(response[0]);
            // For any other status, success stays false and errorCode stays 0, so there is neither
            // a logout nor a stamp update.
            if (statusCode == 200) {
                JSONObject joRoot = new JSONObject(response[1]);
                // A response without the flag key counts as a failure.
                success = joRoot.has("flag") ? joRoot.getBoolean("flag") : false;
                if (success) {
                    JSONObject joData = joRoot.getJSONObject("data");
                    try {
                        // The conference section has its own try, and its catch only logs. A bad
                        // conference block does not clear success, unlike the sections that
                        // follow.
                        JSONObject joConference = joData.getJSONObject("conference");
                        JSONArray location = joConference.getJSONArray("locations");
                        String conf_id = joConference.has("id") ? joConference.getString("id") : "";
                        // The nested ternary turns both an absent key and a JSON null into "", so
                        // the saved strings are not null.
                        title = joConference.has("title") ? joConference.isNull("title") ? "" : joConference.getString("title") : "";
                        subTitle = joConference.has("sub_title") ? joConference.isNull("sub_title") ? "" : joConference.getString("sub_title") : "";
                        startDate = joConference.has("start_date") ? joConference.isNull("start_date") ? "" : joConference.getString("start_date") : "";
                        endDate = joConference.has("end_date") ? joConference.isNull("end_date") ? "" : joConference.getString("end_date") : "";
                        address = joConference.has("address") ? joConference.isNull("address") ? "" : joConference.getString("address") : "";
                        lat = joConference.has("lat") ? joConference.isNull("lat") ? "" : joConference.getString("lat") : "";
                        lng = joConference.has("lng") ? joConference.isNull("lng") ? "" : joConference.getString("lng") : "";
                        cell = joConference.has("cell") ? joConference.isNull("cell") ? "" : joConference.getString("cell") : "";
                        phone = joConference.has("phone") ? joConference.isNull("phone") ? "" : joConference.getString("phone") : "";
                        email = joConference.has("email") ? joConference.isNull("email") ? "" : joConference.getString("email") : "";
                        link = joConference.has("link") ? joConference.isNull("link") ? "" : joConference.getString("link") : "";
                        UserDataPreferences.saveConferenceDetail(context, conf_id, title, subTitle, startDate, endDate, address, lat, lng, cell, phone, email, link);
                        UserDataPreferences.setConferenceLocation(context, location.toString());
                        // Clears every entry in the places preferences file whenever the
                        // conference block parses. The new location array was already stored under
                        // the conference location key above.
                        SharedPreferences preferences = context.getSharedPreferences(UserDataPreferences.placesPrefName, Context.MODE_PRIVATE);
                        preferences.edit().clear().apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONArray jaEvents = joData.getJSONArray("event");
                        // Each event is parsed inside its own try, so one malformed event is
                        // skipped while the rest are still saved; the skip clears success.
                        for (int i = 0; i < jaEvents.length(); i++) {
                            try {
                                JSONObject joEvent = jaEvents.getJSONObject(i);
                                String conf_id = joEvent.has("conference") ? joEvent.getString("conference") : "";
                                String event_id = joEvent.has("id") ? joEvent.getString("id") : "";
                                String title = joEvent.has("title") ? joEvent.getString("title") : "";
                                // Numeric fields default to 0 when absent. A value that is present
                                // but not numeric makes getLong throw, which skips this event.
                                long date = joEvent.has("date") ? joEvent.getLong("date") : 0;
                                long startTime = joEvent.has("start_time") ? joEvent.getLong("start_time") : 0;
                                long endTime = joEvent.has("end_time") ? joEvent.getLong("end_time") : 0;
                                long newStartTime = joEvent.has("new_start_time") ? joEvent.getLong("new_start_time") : 0;
                                long newEndTime = joEvent.has("new_end_time") ? joEvent.getLong("new_end_time") : 0;
                                // address_detail is required; getJSONObject throws when it is
                                // missing, which drops this event through the per-event catch.
                                JSONObject jAddDetail = joEvent.getJSONObject("address_detail");
                                String address = jAddDetail.has("name") ? jAddDetail.getString("name") : "";
                                String hallName = joEvent.has("hall") ? joEvent.getString("hall") : "";
                                // Spaces become underscores, so "Hall A" is stored as "Hall_A".
                                if (hallName.contains(" ")) {
                                    hallName = hallName.replace(" ", "_");
                                }
                                String description = joEvent.has("desc") ? joEvent.getString("desc") : "";
                                String note = joEvent.has("note") ? joEvent.getString("note") : "";
                                String link = joEvent.has("link") ? joEvent.getString("link") : "";
                                String addId = joEvent.has("address_id") ? joEvent.isNull("address_id") ? "" : joEvent.getString("address_id") : "";
                                // An absent willAttend counts as not attending, which gives
                                // attendStatus 1.
                                boolean willAttend = joEvent.has("willAttend") ? joEvent.getBoolean("willAttend") : false;
                                // 0 marks an attended event, 1 one not attended
                                int attendStatus = 0;
                                if (willAttend) {
                                    attendStatus = 0;
                                    attendingEventIds.add(event_id);
                                } else {
                                    attendStatus = 1;
                                }
                                boolean isCancelled = joEvent.has("is_cancelled") ? joEvent.getBoolean("is_cancelled") : false;
                                // Uses the same orientation as attendStatus: 0 when the event is
                                // cancelled and 1 when it is not.
                                int cancelStatus = isCancelled ? 0 : 1;
                                // Speakers and images are stored as the JSON array text, or as ""
                                // when the key is absent.
                                String images = "";
                                String speakers = "";
                                if (joEvent.has("speakers")) {
                                    JSONArray jSpeakers = joEvent.getJSONArray("speakers");
                                    speakers = jSpeakers.toString();
                                }
                                if (joEvent.has("images")) {
                                    JSONArray jImages = joEvent.getJSONArray("images");
                                    images = jImages.toString();
                                }
                                // Stays null, not "", when tags are absent, empty, or not an
                                // array. For example, [] leaves tags null, while ["a"] stores the
                                // text ["a"].
                                String tags = null;
                                if (joEvent.has("tags")) {
                                    try {
                                        JSONArray jTags = joEvent.getJSONArray("tags");
                                        if (jTags.length() > 0) {
                                            tags = jTags.toString();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        tags = null;
                                    }
                                }

                                String parentEvent = "";
                                if (joEvent.has("parent_event")) {
                                    parentEvent = joEvent.getString("parent_event");
                                }
                                // A failure inside saveEvent is caught here and clears success,
                                // and the loop moves on to the next event.
                                try {
                                    String chairman = joEvent.has("chairman") ? joEvent.getString("chairman") : "";
                                    String coChairman = joEvent.has("co_chairman") ? joEvent.getString("co_chairman") : "";
                                    String convenor = joEvent.has("convenor") ? joEvent.getString("convenor") : "";
                                    String coConvenor = joEvent.has("co_convenor") ? joEvent.getString("co_convenor") : "";
                                    String moderator = joEvent.has("moderator") ? joEvent.getString("moderator") : "";
                                    eventsAdapter.saveEvent(event_id, title, address, date, startTime, endTime, newStartTime, newEndTime,
                                            attendStatus, cancelStatus, speakers, images, description, note, link, conf_id, addId, tags,
                                            hallName, parentEvent, chairman, coChairman, convenor, coConvenor, moderator);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    success = false;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                success = false;
                            }
                        }


                        // On the first sync, mark events overlapping the attended ones
                        if (UserDataPreferences.getLastSync(context) == 1) {
                            try {
                                // Opens the events adapter again before querying it with cursors;
                                // a failure here is only logged.
                                eventsAdapter.open();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            for (int i = 0; i < attendingEventIds.size(); i++) {

                                Cursor cEvents = eventsAdapter.getEventById(attendingEventIds.get(i));
                                if (cEvents.moveToFirst()) {
                                    // Reads columns by position: 1 is the id, 3 is the date stored
                                    // as text, 4 is the start time and 5 is the end time.
                                    // Reordering the events table columns would break these reads.
                                    long startTime = cEvents.getLong(4);
                                    long endTime = cEvents.getLong(5);
                                    // A non-numeric date makes parseLong throw. The section catch
                                    // then ends the remaining conflict checks and clears success.
                                    long date = Long.parseLong(cEvents.getString(3));
                                    String eventId = cEvents.getString(1);
                                    ArrayList<String> idsList = eventsAdapter.findConflictingEventIds(startTime, endTime, date, eventId);
                                    // A null result is tolerated and means there is nothing to
                                    // adjust.
                                    if (idsList != null) {
                                        for (int j = 0; j < idsList.size(); j++) {
                                            eventsAdapter.adjustBlockCount(idsList.get(j), false);
                                        }
                                    }
                                }
                                // The cursor is closed whether or not a row was found.
                                cEvents.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        // eventNote is the only section here guarded by has(), so its absence is
                        // not a failure. A missing meal, category or any other array makes
                        // getJSONArray throw and clears success.
                        if (joData.has("eventNote")) {
                            JSONArray jaEventNote = joData.getJSONArray("eventNote");
                            for (int i = 0; i < jaEventNote.length(); i++) {
                                JSONObject joEventNote = jaEventNote.getJSONObject(i);
                                // Each note needs a nested event object with both id and title; if
                                // either is missing, the loop stops at that note.
                                eventsAdapter.saveNote(joEventNote.getJSONObject("event").getString("id"), joEventNote.getString("note"), joEventNote.getJSONObject("event").getString("title"), true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaMeal = joData.getJSONArray("meal");
                        for (int i = 0; i < jaMeal.length(); i++) {
                            JSONObject joMeal = jaMeal.getJSONObject(i);
                            long date = joMeal.has("date") ? joMeal.getLong("date") : 0;
                            String type = joMeal.has("type") ? joMeal.getString("type") : "";
                            long startTime = joMeal.has("start_time") ? joMeal.getLong("start_time") : 0;
                            long endTime = joMeal.has("end_time") ? joMeal.getLong("end_time") : 0;
                            String confId = joMeal.has("conference") ? joMeal.getString("conference") : "";
                            String mealId = joMeal.has("id") ? joMeal.getString("id") : "";
                            JSONArray jaMenu = joMeal.getJSONArray("items");
                            // Works as a replace: an existing meal with the same id is deleted
                            // first, then the meal is inserted with the new values.
                            Cursor cursor = commonTables.findMealById(mealId);
                            if (cursor.moveToFirst()) {
                                commonTables.deleteMeal(mealId);
                            }
                            commonTables.insertMeal(date, jaMenu.toString(), type, mealId, confId, startTime, endTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaCategory = joData.getJSONArray("category");
                        for (int i = 0; i < jaCategory.length(); i++) {
                            JSONObject jo = jaCategory.getJSONObject(i);
                            // Builds a normalized copy of the category. Nulls become "", times
                            // become the string "0", and flags become false. For example,
                            // {"start_time":null} is stored as "start_time":"0".
                            JSONObject joCat = new JSONObject();
                            joCat.put("id", jo.has("id") ? jo.isNull("id") ? "" : jo.getString("id") : "");
                            joCat.put("name", jo.has("name") ? jo.isNull("name") ? "" : jo.getString("name") : "");
                            joCat.put("date", jo.has("date") ? jo.isNull("date") ? "" : jo.getString("date") : "");
                            joCat.put("start_time", jo.has("start_time") ? jo.isNull("start_time") ? "0" : jo.getString("start_time") : "0");
                            joCat.put("end_time", jo.has("end_time") ? jo.isNull("end_time") ? "0" : jo.getString("end_time") : "0");

                            joCat.put("allow_date_time", jo.has("allow_date_time") ? jo.isNull("allow_date_time") ? false : jo.getBoolean("allow_date_time") : false);
                            joCat.put("activation_time", jo.has("activation_time") ? jo.isNull("activation_time") ? "" : jo.getString("activation_time") : "");
                            joCat.put("deactivation_time", jo.has("deactivation_time") ? jo.isNull("deactivation_time") ? "" : jo.getString("deactivation_time") : "");
                            joCat.put("is_custom_active", jo.has("is_custom_active") ? jo.isNull("is_custom_active") ? false : jo.getBoolean("is_custom_active") : false);
                            joCat.put("is_custom_deactive", jo.has("is_custom_deactive") ? jo.isNull("is_custom_deactive") ? false : jo.getBoolean("is_custom_deactive") : false);
                            joCat.put("event_id", jo.has("event") ? jo.isNull("event") ? "" : jo.getString("event") : "");
                            // The row key uses jo.getString("id") directly, which throws when id
                            // is missing, even though the copy above would hold "".
                            commonTables.saveCategory(UserDataPreferences.getConferenceId(context), jo.getString("id"), joCat.toString(), 0, 0, 0, 0, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaQueAns = joData.getJSONArray("queAns");
                        for (int i = 0; i < jaQueAns.length(); i++) {
                            JSONObject jsonObject = jaQueAns.getJSONObject(i);
                            JSONObject joCategory = jsonObject.getJSONObject("category");
                            JSONArray jaQue = jsonObject.getJSONArray("questions");
                            // A category that has questions is first marked 0. Any question
                            // carrying an attend object then marks it 1. With three questions
                            // where only the second has attend, the category ends at 1.
                            if (jaQue.length() > 0) {
                                commonTables.updateCategoryAttended(joCategory.has("id") ? joCategory.isNull("id") ? "" : joCategory.getString("id") : "", 0);
                            }
                            for (int j = 0; j < jaQue.length(); j++) {
                                JSONObject joQue = jaQue.getJSONObject(j);
                                // Defaults used when a question has no attend object: answer "0"
                                // and not right. The inner catch only logs, so a missing attend
                                // does not clear success.
                                String userAnswer = "0";
                                int isRight = 0;
                                try {
                                    userAnswer = joQue.getJSONObject("attend").getString("ans");
                                    if (joQue.getJSONObject("attend").getBoolean("is_right")) {
                                        isRight = 1;
                                    } else {
                                        isRight = 0;
                                    }
                                    commonTables.updateCategoryAttended(joCategory.getString("id"), 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d("UserAnswer", userAnswer);

                                // The answer result is updated first, and then the full question
                                // row is inserted with the same user answer and correctness.
                                commonTables.updateAnswerResult(joQue.has("id") ? joQue.isNull("id") ? "" : joQue.getString("id") : "", userAnswer, String.valueOf(isRight));
                                commonTables.insertAnswer(joQue.has("category_id") ? joQue.isNull("category_id") ? "" : joQue.getString("category_id") : "",
                                        joQue.has("id") ? joQue.isNull("id") ? "" : joQue.getString("id") : "", joQue.has("que") ? joQue.isNull("que") ? "" : joQue.getString("que") : "",
                                        joQue.has("ans") ? joQue.isNull("ans") ? "0" : joQue.getString("ans") : "0", joQue.getJSONObject("option").toString(), userAnswer, String.valueOf(isRight));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaCommunity = joData.getJSONArray("community");
                        for (int i = 0; i < jaCommunity.length(); i++) {
                            JSONObject joMember = jaCommunity.getJSONObject(i);
                            String name = joMember.has("name") ? joMember.isNull("name") ? "" : joMember.getString("name") : "";
                            String cell = joMember.has("cell") ? joMember.isNull("cell") ? "" : joMember.getString("cell") : "";
                            String cell1 = joMember.has("cell1") ? joMember.isNull("cell1") ? "" : joMember.getString("cell1") : "";
                            String email = joMember.has("email") ? joMember.isNull("email") ? "" : joMember.getString("email") : "";
                            String designation = joMember.has("designation") ? joMember.isNull("designation") ? "" : joMember.getString("designation") : "";
                            String image = joMember.has("image") ? joMember.isNull("image") ? "" : joMember.getString("image") : "";
                            String id = joMember.has("id") ? joMember.isNull("id") ? "" : joMember.getString("id") : "";
                            // A missing or null rank is stored as -1.
                            int rank = joMember.has("rank") ? joMember.isNull("rank") ? -1 : joMember.getInt("rank") : -1;
                            committeeAdapter.saveMember(name, cell, cell1, email, designation, image, id, rank);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaSpeaker = joData.getJSONArray("speaker");
                        for (int i = 0; i < jaSpeaker.length(); i++) {
                            JSONObject joSpeaker = jaSpeaker.getJSONObject(i);
                            // The whole speaker JSON is stored as text. The native flag maps true
                            // to 0, false to 1 and absent to 1.
                            commonTables.saveSpeaker(joSpeaker.getString("conference"), joSpeaker.getString("id"), joSpeaker.toString(), joSpeaker.has("is_native") ? joSpeaker.getBoolean("is_native") ? 0 : 1 : 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                    try {
                        JSONArray jaIplSet = joData.getJSONArray("ipl_setting");
                        for (int i = 0; i < jaIplSet.length(); i++) {
                            JSONObject joIplSetting = jaIplSet.getJSONObject(i);
                            iplAdapter.saveParam(joIplSetting.getString("id"), joIplSetting.getInt("type"), joIplSetting.getString("rating_param"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                    try {
                        JSONArray jaIpl = joData.getJSONArray("ipl");
                        for (int i = 0; i < jaIpl.length(); i++) {
                            JSONObject joIpl = jaIpl.getJSONObject(i);
                            // Group fields are read through the JSONData helpers, and the
                            // constants 1, 0 and 0 are passed for the remaining arguments.
                            iplAdapter.saveGroup(joIpl.getString("id"), JSONData.getString(joIpl, "name"), JSONData.getLong(joIpl, "date"), 1, JSONData.getLong(joIpl, "activation_time"), JSONData.getLong(joIpl, "deactivation_time"), JSONData.getInt(joIpl, "duration"), 0, 0);
                            JSONArray jaIplSpeaker = joIpl.getJSONArray("speakers");
                            for (int j = 0; j < jaIplSpeaker.length(); j++) {
                                JSONObject joIplSpeaker = jaIplSpeaker.getJSONObject(j);
                                iplAdapter.saveSpeaker(joIplSpeaker.getString("group"), joIplSpeaker.getString("id"), joIplSpeaker.getString("speaker"), joIplSpeaker.getString("content"));
                                // Each IPL speaker must carry a rating array; if one is missing,
                                // the catch ends the whole IPL section and clears success.
                                JSONArray jaIplSpeakerRating = joIplSpeaker.getJSONArray("rating");
                                for (int k = 0; k < jaIplSpeakerRating.length(); k++) {
                                    JSONObject joIplSpeakerRating = jaIplSpeakerRating.getJSONObject(k);
                                    Log.d("Task Ratting", joIplSpeakerRating.getString("group"));
                                    // Server ratings are saved with a trailing 1, as the group
                                    // ratings below are.
                                    iplAdapter.saveServerSpeakerRating(joIplSpeakerRating.getString("group"), joIplSpeakerRating.getString("speaker"), joIplSpeakerRating.getString("rating_param"), joIplSpeakerRating.getInt("rate"), 1);
                                }
                            }
                            JSONArray jaIplGroupRating = joIpl.getJSONArray("rating");
                            for (int j = 0; j < jaIplGroupRating.length(); j++) {
                                JSONObject joIplGroupRating = jaIplGroupRating.getJSONObject(j);
                                iplAdapter.saveServerGroupRating(joIplGroupRating.getString("group"), joIplGroupRating.getString("rating_param"), joIplGroupRating.getInt("rate"), 1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                    // Deleted data
                    JSONObject joDeletedData = joData.getJSONObject("deleted");
                    try {
                        JSONArray jaEvents = joDeletedData.getJSONArray("event");
                        for (int i = 0; i < jaEvents.length(); i++) {
                            // Each deletion list holds plain id strings and is applied one id at a
                            // time.
                            eventsAdapter.deleteEvent(jaEvents.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaMeal = joDeletedData.getJSONArray("meal");
                        for (int i = 0; i < jaMeal.length(); i++) {
                            commonTables.deleteMeal(jaMeal.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaQue = joDeletedData.getJSONArray("queAns");
                        for (int i = 0; i < jaQue.length(); i++) {
                            commonTables.deleteAnswer(jaQue.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaCat = joDeletedData.getJSONArray("queCategory");
                        for (int i = 0; i < jaCat.length(); i++) {
                            commonTables.deleteCategory(jaCat.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaSpeaker = joDeletedData.getJSONArray("speaker");
                        for (int i = 0; i < jaSpeaker.length(); i++) {
                            commonTables.deleteSpeaker(jaSpeaker.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaMem = joDeletedData.getJSONArray("community");
                        for (int i = 0; i < jaMem.length(); i++) {
                            committeeAdapter.deleteMember(jaMem.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                    try {
                        JSONArray jaIplSpeaker = joDeletedData.getJSONArray("ipl_speaker");
                        for (int i = 0; i < jaIplSpeaker.length(); i++) {
                            iplAdapter.deleteSpeaker(jaIplSpeaker.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                    try {
                        JSONArray jaIpl = joDeletedData.getJSONArray("ipl_group");
                        for (int i = 0; i < jaIpl.length(); i++) {
                            iplAdapter.deleteGroup(jaIpl.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                    try {
                        JSONArray jaIplParam = joDeletedData.getJSONArray("ipl_setting");
                        for (int i = 0; i < jaIplParam.length(); i++) {
                            iplAdapter.deleteRatingParam(jaIplParam.getString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                    try {
                        JSONArray jaEventNote = joDeletedData.getJSONArray("eventNote");
                        for (int i = 0; i < jaEventNote.length(); i++) {
                            eventsAdapter.clearNote(jaEventNote.getString(i), true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }

                    try {
                        JSONArray jaUsers = joDeletedData.getJSONArray("user");
                        // The members adapter is opened and closed locally, and only when at least
                        // one user id is listed.
                        if (jaUsers != null && jaUsers.length() > 0) {
                            MembersDbAdapter membersAdapter = new MembersDbAdapter(context);
                            membersAdapter.open();
                            // The whole array of user ids is passed in a single call.
                            membersAdapter.deleteMembers(jaUsers);
                            membersAdapter.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                } else {
                    // errorCode is taken only from a reply whose flag is false; a missing code
                    // leaves it at 0.
                    if (joRoot.has("code"))
                        errorCode = joRoot.getInt("code");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // progressDialog exists only when showProgress is true; the short-circuit keeps isShowing
        // from being called on null.
        if (showProgress && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        eventsAdapter.close();
        commonTables.close();
        committeeAdapter.close();
        iplAdapter.close();
        // The stamp advances only on a 200 reply with every section successful. A partial failure
        // keeps the old stamp, so the next run requests from the same point again.
        if (statusCode == 200) {
            if (success) {
                UserDataPreferences.setLastSync(context, AppConstant.getCurrentMillis());
            }
        }
        // Runs after every outcome, including failures and the logout case.
        NetworkChangeReceiver changeReceiver = new NetworkChangeReceiver();
        changeReceiver.attendEventsIfLoggedIn(context);
        Intent broadcastIntent = new Intent("syncBroadcast");
        context.sendBroadcast(broadcastIntent);
        // Read back from preferences, so after a failed run this may hold the locations saved by
        // an earlier sync.
        String locationsData = UserDataPreferences.getConferenceLocation(context);
        if (locationsData != null) {
            try {
                JSONArray jaLocation = new JSONArray(locationsData);
                if (jaLocation.length() > 0) {
                    for (int i = 0; i < jaLocation.length(); i++) {
                        JSONObject jo = jaLocation.getJSONObject(i);
                        // A location without a layouts array makes getJSONArray throw, and the
                        // catch abandons the remaining locations.
                        JSONArray images = jo.getJSONArray("layouts");
                        if (images != null) {
                            for (int j = 0; j < images.length(); j++) {
                                // Each layout entry is a path appended to the server host. The
                                // loaded bitmap is not used here.
                                ImageLoader.getInstance().loadImage("https://api.sync-server.example:1344" + images.getString(j), new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);

                                    }
                                });
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Logout runs only when the reply was a failure with code 1 and the context is
        // MainActivityOld; in every other case the method ends here.
        if (!success && errorCode == 1) {
            if (context instanceof MainActivityOld) {
                //Logout User
                UserDataPreferences.clearAllPreferences(context);
                // After the preferences are cleared, both stamps are set to 1, so the next sync
                // takes the first-sync branch above.
                UserDataPreferences.setLastSync(context, 1L);
                UserDataPreferences.setMemberLastSync(context, 1L);
                try {
                    // The adapters were closed earlier in this method, so each one is reopened,
                    // wiped and closed again. An open failure skips only that one wipe.
                    eventsAdapter.open();
                    eventsAdapter.deleteAllEvents();
                    eventsAdapter.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    iplAdapter.open();
                    iplAdapter.clearAll();
                    iplAdapter.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    committeeAdapter.open();
                    committeeAdapter.clearMembers();
                    committeeAdapter.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    commonTables.open();
                    commonTables.clearAllTables();
                    commonTables.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The delegates table is cleared through a fresh members adapter, like the
                // deleted-user step in doInBackground.
                MembersDbAdapter membersAdapter = new MembersDbAdapter(context);
                try {
                    membersAdapter.open();
                    membersAdapter.clearDelegates();
                    membersAdapter.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Any exception while building or showing the dialog is swallowed, which leaves
                // the data wiped with no prompt shown.
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("User Deleted.");
                    alert.setCancelable(false);
                    alert.setMessage("You are no longer user of " + context.getString(R.string.app_name) + " Application.");
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Dismisses the stored dialog, starts the login screen, then
                            // finishAffinity closes this activity and the ones below it in the
                            // task.
                            GetLastSyncTask.this.dialog.dismiss();
                            Intent login = new Intent(context, LoginActivity.class);
                            context.startActivity(login);
                            ((MainActivityOld) context).finishAffinity();
                        }
                    });
                    dialog = alert.create();
                    dialog.show();
                } catch (Exception e) {
                }
            }
        }
    }
}
