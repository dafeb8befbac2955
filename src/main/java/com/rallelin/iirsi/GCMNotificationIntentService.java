/*
 * Handles GCM message intents on an IntentService worker thread. The JSON string in the message
 * extra is routed by its is_member flag and updated_module code. Depending on the branch, it
 * updates flags in UserDataPreferences, prepends the payload to the stored update-notification
 * list, saves events or quiz categories and answers to the local database, sends app broadcasts,
 * and builds the Intent that a tapped notification opens. When such an Intent was built, the
 * unread count rises and a system notification is posted. completeWakefulIntent is called for
 * every intent, whether handled or not.
 */
package com.rallelin.iirsi;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallelin.asicon2016.R;
import com.rallelin.iirsi.AsyncTask.SaveIplRattings;
import com.rallelin.iirsi.Ipl.GroupsActivity;
import com.rallelin.iirsi.Ipl.RateGrpActivity;
import com.rallelin.iirsi.MyAgenda.SessionActivity;
import com.rallelin.iirsi.Notification.NotificationMessageView;
import com.rallelin.iirsi.QuetionAnswer.QuestionAnswerActivity;
import com.rallelin.iirsi.Util.AppConstant;
import com.rallelin.iirsi.Util.UserDataPreferences;
import com.rallelin.iirsi.db.CommonTables;
import com.rallelin.iirsi.db.EventsDbAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMNotificationIntentService extends IntentService {

    /**
     * Assigned on each processMessage call; the module 5 branch works on its own local instance.
     */
    CommonTables commonTables;

    public GCMNotificationIntentService() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(GCMNotificationIntentService.this);
        // Send errors, deleted-message notices and other types fail the check below and are only
        // acknowledged.
        String messageType = gcm.getMessageType(intent);

        // Only regular GCM messages are handled
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                .equals(messageType)) {
            // Post notification of received message.
            try {

                // Nothing is processed until UserDataPreferences holds a non-empty user cell
                // value. Messages that arrive before then are dropped, not queued.
                if (!UserDataPreferences.getUserCell(this).equals("")) {
                    processMessage(extras.getString("message"));
                }

            } catch (Exception e) {
                // Any failure is printed and swallowed, so the wake lock release after this block
                // still runs.
                e.printStackTrace();
            }
        }
        // releasing wake lock
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * is_member takes precedence over updated_module, and module codes 0, 2, 5, 6, 10 and 11 are
     * handled. A notification is posted only when notificationIntent ends up set, so module 2, any other
     * code, and module 5 with is_custom_deactive true only store data.
     */
    private void processMessage(String message) {

        // Stays null unless a branch below chooses a screen to open; a null value means no system
        // notification.
        Intent notificationIntent = null;
        // The default content text when the payload has no message key. Module 5 replaces it with
        // its own text.
        String messageTxt = "";
        commonTables = new CommonTables(this);
        try {

            // A JSON error anywhere in this block jumps to the catch at the end. A notification
            // follows only if a branch had already set notificationIntent.
            JSONObject msgObj = new JSONObject(message);
            boolean isMember = false;
            if (msgObj.has("message")) {
                messageTxt = msgObj.getString("message");
            }
            if (msgObj.has("is_member")) {
                isMember = msgObj.getBoolean("is_member");
            }
            // A missing updated_module defaults to 0, so a payload carrying only a message is
            // shown as a plain message. For example, {"message":"Hi"} opens
            // NotificationMessageView with Hi.
            int updated_module = 0;
            if (msgObj.has("updated_module")) {
                updated_module = msgObj.getInt("updated_module");
            }


            // Entries are whole payload JSON strings, and add(0, ...) keeps the newest first. A
            // null list from preferences starts a fresh one.
            ArrayList<String> updateNotificationList = UserDataPreferences.getUpdateNotificationList(this);
            if (updateNotificationList == null) {
                updateNotificationList = new ArrayList<>();
            }
            if (isMember) {
                // Setting both flags lets later module 5 and module 6 messages through, since
                // those branches require isAuth.
                UserDataPreferences.setMember(this, true);
                UserDataPreferences.setAuth(this, true);
                notificationIntent = new Intent(this, MainActivityOld.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (updated_module == 0) {
                notificationIntent = new Intent(this, NotificationMessageView.class);
                notificationIntent.putExtra("message", messageTxt);
                // Only module 0 stores the payload in this branch chain's first arms; is_member
                // payloads are not added to the list.
                updateNotificationList.add(0, msgObj.toString());
                UserDataPreferences.saveUpdateNotificationList(this, updateNotificationList);
            } else if (updated_module == 2) {
                // Module 2 posts nothing. Its data object is re-serialized and handed to
                // storeEvent, which parses it again.
                updateNotificationList.add(0, msgObj.toString());
                UserDataPreferences.saveUpdateNotificationList(this, updateNotificationList);
                JSONObject eventObj = msgObj.getJSONObject("data");
                storeEvent(eventObj.toString());
            } else if (updated_module == 5&&UserDataPreferences.isAuth(this)) {
                // A local instance that shadows the field; it is closed at the end of this branch.
                CommonTables commonTables = new CommonTables(this);
                commonTables.open();
                JSONObject dataObj = msgObj.getJSONObject("data");
                JSONObject catObj = dataObj.getJSONObject("category");
                JSONObject aCat = new JSONObject();
                // Each category field is normalized so that both a missing key and a JSON null
                // yield a default: an empty string for text, "0" for start_time and end_time, and
                // false for flags. For example, {"start_time": null} stores "0".
                aCat.put("id", catObj.has("id") ? (catObj.isNull("id") ? "" : catObj.getString("id")) : "");
                aCat.put("name", catObj.has("name") ? (catObj.isNull("name") ? "" : catObj.getString("name")) : "");
                aCat.put("date", catObj.has("date") ? (catObj.isNull("date") ? "" : catObj.getString("date")) : "");
                aCat.put("start_time", catObj.has("start_time") ? (catObj.isNull("start_time") ? "0" : catObj.getString("start_time")) : "0");
                aCat.put("end_time", catObj.has("end_time") ? (catObj.isNull("end_time") ? "0" : catObj.getString("end_time")) : "0");
                aCat.put("allow_date_time", catObj.has("allow_date_time") ? (catObj.isNull("allow_date_time") ? false : catObj.getBoolean("allow_date_time")) : false);
                aCat.put("activation_time", catObj.has("activation_time") ? (catObj.isNull("activation_time") ? "" : catObj.getString("activation_time")) : "");
                aCat.put("deactivation_time", catObj.has("deactivation_time") ? (catObj.isNull("deactivation_time") ? "" : catObj.getString("deactivation_time")) : "");
                aCat.put("is_custom_active", catObj.has("is_custom_active") ? (catObj.isNull("is_custom_active") ? false : catObj.getBoolean("is_custom_active")) : false);
                aCat.put("is_custom_deactive", catObj.has("is_custom_deactive") ? (catObj.isNull("is_custom_deactive") ? false : catObj.getBoolean("is_custom_deactive")) : false);
                // A linked event is reduced to its id. With no event, event_id is empty, which
                // later selects QuestionAnswerActivity.
                if (catObj.has("event")) {
                    JSONObject eventObj = catObj.getJSONObject("event");
                    aCat.put("event_id", eventObj.getString("id"));
                } else {
                    aCat.put("event_id", "");
                }
                // The category is stored under the current conference id and its own id, with the
                // normalized JSON as its text.
                commonTables.saveCategory(UserDataPreferences.getConferenceId(this), catObj.getString("id"), aCat.toString(), 0, 0, 0, 0, 0);

                // questions is required. If it is absent, the JSONException skips the broadcast
                // and the notification below.
                JSONArray qArray = dataObj.getJSONArray("questions");

                for (int i = 0; i < qArray.length(); i++) {
                    JSONObject qObj = qArray.getJSONObject(i);

                    // Each question is upserted with the same missing-or-null defaults. option
                    // must be a JSON object, and a missing ans becomes "0".
                    commonTables.upsertAnswer(
                            qObj.has("category") ? (qObj.isNull("category") ? "" : qObj.getString("category")) : "",
                            qObj.has("id") ? (qObj.isNull("id") ? "" : qObj.getString("id")) : "",
                            qObj.has("que") ? (qObj.isNull("que") ? "" : qObj.getString("que")) : "",
                            qObj.has("ans") ? (qObj.isNull("ans") ? "0" : qObj.getString("ans")) : "0",
                            qObj.getJSONObject("option").toString(),
                            "0",
                            "0");

                }
                // The qaBroadcast action carries the category id and the deactivation flag to
                // receivers registered in the app.
                Intent qaBroadCastIntent = new Intent("qaBroadcast");
                qaBroadCastIntent.putExtra("categoryId", catObj.getString("id"));
                qaBroadCastIntent.putExtra("is_custom_deactive", catObj.getBoolean("is_custom_deactive"));
                sendBroadcast(qaBroadCastIntent);
                // Only an activation gets a notification; a deactivation only updates storage and
                // sends the broadcast.
                if (!catObj.getBoolean("is_custom_deactive")) {
                    // Example: a category named Quiz 1 yields "Quiz 1 Started please attempt it."
                    messageTxt = catObj.getString("name") + " Started " + "please attempt it.";
                    if (!aCat.getString("event_id").equals("")) {
                        // With a linked event, a tap opens that session's screen; otherwise it
                        // opens the category's question screen.
                        notificationIntent = new Intent(this, SessionActivity.class);
                        notificationIntent.putExtra("eventId", aCat.getString("event_id"));
                        notificationIntent.putExtra("position", -1);
                        notificationIntent.putExtra("fragPosition", -1);
                        notificationIntent.putExtra("isMyAgenda", false);
                    } else {
                        notificationIntent = new Intent(this, QuestionAnswerActivity.class);
                        notificationIntent.putExtra("categoryId", catObj.getString("id"));
                    }
                }
                commonTables.close();
            } else if (updated_module == 6&&UserDataPreferences.isAuth(this)) {
                JSONObject msgObject = msgObj.getJSONObject("data");

                // The stored IPL flag follows is_active on every module 6 message, whether true or
                // false.
                UserDataPreferences.setIplActive(this, msgObject.getBoolean("is_active"));

                // An active state opens GroupsActivity and an inactive one opens RateGrpActivity;
                // both receive the flag as isIplActive.
                if (msgObject.getBoolean("is_active")) {
                    notificationIntent = new Intent(this, GroupsActivity.class);
                    notificationIntent.putExtra("isIplActive", msgObject.getBoolean("is_active"));

                } else {
                    notificationIntent = new Intent(this, RateGrpActivity.class);
                    notificationIntent.putExtra("isIplActive", msgObject.getBoolean("is_active"));
                }

                // The iplBroadcast action tells receivers in the app about the new state.
                Intent ipl = new Intent("iplBroadcast");
                ipl.putExtra("isIplActive", msgObject.getBoolean("is_active"));
                sendBroadcast(ipl);

                // A SaveIplRattings task starts on each module 6 message, after the notification
                // intent and the broadcast are set up.
                SaveIplRattings saveIplRattings = new SaveIplRattings(this);
                saveIplRattings.execute();

            } else if (updated_module == 10) {
                // The payload is stamped with the current time under date before it joins the
                // list.
                msgObj.put("date", AppConstant.getCurrentMillis());
                updateNotificationList.add(0, msgObj.toString());
                UserDataPreferences.saveUpdateNotificationList(this, updateNotificationList);
                notificationIntent = new Intent(this, MainActivityOld.class);
                notificationIntent.putExtra("showEvent", true);
                // The event id must sit at data.event.id. If it does not, the JSONException is
                // caught after notificationIntent was created, so the notification is still
                // posted, without eventId.
                notificationIntent.putExtra("eventId", msgObj.getJSONObject("data").getJSONObject("event").getString("id"));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (updated_module == 11) {
                msgObj.put("date", AppConstant.getCurrentMillis());
                updateNotificationList.add(0, msgObj.toString());
                UserDataPreferences.saveUpdateNotificationList(this, updateNotificationList);
                notificationIntent = new Intent(this, MainActivityOld.class);
                // Module 11 differs from module 10 only in showEvent being false and in carrying
                // no event id.
                notificationIntent.putExtra("showEvent", false);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

        } catch (Exception e) {
            // Errors are only printed. Whatever notificationIntent holds at this point still
            // decides whether a notification is posted.
            e.printStackTrace();
        }

        if (notificationIntent != null) {

            // Each posted notification counts as unread until the notification list is opened;
            // listeners (the home screen's badge) refresh whenever one is about to be posted.
            UserDataPreferences.setNotificationCount(this, UserDataPreferences.getNotificationCount(this) + 1);
            sendBroadcast(new Intent("NotificationUpdated"));

            // Distinct data on each Intent keeps PendingIntent.getActivity from returning an
            // earlier notification's PendingIntent with its old extras, because it matches intents
            // by action, data and component but not by extras. The millisecond clock is cut to an
            // int, so the text can be negative; it only needs to differ.
            notificationIntent.setData(Uri.parse("" + (int) System.currentTimeMillis()));
            // Uses request code 0 and no flags; uniqueness comes from the data set just above.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

                    NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // The title and the expanded text both show the app name, and messageTxt is
                    // the collapsed text. Auto-cancel removes the notification once it is tapped.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            getApplicationContext())
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(getResources(),
                                            R.mipmap.app_icon))
                            .setSmallIcon(
                                    R.drawable.ic_notifications_white_18dp)
                            .setContentTitle(
                                    getResources().getString(R.string.app_name))
                            .setStyle(
                                    new NotificationCompat.BigTextStyle()
                                            .bigText(
                                                    getResources()
                                                            .getString(
                                                                    R.string.app_name)))
                            .setContentText(messageTxt).setAutoCancel(true);

                    mBuilder.setContentIntent(pIntent);
                    Notification notification = mBuilder.build();
                    // DEFAULT_ALL adds the default sound, vibration and lights.
                    notification.defaults = Notification.DEFAULT_ALL;
                    // The id comes from the clock, so each notification stands alone instead of
                    // replacing the last one. Two notifications posted in the same millisecond
                    // share an id.
                    mNotificationManager.notify((int) System.currentTimeMillis(),
                            notification);
        }
    }

    /**
     * Parses an event JSON string and saves it through EventsDbAdapter. Missing keys keep the
     * defaults declared below: empty strings, 0 for times, and 1 for both status ints.
     */
    private void storeEvent(String eventDetails) {
        JSONObject details = null;
        try {
            EventsDbAdapter dbAdapter = null;
            details = new JSONObject(eventDetails);
            String conferenceId = "";
            String eventId = "";
            String title = "";
            long date = 0;
            long start_time = 0;
            long end_time = 0;
            long new_start_time = 0;
            long new_end_time = 0;
            String address = "";
            String desc = "";
            String note = "";
            String link = "";
            String addressId = "";
            String hall = "", parentId = "", chairman = "", coChairman = "", convenor = "", coConvenor = "", moderator = "";

            boolean attended = false;
            // 1 is the value stored when is_attend is absent.
            int isAttended = 1;
            boolean cancelled = false;
            int isCancelled = 1;
            String speakers = "";
            String images="";
            String tags = "";

            if (details.has("conference")) {
                conferenceId = details.getString("conference");
            }
            if (details.has("id")) {
                eventId = details.getString("id");
            }
            if (details.has("title")) {
                title = details.getString("title");
            }
            if (details.has("date")) {
                // Each time value must convert to a long; otherwise the JSONException ends the
                // method without saving.
                date = details.getLong("date");
            }
            if (details.has("start_time")) {
                start_time = details.getLong("start_time");
            }
            if (details.has("end_time")) {
                end_time = details.getLong("end_time");
            }
            if (details.has("new_start_time")) {
                new_start_time = details.getLong("new_start_time");
            }
            if (details.has("new_end_time")) {
                new_end_time = details.getLong("new_end_time");
            }
            if (details.has("address")) {
                address = details.getString("address");
            }
            if (details.has("desc")) {
                desc = details.getString("desc");
            }
            if (details.has("note")) {
                note = details.getString("note");
            }
            if (details.has("link")) {
                link = details.getString("link");
            }
            if (details.has("hall")) {
                hall = details.getString("hall");
            }
            if (details.has("parent_event")) {
                parentId = details.getString("parent_event");
            }
            if (details.has("chairman")) {
                chairman = details.getString("chairman");
            }
            if (details.has("co_chairman")) {
                coChairman = details.getString("co_chairman");
            }
            if (details.has("convenor")) {
                convenor = details.getString("convenor");
            }
            if (details.has("co_convenor")) {
                coConvenor = details.getString("co_convenor");
            }
            if (details.has("moderator")) {
                moderator = details.getString("moderator");
            }

            // Only address_id maps a JSON null to an empty string.
            if (details.has("address_id")) {
                addressId = details.isNull("address_id") ? "" : details.getString("address_id");
            }
            // Example: is_attend true gives isAttended 0, while false or absent gives 1.
            if (details.has("is_attend")) {
                attended = details.getBoolean("is_attend");
                if (attended) {
                    isAttended = 0;
                } else {
                    isAttended = 1;
                }
            }

            // The same inverted mapping applies here: is_cancelled true stores 0.
            if (details.has("is_cancelled")) {
                cancelled = details.getBoolean("is_cancelled");
                if (cancelled) {
                    isCancelled = 0;
                } else {
                    isCancelled = 1;
                }
            }


            // Arrays are stored as their JSON text. A value that is not an array throws, and
            // nothing is saved.
            if (details.has("speakers")) {
                speakers = details.getJSONArray("speakers").toString();
            }
            if (details.has("images")) {
                images = details.getJSONArray("images").toString();
            }
            if (details.has("tags")) {
                tags = details.getJSONArray("tags").toString();
            }

            dbAdapter = new EventsDbAdapter(this);
            try {
                // An open failure is only printed, and saveEvent still runs.
                dbAdapter.open();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The arguments follow saveEvent's parameter order. The conference id comes from the
            // payload, not from preferences.
            dbAdapter.saveEvent(eventId, title, address,
                    date, start_time, end_time, new_start_time, new_end_time,
                    isAttended, isCancelled, speakers, images, desc, note, link, conferenceId, addressId, tags, hall, parentId, chairman, coChairman, convenor, coConvenor, moderator);

            dbAdapter.close();
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

}
