/*
 * Runs one sync pass each time it is started: re-authenticate, upload local changes and selfies,
 * download all peaks, fetch pictures for changed peaks, then save each peak's user progress. Each
 * step starts the next from its success callback, so the steps run strictly in that order, and
 * progress is reported through SYNC_* broadcasts. Any re-auth or download failure broadcasts
 * SYNC_FAIL and stops the service, while the upload steps report only success. The peakModels
 * field is shared state, set by the download and read by saveUserPeakData.
 */
package com.lorrezo.twentypeaks.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.model.PeakModel;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchronizeService extends Service {


    public SynchronizeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        reAuth();
        // After being killed the service may be restarted, which calls onStartCommand again and
        // begins a fresh pass; the intent is never read, so a null intent is harmless.
        return START_STICKY;
    }

    private void reAuth() {

        ApiHelper.reAuth(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Uploading starts only after a successful re-auth.
                uploadingLocalData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                sendBroadcast(new Intent(Broadcasts.SYNC_FAIL));
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                sendBroadcast(new Intent(Broadcasts.SYNC_FAIL));
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                sendBroadcast(new Intent(Broadcasts.SYNC_FAIL));
                stopSelf();
            }
        });
    }

    private void uploadingLocalData() {
        // SYNC_START is sent only once authentication has succeeded.
        sendBroadcast(new Intent(Broadcasts.SYNC_START));
        sendBroadcast(new Intent(Broadcasts.SYNC_UPLOAD_LOCAL_DATA_STARTED));
        DBHelper.uploadChangesToServer(this, new DBHelper.DownloadCalback() {
            @Override
            public void success() {
                DBHelper.updateSelfieOnServer(SynchronizeService.this, new DBHelper.DownloadCalback() {
                    @Override
                    public void success() {
                        // Runs only after both uploads report success; SYNC_UPLOAD_LOCAL_DATA_END
                        // is sent after the download call is made, not before it.
                        downloadInternalDataToPhone();
                        sendBroadcast(new Intent(Broadcasts.SYNC_UPLOAD_LOCAL_DATA_END));
                    }
                });
            }
        });

    }

    /**
     * Whole peak list from the last download; saveUserPeakData walks it by index, so it must be
     * set before that chain starts.
     */
    ArrayList<PeakModel> peakModels;

    private void downloadInternalDataToPhone() {
        ApiHelper.getAllPeaks(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Type listType = new TypeToken<ArrayList<PeakModel>>() {
                }.getType();
                // Gson matches fields by name, except name, which comes from name_heb.
                peakModels = new Gson().fromJson(response.toString(), listType);
                ArrayList<PeakModel> peaksToUpd = new ArrayList<>();
                // The update check runs before savePeak, so it compares against the copy stored
                // before this download.
                for (int i = 0; i < peakModels.size(); i++) {
                    if (DBHelper.isNeedUpdatePeak(peakModels.get(i), SynchronizeService.this))
                        peaksToUpd.add(peakModels.get(i));
                    DBHelper.savePeak(peakModels.get(i), SynchronizeService.this);
                }
                // Every peak has already been saved, but only the changed ones get their pictures
                // fetched.
                savePeakPecture(peaksToUpd, 0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                sendBroadcast(new Intent(Broadcasts.SYNC_FAIL));
                stopSelf();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                sendBroadcast(new Intent(Broadcasts.SYNC_FAIL));
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                sendBroadcast(new Intent(Broadcasts.SYNC_FAIL));
                stopSelf();
            }
        });
    }

    /**
     * Each picture save's callback advances count by one. When count reaches the list size (at
     * once for an empty list), user data is processed from the full peakModels field, not this
     * parameter. For example, 2 changed peaks give calls with 0, 1 and 2, then
     * saveUserPeakData(0).
     */
    private void savePeakPecture(final ArrayList<PeakModel> peakModels, final int count) {
        if (count == peakModels.size()) {
            saveUserPeakData(0);
        } else {
            DBHelper.savePictureToPeak(peakModels.get(count).photos, peakModels.get(count).id, this, new DBHelper.DownloadCalback() {
                @Override
                public void success() {
                    savePeakPecture(peakModels, count + 1);
                }
            });
        }
    }

    /**
     * Walks all downloaded peaks by index and saves only the first user record of each, and only
     * when DBHelper reports that it needs updating. Skipped peaks recurse at once, so each skip
     * adds a stack frame.
     */
    private void saveUserPeakData(final int count) {
        if (count == peakModels.size()) {
            sendBroadcast(new Intent(Broadcasts.SYNC_DONE));
            // The chain ends here, or at a failed re-auth or download.
            this.stopSelf();
        } else if (peakModels.get(count).user.size() == 0) {
            saveUserPeakData(count + 1);
        } else if (!DBHelper.isNeedUpdateUser(peakModels.get(count).user.get(0), this)) {
            saveUserPeakData(count + 1);
        } else {
            DBHelper.saveUserPeakData(peakModels.get(count).user.get(0), this, new DBHelper.DownloadCalback() {
                @Override
                public void success() {
                    saveUserPeakData(count + 1);
                }
            });
        }

    }


}
