/*
 * Obtains a GCM registration ID for this device and keeps it in private shared preferences,
 * together with the app version code it was issued for. getRegistrationId checks for Google Play
 * Services and reads the stored ID. It registers with senderId when no ID is stored or when the
 * app version has changed. A successful registration writes the new ID and version back through
 * onRegistered.
 */
package com.rallelin.iirsi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMIntentService {

	// ProjectID
	protected String senderId = "YOUR_GCM_SENDER_ID";

	/**
	 * Created on first use. getRegistrationId sets it before loading, and registerGcm creates it
	 * if it is still null.
	 */
	private GoogleCloudMessaging gcm = null;

	// Registration Id
	private String registrationId = null;

	Context context;

	public GCMIntentService(Context context) {
		this.context = context;
	}

	/**
	 * get Registration ID
	 * 
	 * @return
	 */
	public String getRegistrationId() {
		// check device for Play Services APK
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(context);
			registrationId = loadRegistrationId(context);
			// An empty result means either no ID is stored or the stored one belongs to another
			// app version; either way a new registration is requested.
			if (registrationId.isEmpty()) {
				registerGcm();
			} else {
				Log.d("LaunchActivity", "No valid Google Play Services APK found.");
			}
		}
		// Without Play Services the field is left as it was, so a first call returns null.
		return registrationId;
	}

	/**
	 * check for Google Play Services in device
	 * 
	 * @return
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		// Any result other than SUCCESS, recoverable or not, counts as no Play Services. Only
		// unrecoverable errors are logged.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.d("LaunchActivity",
						"This device is not supported - Google Play Services.");
			}
			return false;
		}
		return true;
	}

	private String loadRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.d("LaunchActivity", "Registration ID not found.");
			registerGcm();
			return "";
		}
		// check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt("appVersion",
				Integer.MIN_VALUE);
		// A missing stored version reads as Integer.MIN_VALUE, so it counts as a changed version
		// and the stored ID is ignored.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.d("LaunchActivity", "App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences("GCMIntentService",
				Context.MODE_PRIVATE);
	}

	/**
	 * Wraps the checked NameNotFoundException in a RuntimeException so that callers need not
	 * handle it.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerGcm() {
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(context);
			}
			// gcm.register is a blocking network call.
			registrationId = gcm.register(senderId);

			Log.d("LaunchActivity", "########################################");
			Log.d("LaunchActivity", "Current Device's Registration ID received.");

			// This is reached only when register returns without throwing, so a failed attempt
			// stores nothing.
			onRegistered();
		} catch (IOException ex) {
			// On IOException the error is only logged, and registrationId keeps its previous
			// value.
			String msg = "Error :" + ex.getMessage();
			 Log.i("LaunchActivity", "---------- onMessage -------------");
			 Log.i("GCM", "message : " + msg);
		}

	}

	/**
	 * Runs only after register succeeds. Keeps the ID with the app version, where
	 * loadRegistrationId reads them.
	 */
	public void onRegistered() {
		// commit writes synchronously, so the next loadRegistrationId sees both the ID and the
		// version.
		getGcmPreferences(context).edit().putString("registration_id", registrationId)
				.putInt("appVersion", getAppVersion(context)).commit();
	}

}
