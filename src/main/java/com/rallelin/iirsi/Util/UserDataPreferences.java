/*
 * Persists app state in separate named SharedPreferences stores through static methods that each
 * take a Context: the user profile, auth flags, update info, ratings, sync times, notification
 * data, conference details and tag lists. Setters open a store, put values and commit
 * synchronously. Getters return a fixed default such as "", 0, false, 1 or null when a key is
 * absent. The profile is stored as one JSON string plus split-out fields, and its getters reparse
 * that JSON on every call into the shared userJson field. Several savers clear their store before
 * writing, so those stores hold only the latest set, and clearAllPreferences empties four stores
 * together.
 */
package com.rallelin.iirsi.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and looks up its store through the Context it is given. Apart from the
 * store names and keys, the only mutable field is userJson.
 */
public class UserDataPreferences {


    /**
     * Wipes four stores: user auth (profile JSON, its split-out fields and the tag lists), comment
     * rating, end-ARN and the auth flags. Version info, app time, last fragment, sync times,
     * notification count, conference data, the agenda flag and the notification list survive. The
     * four stores are independent, so the order of the clears does not matter.
     */
    public static void clearAllPreferences(Context context) {
        clearUserAuthPrefs(context);
        clearRating(context);
        clearEndArnPrefs(context);
        clearAuthPrefs(context);
    }

    public static void clearUserAuthPrefs(Context context) {
        // commit writes synchronously on the calling thread, and its result is ignored throughout
        // this class.
        SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Empties the store read by getEndArn, so afterwards that getter returns "".
     */
    private static void clearEndArnPrefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences(endArnPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Drops the member, auth and requestedMember flags together; each of their getters then falls
     * back to false.
     */
    private static void clearAuthPrefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences(authPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Store for the user profile. The tag position and tag name lists are kept in this same store,
     * so anything that clears it clears them too.
     */
    private static String userAuthPrefName = "UserAuthPreference";
    /**
     * Keys for the user auth store. userDataKey holds the full profile JSON; the others hold
     * single fields copied from it by saveUserData. The profile getters below read the JSON under
     * userDataKey, not these single keys.
     */
    public static String userDataKey = "userData", userIdKey = "userId",
            userEmailKey = "userEmail", userRegIdKey = "userRegId", userEducationKey = "userEducation",
            userCell2Key = "userCell2", userNameKey = "userName", userImageKey = "userImage", cellNoKey = "cellNo";

    /**
     * Overwritten by every profile getter with a fresh parse; each getter reads only the copy it
     * has just parsed.
     */
    private static JSONObject userJson;

    /**
     * Keys for the version store: the update-required flag, the last server version code and the
     * cancel flag set by setUpdateCancelled.
     */
    public static String versionPrefName = "versionPrefPref", updateTypeKey = "updateType",
            serverVersionCodeKey = "serverVersionCode", isCancelledKey = "isCancelled";

    /**
     * Both values are written in one commit, so the update flag and the server version code change
     * together. A newer server version clears the cancel of the soft update before it.
     */
    public static void saveVersionInfo(Context context, boolean isUpdateRequired, int serverVersionCode) {
        SharedPreferences sp = context.getSharedPreferences(versionPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(updateTypeKey, isUpdateRequired);
        editor.putInt(serverVersionCodeKey, serverVersionCode);
        // getServerVersionCode reads the value committed before this editor, so the comparison is
        // against the previous server code. Example: stored 12, new 13 gives 13 > 12 and resets
        // the cancel flag; new 12 leaves it as it was. With nothing stored, the installed version
        // code is the baseline, so a server code of 15 against an installed 14 also resets it.
        if (serverVersionCode > getServerVersionCode(context)) {
            editor.putBoolean(isCancelledKey, false);
        }
        editor.commit();
    }

    /**
     * Returns false until saveVersionInfo has stored a flag.
     */
    public static boolean isUpdateRequired(Context context) {
        SharedPreferences sp = context.getSharedPreferences(versionPrefName, Context.MODE_PRIVATE);
        return sp.getBoolean(updateTypeKey, false);
    }


    /**
     * Stays in force until a later saveVersionInfo brings a higher server version code, which
     * resets it to false.
     */
    public static void setUpdateCancelled(Context context, boolean isCancelled) {
        SharedPreferences sp = context.getSharedPreferences(versionPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(isCancelledKey, isCancelled);
        editor.commit();
    }

    public static boolean isUpdateCancelled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(versionPrefName, Context.MODE_PRIVATE);
        return sp.getBoolean(isCancelledKey, false);
    }

    // Falls back to the installed app's version code when no server version was stored
    public static int getServerVersionCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(versionPrefName, Context.MODE_PRIVATE);
        return sp.getInt(serverVersionCodeKey, AppConstant.getAppVersionCode(context));
    }


    /**
     * The app time and no-popup values share the "apptimePref" store under separate keys. Each
     * setter commits only its own key, so the other value is kept.
     */
    public static void setAppTime(Context context, int apptime) {
        SharedPreferences pf = context.getSharedPreferences("apptimePref", Context.MODE_PRIVATE);
        pf.edit().putInt("apptime", apptime).commit();
    }

    /**
     * Returns 0 when no time was ever set.
     */
    public static int getAppTime(Context context) {
        SharedPreferences pf = context.getSharedPreferences("apptimePref", Context.MODE_PRIVATE);
        return pf.getInt("apptime", 0);
    }

    /**
     * Writes only "nopopup", leaving "apptime" in the same store intact; getNoPopup falls back to
     * 0.
     */
    public static void setNoPopup(Context context, int nopopup) {
        SharedPreferences pf = context.getSharedPreferences("apptimePref", Context.MODE_PRIVATE);
        pf.edit().putInt("nopopup", nopopup).commit();
    }

    public static int getNoPopup(Context context) {
        SharedPreferences pf = context.getSharedPreferences("apptimePref", Context.MODE_PRIVATE);
        return pf.getInt("nopopup", 0);
    }


    /**
     * The last fragment name has its own store, which clearAllPreferences leaves untouched.
     */
    public static String lastFragPrefName = "lastFragPref", lastFragNameKey = "lastFragName";

    public static void setLastFragmentName(Context context, String fName) {
        SharedPreferences pf = context.getSharedPreferences(lastFragPrefName, Context.MODE_PRIVATE);
        pf.edit().putString(lastFragNameKey, fName).commit();
    }

    /**
     * Returns "" rather than null when no name was saved.
     */
    public static String getLastFragmentName(Context context) {
        SharedPreferences pf = context.getSharedPreferences(lastFragPrefName, Context.MODE_PRIVATE);
        return pf.getString(lastFragNameKey, "");
    }


    /**
     * Stores the whole profile under userDataKey and copies eight fields to their own keys.
     * Missing fields become "", except image, which becomes "false". Example:
     * {"id":"7","name":"A"} stores id "7", name "A", image "false" and the other five fields as
     * "".
     */
    public static void saveUserData(Context context, JSONObject jsonObject) {
        SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
        // The editor applies clear() at commit before the puts, so the store ends up holding only
        // this profile. Tag positions and tag names saved in the same store are dropped.
        SharedPreferences.Editor editor = sp.edit().clear();
        try {
            editor.putString(userDataKey, jsonObject.toString());
            editor.putString(cellNoKey, jsonObject.has("cell") ? jsonObject.getString("cell") : "");
            editor.putString(userImageKey, jsonObject.has("image") ? jsonObject.getString("image") : "false");
            editor.putString(userNameKey, jsonObject.has("name") ? jsonObject.getString("name") : "");
            editor.putString(userCell2Key, jsonObject.has("cell2") ? jsonObject.getString("cell2") : "");
            editor.putString(UserDataPreferences.userEducationKey, jsonObject.has("education") ? jsonObject.getString("education") : "");
            editor.putString(userRegIdKey, jsonObject.has("reg_id") ? jsonObject.getString("reg_id") : "");
            editor.putString(userEmailKey, jsonObject.has("email") ? jsonObject.getString("email") : "");
            editor.putString(userIdKey, jsonObject.has("id") ? jsonObject.getString("id") : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    /**
     * Each profile getter parses the JSON under userDataKey afresh. With nothing stored, new
     * JSONObject("") throws and the catch keeps the initial "". The result is therefore "" both
     * when no profile is stored and when the field is missing.
     */
    public static String getUserRegId(Context context) {
        String regId = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
            userJson = new JSONObject(sp.getString(userDataKey, ""));
            regId = userJson.has("reg_id") ? userJson.getString("reg_id") : "";
        } catch (Exception e) {
        }
        return regId;
    }

    public static String getUserId(Context context) {
        String userId = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
            userJson = new JSONObject(sp.getString(userDataKey, ""));
            userId = userJson.has("id") ? userJson.getString("id") : "";
        } catch (Exception e) {
        }
        return userId;
    }

    /**
     * The two empty cases differ here. A stored profile without "image" yields "false", but no
     * stored profile yields "" because parsing fails before the ternary runs.
     */
    public static String getUserImage(Context context) {
        String userImage = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
            userJson = new JSONObject(sp.getString(userDataKey, ""));
            userImage = userJson.has("image") ? userJson.getString("image") : "false";
        } catch (Exception e) {
        }
        return userImage;
    }

    public static String getUserName(Context context) {
        String userName = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
            userJson = new JSONObject(sp.getString(userDataKey, ""));
            userName = userJson.has("name") ? userJson.getString("name") : "";
        } catch (Exception e) {
        }
        return userName;
    }

    /**
     * saveUserData writes no separate key for "city" or "country_iso_code", so they are read from
     * the stored JSON alone.
     */
    public static String getUserCity(Context context) {
        String userCity = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
            userJson = new JSONObject(sp.getString(userDataKey, ""));
            userCity = userJson.has("city") ? userJson.getString("city") : "";
        } catch (Exception e) {
        }
        return userCity;
    }

    public static String getUserCountryIsoCode(Context context) {
        String userCountryIsoCode = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
            userJson = new JSONObject(sp.getString(userDataKey, ""));
            userCountryIsoCode = userJson.has("country_iso_code") ? userJson.getString("country_iso_code") : "";
        } catch (Exception e) {
        }
        return userCountryIsoCode;
    }

    /**
     * Reads "cell" from the JSON, the same field saveUserData copies under cellNoKey.
     */
    public static String getUserCell(Context context) {
        String userCell = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
            userJson = new JSONObject(sp.getString(userDataKey, ""));
            userCell = userJson.has("cell") ? userJson.getString("cell") : "";
        } catch (Exception e) {
        }
        return userCell;
    }

    public static String getUserEmail(Context context) {
        String userEmail = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
            userJson = new JSONObject(sp.getString(userDataKey, ""));
            userEmail = userJson.has("email") ? userJson.getString("email") : "";
        } catch (Exception e) {
        }
        return userEmail;
    }

    /**
     * The auth store holds three independent boolean flags, all defaulting to false and all reset
     * by clearAuthPrefs.
     */
    private static String authPrefName = "AuthPref", memberKey = "member", authKey = "auth",
            requestedMemberKey = "requestedMember";

    /**
     * Each flag setter commits one key and leaves the other two flags in the store as they were.
     */
    public static void setRequestedMember(Context context, boolean isRequestedMember) {
        SharedPreferences pf = context.getSharedPreferences(authPrefName, Context.MODE_PRIVATE);
        pf.edit().putBoolean(requestedMemberKey, isRequestedMember).commit();
    }

    public static boolean isRequestedMember(Context context) {
        SharedPreferences pf = context.getSharedPreferences(authPrefName, Context.MODE_PRIVATE);
        return pf.getBoolean(requestedMemberKey, false);
    }

    public static void setMember(Context context, boolean isMember) {
        SharedPreferences pf = context.getSharedPreferences(authPrefName, Context.MODE_PRIVATE);
        pf.edit().putBoolean(memberKey, isMember).commit();
    }

    public static boolean isMember(Context context) {
        SharedPreferences pf = context.getSharedPreferences(authPrefName, Context.MODE_PRIVATE);
        return pf.getBoolean(memberKey, false);
    }


    public static void setAuth(Context context, boolean isAuth) {
        SharedPreferences pf = context.getSharedPreferences(authPrefName, Context.MODE_PRIVATE);
        pf.edit().putBoolean(authKey, isAuth).commit();
    }

    /**
     * Returns false until setAuth(true) has been committed, and again after clearAllPreferences.
     */
    public static boolean isAuth(Context context) {
        SharedPreferences pf = context.getSharedPreferences(authPrefName, Context.MODE_PRIVATE);
        return pf.getBoolean(authKey, false);
    }


    /**
     * The isActive flag has its own store, which clearAllPreferences leaves intact; isIplActive
     * defaults to false.
     */
    private static String iplPrefName = "IplPref", isActiveKey = "isActive";

    public static void setIplActive(Context context, boolean isActive) {
        SharedPreferences pf = context.getSharedPreferences(iplPrefName, Context.MODE_PRIVATE);
        pf.edit().putBoolean(isActiveKey, isActive).commit();
    }

    public static boolean isIplActive(Context context) {
        SharedPreferences pf = context.getSharedPreferences(iplPrefName, Context.MODE_PRIVATE);
        return pf.getBoolean(isActiveKey, false);
    }

    public static String endArnPrefName = "EndArnPref", endArnKey = "endarn";

    /**
     * Returns "" when nothing is stored or after clearEndArnPrefs has run.
     */
    public static String getEndArn(Context context) {
        SharedPreferences pf = context.getSharedPreferences(endArnPrefName, Context.MODE_PRIVATE);
        return pf.getString(endArnKey, "");
    }

    public static String mealNotificationPrefName = "MealNotification";

    public static String dashboardAttachmentPrefName = "DashboardAttachment";

    public static String accommodationPrefName = "Accommodation", accommodationListKey = "accommodationList";

    /**
     * clear() runs first, so the store only ever holds the latest list string.
     */
    public static void saveAccommodationList(Context context, String list) {
        SharedPreferences sp = context.getSharedPreferences(accommodationPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit().clear();
        editor.putString(accommodationListKey, list);
        editor.commit();
    }

    /**
     * Returns null, not "", when nothing was saved, so callers must check for null.
     */
    public static String getAccommodationList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(accommodationPrefName, Context.MODE_PRIVATE);
        return sp.getString(accommodationListKey, null);
    }

    public static String updateNotificationPrefName = "UpdateNotification";
    private static String updateNotificationListKey = "UpdateNotificationList";

    /**
     * Gson turns the list into a JSON array string, so ["a","b"] is stored as that array text.
     * Each call replaces the previous list in full; nothing is appended.
     */
    public static void saveUpdateNotificationList(Context context, List<String> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        SharedPreferences sp = context.getSharedPreferences(updateNotificationPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(updateNotificationListKey, json);
        editor.commit();
    }

    // Returns null when no list has been saved yet
    public static ArrayList<String> getUpdateNotificationList(Context context) {
        ArrayList<String> mList = null;
        SharedPreferences sp = context.getSharedPreferences(updateNotificationPrefName, Context.MODE_PRIVATE);
        if (sp.contains(updateNotificationListKey)) {
            String json = sp.getString(updateNotificationListKey, null);
            Gson gson = new Gson();
            String[] notificationItems = gson.fromJson(json, String[].class);
            // Arrays.asList gives a fixed-size view of the array, so it is copied into an
            // ArrayList that callers can add to or remove from.
            List<String> mitemList = Arrays.asList(notificationItems);
            mList = new ArrayList<String>(mitemList);
        }
        return mList;
    }

    public static String placesPrefName = "places";
    private static String placeListKey = "placeList";

    public static String commentRatingPrefName = "commentRating";
    /**
     * All three rating values are kept as strings, exactly as passed in.
     */
    private static String ratingKey = "rating", commentKey = "comment", totalUsersKey = "totalUsersFroRating", totalRatingKey = "total_rating";

    public static void saveRating(Context context, String rating, String total_users, String total_rating) {
        SharedPreferences sp = context.getSharedPreferences(commentRatingPrefName, Context.MODE_PRIVATE);
        // clear() removes earlier rating values before these three are written, so the store holds
        // one rating set at a time.
        SharedPreferences.Editor editor = sp.edit().clear();
        editor.putString(ratingKey, rating);
        editor.putString(totalUsersKey, total_users);
        editor.putString(totalRatingKey, total_rating);
        Log.d("rating", rating + "---" + total_rating + "-----" + total_users);
        editor.commit();
    }

    /**
     * The three rating getters return null when no rating was saved, or after clearRating, which
     * clearAllPreferences also calls.
     */
    public static String getRating(Context context) {
        SharedPreferences sp = context.getSharedPreferences(commentRatingPrefName, Context.MODE_PRIVATE);
        return sp.getString(ratingKey, null);
    }

    public static String getTotalUsersForRating(Context context) {
        SharedPreferences sp = context.getSharedPreferences(commentRatingPrefName, Context.MODE_PRIVATE);
        return sp.getString(totalUsersKey, null);
    }

    public static String getTotalRating(Context context) {
        SharedPreferences sp = context.getSharedPreferences(commentRatingPrefName, Context.MODE_PRIVATE);
        return sp.getString(totalRatingKey, null);
    }

    public static void clearRating(Context context) {
        SharedPreferences sp = context.getSharedPreferences(commentRatingPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    public static String notificationCountPrefName = "NotificationCount", countKey = "count";

    /**
     * clear() leaves the store holding only the count; getNotificationCount falls back to 0.
     */
    public static void setNotificationCount(Context context, int newCount) {
        SharedPreferences sp = context.getSharedPreferences(notificationCountPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit().clear();
        editor.putInt(countKey, newCount);
        editor.commit();
    }

    public static String lastSyncPrefName = "lastSync", lastSyncKey = "lastSync";

    public static void setLastSync(Context context, long lastSync) {
        SharedPreferences sp = context.getSharedPreferences(lastSyncPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit().clear();
        editor.putLong(lastSyncKey, lastSync);
        editor.commit();
    }

    /**
     * Returns 1, not 0, when no sync time was stored.
     */
    public static long getLastSync(Context context) {
        SharedPreferences sp = context.getSharedPreferences(lastSyncPrefName, Context.MODE_PRIVATE);
        return sp.getLong(lastSyncKey, 1l);
    }

    public static String memberSyncPrefName = "memberSync", memberLastSyncKey = "memberlastSync";

    /**
     * Same pattern as setLastSync but in a separate store, so the two sync times are tracked
     * independently and clearing one keeps the other.
     */
    public static void setMemberLastSync(Context context, long memberlastSync) {
        SharedPreferences sp = context.getSharedPreferences(memberSyncPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit().clear();
        editor.putLong(memberLastSyncKey, memberlastSync);
        editor.commit();
    }

    /**
     * Returns 1 when no member sync time was stored.
     */
    public static long getMemberLastSync(Context context) {
        SharedPreferences sp = context.getSharedPreferences(memberSyncPrefName, Context.MODE_PRIVATE);
        return sp.getLong(memberLastSyncKey, 1l);
    }


    public static int getNotificationCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(notificationCountPrefName, Context.MODE_PRIVATE);
        return sp.getInt(countKey, 0);
    }


    public static String conferenceLocationPrefName = "conferenceLocation", locationKey = "location";

    /**
     * Takes the whole location list as one string; getConferenceLocationCount expects it to parse
     * as a JSON array.
     */
    public static void setConferenceLocation(Context context, String list) {
        SharedPreferences sp = context.getSharedPreferences(conferenceLocationPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit().clear();
        editor.putString(locationKey, list);
        editor.commit();
    }

    public static String getConferenceLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(conferenceLocationPrefName, Context.MODE_PRIVATE);
        return sp.getString(locationKey, "");
    }

    /**
     * Parses the stored string as a JSON array and returns its length, so "[{},{}]" gives 2. The
     * default "" and any text that is not an array throw JSONException, which is caught, leaving
     * the count at 0.
     */
    public static int getConferenceLocationCount(Context context) {
        int size = 0;
        try {
            size = new JSONArray(getConferenceLocation(context)).length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Every conference detail, including lat and lng, is stored and read as a string.
     */
    public static String conferenceDetailPrefName = "ConferenceDetail", titleKey = "title", confIdKey = "confId",
            subTitleKey = "sub_title", startDateKey = "start_date", endDateKey = "end_date", addressKey = "address",
            latKey = "lat", lngKey = "lng", cellKey = "cell", mobKey = "mob", emailKey = "email", linkKey = "link";

    /**
     * clear() means the store holds only this conference. putString with null removes that key, so
     * its getter then returns "". The start date and longitude are also written to the debug log.
     */
    public static void saveConferenceDetail(Context context, String confId, String title, String sub_title, String start_date
            , String end_date, String address, String lat, String lng, String cell, String mob, String email, String link) {
        SharedPreferences sp = context.getSharedPreferences(conferenceDetailPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit().clear();
        editor.putString(confIdKey, confId);
        editor.putString(titleKey, title);
        editor.putString(subTitleKey, sub_title);
        editor.putString(startDateKey, start_date);
        editor.putString(endDateKey, end_date);
        editor.putString(addressKey, address);
        editor.putString(latKey, lat);
        editor.putString(lngKey, lng);
        editor.putString(cellKey, cell);
        editor.putString(mobKey, mob);
        editor.putString(emailKey, email);
        editor.putString(linkKey, link);
        Log.d("Conf Dateails", "----------------------->" + start_date + "---------" + lng);
        editor.commit();
    }

    /**
     * Each conference getter returns "" when nothing was saved or when that value was null at save
     * time.
     */
    public static String getConferenceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(conferenceDetailPrefName, Context.MODE_PRIVATE);
        return sp.getString(confIdKey, "");
    }

    public static String getConferenceCell(Context context) {
        SharedPreferences sp = context.getSharedPreferences(conferenceDetailPrefName, Context.MODE_PRIVATE);
        return sp.getString(cellKey, "");
    }

    public static String getConferenceMob(Context context) {
        SharedPreferences sp = context.getSharedPreferences(conferenceDetailPrefName, Context.MODE_PRIVATE);
        return sp.getString(mobKey, "");
    }

    public static String getConferenceEmail(Context context) {
        SharedPreferences sp = context.getSharedPreferences(conferenceDetailPrefName, Context.MODE_PRIVATE);
        return sp.getString(emailKey, "");
    }

    public static String getConferenceLink(Context context) {
        SharedPreferences sp = context.getSharedPreferences(conferenceDetailPrefName, Context.MODE_PRIVATE);
        return sp.getString(linkKey, "");
    }

    /**
     * Only ever sets the flag to true. Its store is not touched by clearAllPreferences, so the
     * flag outlives a full clear.
     */
    public static void markAgendaFirstTimeShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("firstAgenda", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("fTimeAgenda", true);
        editor.commit();
    }

    /**
     * Returns false until markAgendaFirstTimeShown has run once, then true on every later call.
     */
    public static boolean isFirstAgenda(Context context) {
        SharedPreferences sp = context.getSharedPreferences("firstAgenda", Context.MODE_PRIVATE);
        return sp.getBoolean("fTimeAgenda", false);
    }

    private static String tagPositionKey = "tagPosition", tagNameKey = "tagName";


    /**
     * Reads a Gson JSON array of integers from the user auth store, so saveUserData and
     * clearUserAuthPrefs both wipe it. When the key is absent it returns an empty mutable list
     * rather than null, unlike getUpdateNotificationList.
     */
    public static ArrayList<Integer> getTagPositions(Context context) {

        ArrayList<Integer> mList;
        SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);

        if (sp.contains(tagPositionKey)) {
            String json = sp.getString(tagPositionKey, null);
            Gson gson = new Gson();
            Integer[] itemPositions = gson.fromJson(json, Integer[].class);
            List<Integer> mitemList = Arrays.asList(itemPositions);
            mList = new ArrayList<Integer>(mitemList);
        } else {
            mList = new ArrayList<Integer>();
        }

        return mList;
    }

    /**
     * Same layout as getTagPositions but for names. The returned ArrayList is a copy, so changing
     * it does not alter the stored value.
     */
    public static ArrayList<String> getTagNames(Context context) {
        ArrayList<String> mList;
        SharedPreferences sp = context.getSharedPreferences(userAuthPrefName, Context.MODE_PRIVATE);
        if (sp.contains(tagNameKey)) {
            String json = sp.getString(tagNameKey, null);
            Gson gson = new Gson();
            String[] itemNames = gson.fromJson(json, String[].class);
            List<String> mitemList = Arrays.asList(itemNames);
            mList = new ArrayList<String>(mitemList);
        } else {
            mList = new ArrayList<String>();
        }

        return mList;

    }
}
