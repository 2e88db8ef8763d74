package com.lorrezo.twentypeaks.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.google.gson.Gson;
import com.lorrezo.twentypeaks.model.UserModel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every call the app makes to its server. One shared client serves them all; the authenticated
 * calls send the stored token as the auth_key parameter. Callbacks arrive on the looper of the
 * thread that built the handler (the main looper for the app's callers).
 */
public class ApiHelper {

    private static final String API_URL = "http://mountainsite.example/api/";

    private static AsyncHttpClient client;

    /**
     * Built on first use. When the standard http.proxyHost property is set, every request goes
     * through that proxy.
     */
    private static synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            String proxyHost = System.getProperty("http.proxyHost");
            if (proxyHost != null) {
                client.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
            }
        }
        return client;
    }

    private static RequestParams authParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("auth_key", SharedPrefsHelper.getInstance(context).getToken());
        return params;
    }

    /**
     * async-http refuses a null handler, so callers that do not care get one that does nothing.
     */
    private static JsonHttpResponseHandler orNothing(JsonHttpResponseHandler handler) {
        return handler != null ? handler : new JsonHttpResponseHandler();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setOfflineMode(Context context) {
        SharedPrefsHelper.getInstance(context).setOnline(false);
    }

    /**
     * photo is a file path or null. A path whose file is missing is left out of the request.
     */
    public static void registration(String email, String pass, String full_name, int country, String bike_type,
                                    String photo, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", pass);
        params.put("full_name", full_name);
        params.put("country_id", country);
        params.put("bike_type", bike_type);
        if (photo != null) {
            try {
                params.put("photo", new File(photo));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        getClient().post(API_URL + "register", params, handler);
    }

    /**
     * Logs in with the stored email and password. On success the returned user and token are
     * stored before the caller's handler is told; every callback is passed on to it.
     */
    public static void reAuth(final Context context, final JsonHttpResponseHandler handler) {
        SharedPrefsHelper prefs = SharedPrefsHelper.getInstance(context);
        RequestParams params = new RequestParams();
        params.put("email", prefs.getEmail());
        params.put("password", prefs.getPass());
        getClient().post(API_URL + "login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                UserModel user = new Gson().fromJson(response.toString(), UserModel.class);
                SharedPrefsHelper.getInstance(context).saveUserToken(user.auth_key);
                SharedPrefsHelper.getInstance(context).setUser(user);
                handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                handler.onSuccess(statusCode, headers, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                handler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getCountries(JsonHttpResponseHandler handler) {
        getClient().get(API_URL + "countries", handler);
    }

    public static void getAllSelfies(JsonHttpResponseHandler handler) {
        getClient().get(API_URL + "selfies", handler);
    }

    public static void getAllPeaks(Context context, JsonHttpResponseHandler handler) {
        getClient().get(API_URL + "peaks", authParams(context), handler);
    }

    public static void getSeazone(Context context, JsonHttpResponseHandler handler) {
        getClient().get(API_URL + "season", authParams(context), handler);
    }

    /**
     * seconds is the start time in seconds since the epoch.
     */
    public static void setPeakStart(Context context, int peakId, long seconds, JsonHttpResponseHandler handler) {
        RequestParams params = authParams(context);
        params.put("peak_id", peakId);
        params.put("time", seconds);
        getClient().post(API_URL + "peaks/start", params, orNothing(handler));
    }

    public static void setPeakFinish(Context context, int peakId, long seconds, JsonHttpResponseHandler handler) {
        RequestParams params = authParams(context);
        params.put("peak_id", peakId);
        params.put("time", seconds);
        getClient().post(API_URL + "peaks/finish", params, orNothing(handler));
    }

    public static void stopPeak(Context context, int peakId, JsonHttpResponseHandler handler) {
        RequestParams params = authParams(context);
        params.put("peak_id", peakId);
        getClient().post(API_URL + "peaks/stop", params, orNothing(handler));
    }

    /**
     * Throws before anything is sent when the file is null or missing.
     */
    public static void setSelfie(int peakId, File file, Context context, JsonHttpResponseHandler handler)
            throws FileNotFoundException {
        RequestParams params = authParams(context);
        params.put("photo", file);
        params.put("peak_id", peakId);
        getClient().post(API_URL + "peaks/selfie", params, handler);
    }

    /**
     * Only the fields given (not null) are sent. A photo file that is missing fails the call
     * through the handler.
     */
    public static void updateUser(Context context, String full_name, String country_id, String bike_type, File photo,
                                  JsonHttpResponseHandler handler) {
        RequestParams params = authParams(context);
        params.put("full_name", full_name);
        params.put("country_id", country_id);
        params.put("bike_type", bike_type);
        if (photo != null) {
            try {
                params.put("photo", photo);
            } catch (FileNotFoundException e) {
                handler.sendFailureMessage(0, null, null, e);
                return;
            }
        }
        getClient().post(API_URL + "user/update", params, handler);
    }

    public static void payActivate(Context context, String code, JsonHttpResponseHandler handler) {
        RequestParams params = authParams(context);
        params.put("code", code);
        getClient().post(API_URL + "pay/activate", params, handler);
    }

    /**
     * Downloads url into twenty_peaks/ on external storage and reports the absolute path. A failed
     * download reports a null path, so callers waiting for every picture still hear of it.
     */
    public static void saveImageToDB(String url, Context context, int peakID, final int count,
                                     final ISaverCallback callback) {
        File dir = new File(Environment.getExternalStorageDirectory(), "twenty_peaks/");
        dir.mkdirs();
        File file = new File(dir, peakID + "_" + count + "_" + url.substring(url.lastIndexOf('/') + 1));
        getClient().get(url, new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                callback.savedFile(response.getAbsolutePath(), count);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
                if (response != null) {
                    response.delete();
                }
                callback.savedFile(null, count);
            }
        });
    }
}
