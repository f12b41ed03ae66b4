/*
 * Keeps the signed-in user's session in a private SharedPreferences file named by PREF_NAME.
 * setLogin writes every login key except the device token in one commit, and the single-value
 * setters each overwrite one key and commit at once. Getters read the stored values back with
 * defaults of false for flags and the text "empty" for strings. All writes go through the one
 * editor made in the constructor, so an instance must be constructed before any read or write.
 */
package com.dranelio.AlaDarbi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {
	private static String TAG = SessionManager.class.getSimpleName();

	private SharedPreferences pref;

	/**
	 * Obtained once in the constructor and shared by every setter; each setter commits right after
	 * its puts, so no edits stay pending between calls.
	 */
	private SharedPreferences.Editor editor;

	private Context _context;

	// shared pref mode
	private int PRIVATE_MODE = Context.MODE_PRIVATE;

	// Shared preferences file name
	private static final String PREF_NAME = "AlaDarbi";

	// All Shared Preferences Keys
	private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

	private static final String KEY_IS_CAR_FOUND = "isCarFound";

	// User mobile phone number
	private static final String KEY_USER_PHONE_NUMBER = "USERPHONENUMBER";

	private static final String KEY_USER_NAME = "USERNAME";
	private static final String KEY_USER_ID = "USERID";
	private static final String KEY_USER_VERIFIED = "USERVERIFIED";
	private static final String KEY_USER_ENABLE = "USERENABLE";
	private static final String TAG_TOKEN = "tagtoken";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		// Only this app can read the file.
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
		// Applying an editor with no puts writes nothing; it only leaves the shared editor ready
		// for later setters.
		editor.apply();
	}

	/**
	 * set user logged in
	 * 
	 **/
	public void setLogin(boolean isLoggedin, String userId, boolean isCarFound,
			String userPhoneNumber, String userName, String userEnable,
			String isVerified) {
		editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedin);
		// Is car found
		editor.putBoolean(KEY_IS_CAR_FOUND, isCarFound);
		// user verified or not
		editor.putString(KEY_USER_VERIFIED, isVerified);
		// User id
		editor.putString(KEY_USER_ID, userId);
		// User mobile phone number
		editor.putString(KEY_USER_PHONE_NUMBER, userPhoneNumber);
		// user name
		editor.putString(KEY_USER_NAME, userName);
		// user enable or not
		editor.putString(KEY_USER_ENABLE, userEnable);

		// commit writes synchronously, so the values are stored before this returns and a
		// following isLoggedIn call sees them.
		editor.commit();
		Log.d(TAG, "User login session modified!");
	}

	public boolean isLoggedIn() {
		return pref.getBoolean(KEY_IS_LOGGED_IN, false);
	}

	public boolean isCarFound() {
		return pref.getBoolean(KEY_IS_CAR_FOUND, false);

	}

	public void setCarFound(boolean isCarFound) {
		editor.putBoolean(KEY_IS_CAR_FOUND, isCarFound);
		editor.commit();
	}

	public void setUserName(String username) {
		// user name
		editor.putString(KEY_USER_NAME, username);
		editor.commit();
	}

	public String getUserId() {
		// A missing key yields the text "empty" rather than null, so callers compare against that
		// text to detect an unset value.
		return pref.getString(KEY_USER_ID, "empty");
	}

	public String getUserPhoneNumber() {

		return pref.getString(KEY_USER_PHONE_NUMBER, "empty");

	}

	public String getUserEnable() {

		return pref.getString(KEY_USER_ENABLE, "empty");

	}

	public void setUserEnable(String userEnable) {
		editor.putString(KEY_USER_ENABLE, userEnable);
		editor.commit();
	}

	public String getUserName() {

		return pref.getString(KEY_USER_NAME, "empty");
	}

	public boolean saveDeviceToken(String token) {

		editor.putString(TAG_TOKEN, token);
		editor.commit();
		// commit's boolean result is dropped, so this reports true in every case.
		return true;
	}

	public String getDeviceToken() {

		return pref.getString(TAG_TOKEN, "empty");
	}

	public String getIsVerified() {
		return pref.getString(KEY_USER_VERIFIED, "empty");

	}

	public void setIsVerified(String isVerified) {
		editor.putString(KEY_USER_VERIFIED, isVerified);
		editor.commit();
	}

}
