/*
 * Holds the broadcast action strings and extra keys, plus factory methods that build intents for
 * location, status, finish-point, finish and stop events. Only updateUserProfile sends its
 * broadcast itself, and it limits delivery to this app's package. Each other method returns an
 * intent that the caller must send. Receivers read extras with the matching key constants, for
 * example a LatLng under LOCATION_DATA.
 */
package com.lorrezo.twentypeaks.classes;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.lorrezo.twentypeaks.model.UserModel;

public class Broadcasts {

    public static final String LOCATION_LISTENER_STATUS = "com.lorrezo.twentypeaks.location_status";
    public static final String UPDATE_USER_PROFILE = "com.lorrezo.twentypeaks.update_user_profile";
    public static final String UPD_NEW_FINISH_POINT = "com.lorrezo.twentypeaks.new_finish_point";
    public static final String LOCATION_LISTENER_UPD = "com.lorrezo.twentypeaks.location_updated";
    public static final String USER_ON_FINISH = "com.lorrezo.twentypeaks.finish";
    /**
     * Receivers must filter on this exact string, and its prefix differs from the other actions.
     */
    public static final String STOP_UPDATES = "com.graps.twentypeaks.stop_location_updates";
    public static final String SYNC_DONE = "com.lorrezo.twentypeaks.sync_done";
    public static final String SYNC_START = "com.lorrezo.twentypeaks.start_sync";
    public static final String SYNC_FAIL = "com.lorrezo.twentypeaks.sync_failed";
    public static final String SYNC_UPLOAD_LOCAL_DATA_STARTED = "com.lorrezo.twentypeaks.sync_uload_local_data_started";
    public static final String SYNC_UPLOAD_LOCAL_DATA_END = "com.lorrezo.twentypeaks.sync_upload_local_data_end";
    /**
     * These are keys for the extras carried by the intents below, not actions.
     */
    public static final String FINISH_POINT = "finish_point";
    public static final String LOCATION_STATUS = "location_status";
    public static final String LOCATION_DATA = "location_data";
    public static final String USER_DATA = "user_data";

    /**
     * Does nothing when either argument is null, and setPackage keeps the broadcast inside this
     * app.
     */
    public static void updateUserProfile(UserModel userModel, Context context) {
        if (context != null && userModel != null) {
            Intent updateUser = new Intent(UPDATE_USER_PROFILE);
            updateUser.setPackage(context.getPackageName());
            updateUser.putExtra(USER_DATA, userModel);
            context.sendBroadcast(updateUser);
        }
    }

    /**
     * Wraps the coordinates in a LatLng under LOCATION_DATA, and the returned intent has no
     * package set.
     */
    public static Intent updateLocation(final double lat, final double lng) {
        Intent intent = new Intent(LOCATION_LISTENER_UPD);
        intent.putExtra(LOCATION_DATA, new LatLng(lat, lng));
        return intent;
    }

    public static Intent changeLocationStatus(Context context, boolean status) {
        Intent intent = new Intent(LOCATION_LISTENER_STATUS);
        intent.putExtra(LOCATION_STATUS, status);
        return intent;
    }

    public static Intent finishAction() {
        return new Intent(USER_ON_FINISH);
    }

    /**
     * The id goes under the literal key "peakID", which has no constant. The overload above sends
     * the same action without it, so receivers must allow the extra to be missing.
     */
    public static Intent finishAction(final int peakId) {
        Intent intent = new Intent(USER_ON_FINISH);
        intent.putExtra("peakID", peakId);
        return intent;
    }

    /**
     * The point travels as a LatLng under FINISH_POINT.
     */
    public static Intent updFinishPoint(LatLng point) {
        Intent intent = new Intent(UPD_NEW_FINISH_POINT);
        intent.putExtra(FINISH_POINT, point);
        return intent;
    }

    public static Intent stopLocationUpdates() {
        return new Intent(STOP_UPDATES);
    }
}
