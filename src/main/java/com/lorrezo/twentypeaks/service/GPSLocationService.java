/*
 * Tracks the rider in the background during a peak ride. onCreate connects a GoogleApiClient, and
 * once it is connected, high-accuracy fused location updates are requested about every second.
 * Each fix is broadcast and then compared with the current peak's start and end points read from
 * SharedPrefsHelper. Coming within 150 m of the start stamps a start time in prefs, on the server
 * and in the local DB. Coming within 150 m of the end after a start records the end time,
 * broadcasts a finish, posts a notification and stops the service; a STOP_UPDATES broadcast or a
 * "stop" extra also ends it.
 */
package com.lorrezo.twentypeaks.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.lorrezo.twentypeaks.CongratulationActivity;
import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.model.GPXModel;
import com.lorrezo.twentypeaks.model.PeakModel;

import java.util.ArrayList;
import java.util.Date;

public class GPSLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    GoogleApiClient googleApiClient;
    private LocationRequest mLocationRequest;
    LatLng endPoint = null;
    LatLng startPoint = null;
    /**
     * Holds -1 until the ride starts. The prefs copy is in seconds, but right after the starting
     * fix this field holds milliseconds until the next reload.
     */
    Long startTime = null;
    Long endTime = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Connecting is asynchronous, so location updates are requested later, in onConnected, not
        // here.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        // The receiver is unregistered in onDestroy, so both calls must stay paired.
        registerReceiver(stopReceiver, new IntentFilter(Broadcasts.STOP_UPDATES));

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reloaded on every start command so the fields reflect whatever peak prefs currently
        // hold.
        SharedPrefsHelper sharedHelper = new SharedPrefsHelper(this);
        endPoint = sharedHelper.getCurrentPeakEndPoint();
        startPoint = sharedHelper.getCurrentPeakStartPoint();
        startTime = sharedHelper.getCurrentPeakStartTime();

        // Only the presence of the rout_support key matters, not its value; it moves the service
        // into the foreground with a route notification.
        if (intent != null && intent.hasExtra("rout_support")) {
            StartForground();
        }

        // stopSelf leads to onDestroy, which disconnects the client and unregisters the receiver.
        if (intent != null && intent.hasExtra("stop")) {

            this.stopSelf();

        }


        // The base result, START_STICKY on current targets, lets the system recreate the service
        // with a null intent, which the null checks above allow for.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        googleApiClient.disconnect();

        unregisterReceiver(stopReceiver);
        // Passing true also removes the id 101 notification posted by StartForground.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The request is built before the permission check; with neither fine nor coarse
        // permission granted, no updates are requested and the service stays idle.
        createLocationRequest();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Asks for a fix about every 1000 ms and accepts fixes as often as every 500 ms,
        // preferring accuracy.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is broadcast first, even when no peak is active.
        sendBroadcast(Broadcasts.updateLocation(location.getLatitude(), location.getLongitude()));

        // Re-read on each fix so values written elsewhere since the last fix are used.
        SharedPrefsHelper sharedHelper = new SharedPrefsHelper(this);
        endPoint = sharedHelper.getCurrentPeakEndPoint();
        startPoint = sharedHelper.getCurrentPeakStartPoint();
        startTime = sharedHelper.getCurrentPeakStartTime();

        // Without a start point, nothing happens beyond the broadcast.
        if (startPoint != null) {
            setMarker(new LatLng(location.getLatitude(), location.getLongitude()));
            // Start the ride once the rider is within 150 m of the start point
            float[] distance = new float[1];
            Location.distanceBetween(startPoint.latitude, startPoint.longitude, location.getLatitude(), location.getLongitude(), distance);
            // Because -1 marks a ride not yet started, this fires once: afterwards prefs hold the
            // start second. For example, at 120 m with startTime -1 the ride starts, while at 160
            // m it keeps waiting.
            if (distance[0] <= 150 && startTime == -1) {
                startTime = new Date().getTime();
                // The start time is sent to prefs, the server and the DB in seconds, not the
                // milliseconds held in the field.
                sharedHelper.setCurrentPeakStartTime(startTime / 1000);
                ApiHelper.setPeakStart(this, sharedHelper.getCurrentPeakId(), startTime / 1000, null);
                DBHelper.setPeakStartTime(this, sharedHelper.getCurrentPeakId(), startTime / 1000, false);
            }
            if (endPoint != null) {

                distance = new float[1];
                Location.distanceBetween(endPoint.latitude, endPoint.longitude, location.getLatitude(), location.getLongitude(), distance);
                // A started ride is required, so passing the end point first does nothing. If both
                // points lie within 150 m, one fix can start and finish the ride, since startTime
                // is no longer -1.
                if (distance[0] <= 150 && startTime != -1) {
                    endTime = new Date().getTime() / 1000;
                    sharedHelper.setCurrentPeakEndTime(endTime);
                    sendBroadcast(Broadcasts.finishAction(sharedHelper.getCurrentPeakId()));

                    Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icn_complete);

                    NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getApplicationContext());
                    notifBuilder.setSmallIcon(R.drawable.bike_pin);
                    notifBuilder.setLargeIcon(largeIcon);
                    notifBuilder.setContentTitle("Congratulation!");
                    notifBuilder.setContentText("You have reached the peak!");


                    // Tapping the notification opens the congratulation screen for this peak, with
                    // MainActivity's parent stack behind it.
                    Intent resultIntent = new Intent(this, CongratulationActivity.class);
                    resultIntent.putExtra("peakID", sharedHelper.getCurrentPeakId());

                    NotificationManager mNotificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its peakID extra each time.
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    notifBuilder.setContentIntent(resultPendingIntent);
                    // With the fixed id 2804, a later finish replaces this notification instead of
                    // adding another.
                    mNotificationManager.notify(2804, notifBuilder.build());

                    // Removes this listener so no further fixes arrive while the service shuts
                    // down.
                    stopLocationUpdates();
                    stopSelf();
                }

            }
        }


    }

    /**
     * Stores the index of the highest-index GPX point within 100 m of pos as the current peak
     * point, so on a route that passes a place twice the later point wins. For example, if points
     * 3 and 7 are both within 100 m, 7 is stored; with no match the stored index is left
     * unchanged.
     */
    public void setMarker(LatLng pos) {
        PeakModel peakModel = DBHelper.getSavedPeakByID(SharedPrefsHelper.getInstance(this).getCurrentPeakId(), this);
        // With no saved peak for the current id there is no route to match.
        if (peakModel == null)
            return;
        if (peakModel.gpx != null) {
            ArrayList<GPXModel> route = peakModel.gpx;

            int checkpoint = -1;

            for (int i = 0; i < route.size(); i++) {
                float[] distance = new float[1];
                Location.distanceBetween(route.get(i).lat, route.get(i).lon,
                        pos.latitude, pos.longitude, distance);
                if (distance[0] <= 100) {
                    checkpoint = i;
                }
            }

            if (checkpoint != -1) {
                SharedPrefsHelper.getInstance(this).setCurrentPeakPoint(checkpoint);
            }
        }
    }

    /**
     * Builds the ride notification and enters the foreground under id 101; without a saved peak it
     * shows only the small icon.
     */
    private void StartForground() {

        PeakModel peakModel = DBHelper.getSavedPeakByID(SharedPrefsHelper.getInstance(this).getCurrentPeakId(), this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setOngoing(false)
                .setSmallIcon(R.drawable.bike_pin);
        if (peakModel != null) {
            builder.setContentText("You are on " + peakModel.name + " route ");

            // The first photo is decoded as a local file path; a failed decode gives null and
            // therefore no large icon.
            if (peakModel.photos.size() > 0) {

                builder.setLargeIcon(BitmapFactory.decodeFile(peakModel.photos.get(0)));
            }


        }
        Notification notification = builder.build();



        startForeground(101, notification);
    }


    /**
     * Stops the service too, so callers need not call stopSelf themselves. A client still
     * connecting has requested no updates yet, so there are none to remove.
     */
    protected void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        stopSelf();
    }


    /**
     * Lets any component stop tracking with a STOP_UPDATES broadcast; it is registered in
     * onCreate.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopLocationUpdates();

        }
    };

}
