/*
 * Wraps one private SharedPreferences file that holds the signed-in user's credentials and profile
 * and the state of the peak route in progress. Callers get one shared instance from getInstance.
 * Each setter writes one key, most with apply (asynchronous), but token and email use commit
 * (synchronous). When a key is missing, getters return fixed defaults, such as -1 for ids and
 * times and null for points. removePeakFromMemory clears only route state, while logOut also wipes
 * local data and the Facebook login and then flags the user as signed out.
 */
package com.lorrezo.twentypeaks.classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.lorrezo.twentypeaks.model.UserModel;

import java.io.File;

public class SharedPrefsHelper {

    /**
     * These are the preference key names, and renaming one leaves values already saved on devices
     * under the old key.
     */
    private final String TOKEN = "user_token";
    private final String EMAIL = "user_email";
    private final String PASSWORD = "user_pass";
    private final String LOGEDIN = "is_user_logined";
    private final String USER_NAME = "user_name";
    private final String USER_AVATAR = "user_avatar";
    private final String USER_ID = "user_id";
    private final String CURRENT_PEAK = "current_peak";
    private final String CURRENT_PEAK_START_POINT = "current_peak_start_point";
    private final String CURRENT_PEAK_END_POINT = "current_peak_end_point";
    private final String CURRENT_PEAK_START_TIME = "current_peak_start_time";
    private final String CURRENT_PEAK_END_TIME = "current_peak_end_time";
    private final String CURRENT_PEAK_POINT = "current_peak_point";
    private final String USER_INFO = "user_info";
    private final String USER_PYED = "user_pay";
    private final String USER_FROM_DATE = "user_from_date";
    private final String USER_TO_DATE = "user_to_date";
    private final String OFFLINE_MODE = "ofline_mode";
    private final String IS_SIGNOUTED = "sign_outed";
    SharedPreferences prefs;
    /**
     * getInstance fills this, and it keeps the first caller's context for as long as the class
     * stays loaded.
     */
    static SharedPrefsHelper instance;
    private Context context;

    /**
     * Builds the instance lazily on the first call, and later calls ignore the context they pass.
     */
    public static SharedPrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefsHelper(context);
        }
        return instance;
    }

    /**
     * The constructor is public, so a helper can also be built directly, and every instance reads
     * and writes the same "shared_pref" file.
     */
    public SharedPrefsHelper(Context context) {
        prefs = context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
        this.context = context;
    }

    public void saveUserToken(String token) {
        Editor editor = prefs.edit();
        editor.putString(TOKEN, token);
        // commit blocks until the value is written to disk, unlike apply, which most other setters
        // use.
        editor.commit();
    }

    public void saveEmail(String email) {
        Editor editor = prefs.edit();
        editor.putString(EMAIL, email);
        editor.commit();
    }

    public void savePassword(String pass) {
        Editor editor = prefs.edit();
        editor.putString(PASSWORD, pass);
        editor.apply();
    }

    public void setLoginStatus(boolean isLogin) {
        Editor editor = prefs.edit();
        editor.putBoolean(LOGEDIN, isLogin);
        editor.apply();
    }

    public void setUserName(String name) {
        Editor editor = prefs.edit();
        editor.putString(USER_NAME, name);
        editor.apply();
    }

    public void setStartDate(String startDate) {
        Editor editor = prefs.edit();
        editor.putString(USER_FROM_DATE, startDate);
        editor.apply();
    }

    public void setTotDate(String toDate) {
        Editor editor = prefs.edit();
        editor.putString(USER_TO_DATE, toDate);
        editor.apply();
    }

    public void setUserAvatar(String uri) {
        Editor editor = prefs.edit();
        editor.putString(USER_AVATAR, uri);
        editor.apply();
    }

    public void setUserId(int id) {
        Editor editor = prefs.edit();
        editor.putInt(USER_ID, id);
        editor.apply();
    }

    public void setCurrentPeakId(int id) {
        Editor editor = prefs.edit();
        editor.putInt(CURRENT_PEAK, id);
        editor.apply();
    }

    public void setCurrentPeakStartPoint(LatLng latLng) {
        Editor editor = prefs.edit();
        // The point is stored as "lat lng" text, and %f uses the default locale and six decimals.
        // For example, 46.5 and 7.9 may become "46,500000 7,900000", which the getters turn back
        // into numbers. latLng must not be null.
        String stringToSave = String.format("%f %f", latLng.latitude, latLng.longitude);
        editor.putString(CURRENT_PEAK_START_POINT, stringToSave);
        editor.apply();
    }

    public void setCurrentPeakEndPoint(LatLng latLng) {
        Editor editor = prefs.edit();
        String stringToSave = String.format("%f %f", latLng.latitude, latLng.longitude);
        editor.putString(CURRENT_PEAK_END_POINT, stringToSave);
        editor.apply();
    }

    /**
     * timestamp must not be null, because putLong unboxes it.
     */
    public void setCurrentPeakStartTime(Long timestamp) {
        Editor editor = prefs.edit();
        editor.putLong(CURRENT_PEAK_START_TIME, timestamp);
        editor.apply();
    }

    public void setCurrentPeakPoint(int pointID) {
        Editor editor = prefs.edit();
        editor.putInt(CURRENT_PEAK_POINT, pointID);
        editor.apply();
    }

    public void setUserInfo(String user) {
        Editor editor = prefs.edit();
        editor.putString(USER_INFO, user);
        editor.apply();
    }

    /**
     * Stores the profile the server sent: the user as JSON, id, name, paid flag and season dates.
     */
    public void setUser(UserModel user) {
        // Each call below opens its own editor, so the six values are written as separate edits,
        // and user must not be null.
        setUserInfo(new Gson().toJson(user));
        setUserId(user.id);
        setUserName(user.full_name);
        // Any pay value other than 1 is stored as unpaid.
        setUserPayed(user.pay == 1);
        setStartDate(user.from_date);
        setTotDate(user.to_date);
    }

    public void setCurrentPeakEndTime(Long timestamp) {
        Editor editor = prefs.edit();
        editor.putLong(CURRENT_PEAK_END_TIME, timestamp);
        editor.apply();
    }

    public void setUserPayed(boolean isPay) {
        Editor editor = prefs.edit();
        editor.putBoolean(USER_PYED, isPay);
        editor.apply();
    }

    public void setOnline(boolean isOnline) {
        Editor editor = prefs.edit();
        // Stores the flag exactly as given, and isOnline reads it back with true as the default.
        editor.putBoolean(OFFLINE_MODE, isOnline);
        editor.apply();
    }

    public void signOuted(boolean isOuted) {
        Editor editor = prefs.edit();
        editor.putBoolean(IS_SIGNOUTED, isOuted);
        editor.apply();
    }

    public String getToken() {
        return prefs.getString(TOKEN, null);
    }

    public String getEmail() {
        return prefs.getString(EMAIL, null);
    }

    public String getPass() {
        return prefs.getString(PASSWORD, null);
    }

    public boolean isLogin() {
        return prefs.getBoolean(LOGEDIN, false);
    }

    public String getUserName() {
        return prefs.getString(USER_NAME, "no name");
    }

    public String getUserAvatar() {
        return prefs.getString(USER_AVATAR, "");
    }

    public boolean isOnline() {
        return prefs.getBoolean(OFFLINE_MODE, true);
    }

    /**
     * -1 means no route is in progress, and App.onCreate checks this value to restart location
     * tracking.
     */
    public int getCurrentPeakId() {
        return prefs.getInt(CURRENT_PEAK, -1);
    }

    public LatLng getCurrentPeakStartPoint() {
        LatLng result = null;
        String point = prefs.getString(CURRENT_PEAK_START_POINT, null);
        if (point != null) {
            // Splits the text at the first space and turns a locale comma back into a dot, so
            // "46,500000 7,900000" gives 46.5 and 7.9. The method returns null when nothing was
            // saved.
            String lat = point.substring(0, point.indexOf(" ")).replace(",", ".");
            String lng = point.substring(point.indexOf(" ") + 1).replace(",", ".");
            result = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        }
        return result;
    }

    public LatLng getCurrentPeakEndPoint() {
        LatLng result = null;
        String point = prefs.getString(CURRENT_PEAK_END_POINT, null);
        if (point != null) {
            // Parses the text the same way as the start point, and returns null when no end point
            // was saved.
            String lat = point.substring(0, point.indexOf(" ")).replace(",", ".");
            String lng = point.substring(point.indexOf(" ") + 1).replace(",", ".");
            result = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        }
        return result;
    }

    public Long getCurrentPeakStartTime() {
        // Returns -1 when no start time was stored.
        return prefs.getLong(CURRENT_PEAK_START_TIME, -1L);
    }

    public Long getCurrentPeakEndTime() {
        return prefs.getLong(CURRENT_PEAK_END_TIME, -1L);
    }

    public int getCurrentPeakPoint() {
        return prefs.getInt(CURRENT_PEAK_POINT, -1);
    }

    public void removePeakFromMemory() {
        // Clears only the six route keys in one apply, so login and profile data stay.
        prefs.edit().remove(CURRENT_PEAK)
                .remove(CURRENT_PEAK_START_POINT)
                .remove(CURRENT_PEAK_END_POINT)
                .remove(CURRENT_PEAK_START_TIME)
                .remove(CURRENT_PEAK_END_TIME)
                .remove(CURRENT_PEAK_POINT)
                .apply();
    }

    /**
     * Rebuilds the UserModel from the JSON that setUser wrote, and returns null if none was saved.
     */
    public UserModel getUserInfo() {
        UserModel result = null;
        String userInfo = prefs.getString(USER_INFO, null);
        if (userInfo != null) {
            Gson gson = new Gson();
            result = gson.fromJson(userInfo, UserModel.class);
        }
        return result;
    }

    public int getUserId() {
        return prefs.getInt(USER_ID, -1);
    }

    public boolean isPayedUser() {
        return prefs.getBoolean(USER_PYED, false);
    }

    public void logOut() {
        logoutProcedure();
    }

    public String getUserStartDate() {
        // Returns the placeholder "0000-00-00" when no date was saved.
        return prefs.getString(USER_FROM_DATE, "0000-00-00");
    }

    public String getUserEndDate() {
        return prefs.getString(USER_TO_DATE, "0000-00-00");
    }

    public boolean isSignOuted() {
        return prefs.getBoolean(IS_SIGNOUTED, false);
    }

    private void logoutProcedure() {
        // Local photos and database rows are wiped before the external twenty_peaks folder is
        // handled.
        DBHelper.removeAllPhotos(context);
        DBHelper.clearDB(context);

        File file = new File(Environment.getExternalStorageDirectory() + "/twenty_peaks/");
        if (file.exists()) {
            file.delete();
        }
        Editor editor = prefs.edit();
        LoginManager.getInstance().logOut();
        // Sends the stop-updates action with no package set, so listeners on it can end location
        // tracking.
        context.sendBroadcast(new Intent(Broadcasts.STOP_UPDATES));
        // Removes the credentials, login flag, name, avatar and all route state. It keeps the user
        // id, user info, paid flag, dates and online flag.
        editor.remove(TOKEN)
                .remove(EMAIL)
                .remove(PASSWORD)
                .remove(LOGEDIN)
                .remove(USER_NAME)
                .remove(USER_AVATAR)
                .remove(CURRENT_PEAK)
                .remove(CURRENT_PEAK_POINT)
                .remove(CURRENT_PEAK_START_TIME)
                .remove(CURRENT_PEAK_START_POINT)
                .remove(CURRENT_PEAK_END_TIME)
                .remove(CURRENT_PEAK_END_POINT)
                .apply();
        // The flag is written as a separate edit after the removals, so isSignOuted reads true
        // once this apply lands.
        signOuted(true);
    }
}
