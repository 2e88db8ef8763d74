/*
 * Tests the My peaks screen: how a finished climb looks in the grid and in the preview, the avatar
 * change, the camera permission request, a selfie for a completed peak that waits for the next
 * sync, and the share of a completed peak. finishRide sets the current peak and times in the
 * preferences, then sends the finish broadcast, which ends the climb. pickAndCrop plays both
 * outside activities in turn, the gallery and then the cropper, and returns their results to the
 * app. share opens a cell's preview and returns the share intent carried inside the started
 * activity.
 */
package com.lorrezo.twentypeaks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.fragments.LoadingFragment;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;
import com.lorrezo.twentypeaks.views.CircleImageView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A finished climb in My peaks, the avatar, a selfie and its share. */
public class MyPeaksTest extends AppDriver {

    /** The finish broadcast, as GPSLocationService sends it at the top, for a ride of one hour. */
    private void finishRide(int peakId) {
        SharedPrefsHelper prefs = SharedPrefsHelper.getInstance(app);
        // The current peak must be set before the broadcast; 1000 and 4600 lie 3600 apart, shown
        // later as 01:00:00.
        prefs.setCurrentPeakId(peakId);
        prefs.setCurrentPeakStartTime(1000L);
        prefs.setCurrentPeakEndTime(4600L);
        app.sendBroadcast(Broadcasts.finishAction(peakId));
        settle();
    }

    private String cell(int position, int id) {
        GridView grid = view(R.id.gv_pictures);
        // The cell is built through the adapter, so cells off the screen can be read too.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
    }

    /** The user picks a picture in the gallery; the cropper crops it and answers the app. */
    private void pickAndCrop() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        // The first item of the dialog is the gallery, which the app starts as a pick for a
        // result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 300 by 200 PNG is written to external storage and returned as the picked picture's
        // uri.
        File picture = new File(Environment.getExternalStorageDirectory(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        // The app then starts the cropper; it is built from that intent and its result code and
        // intent go back to the app.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        settle();
    }

    /** Shares the completed peak of this cell; answers what leaves the app. */
    private Intent share(int position) {
        // The cell opens its preview, and its close button starts the intent that wraps the share
        // in EXTRA_INTENT.
        tapRow(R.id.gv_pictures, position);
        click(R.id.bt_close);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    /** A text of the preview (the grid's cells use the same ids). */
    private String preview(int id) {
        return ((TextView) view(R.id.fl_preview).findViewById(id)).getText().toString();
    }

    @Test
    public void finishedClimbShowsCompleteWithItsRideTime() {
        register();
        finishRide(3);
        assertEquals(-1, SharedPrefsHelper.getInstance(app).getCurrentPeakId());
        drawer(R.id.nav_my_peaks);
        assertEquals("Dana Rider", text(R.id.tv_user_name));
        // One peak finished and five open to the user; position 2 holds peak 3, the finished one,
        // with its hour of riding.
        assertEquals("Active: 5", text(R.id.tv_active));
        assertEquals("Completed: 1", text(R.id.tv_completed));
        assertEquals("ACTIVE", cell(0, R.id.tv_status));
        assertEquals("COMPLETE", cell(2, R.id.tv_status));
        assertEquals("01:00:00", cell(2, R.id.tv_total_time));
        assertEquals("NOT ACTIVE", cell(5, R.id.tv_status));
        assertEquals("CHANGE PHOTO", ((CircleImageView) view(R.id.civ_avatar)).getContentDescription());

        tapRow(R.id.gv_pictures, 2);
        assertEquals("3. Tzuba Climb", preview(R.id.tv_peak_name));
        assertEquals("01:00:00", preview(R.id.tv_peak_time));
        assertEquals("Change photo", text(R.id.bt_peak_nfo));
        tapRow(R.id.gv_pictures, 5);
        // A peak that is not active offers registration and payment instead of a photo change.
        assertEquals("Register and pay", text(R.id.bt_peak_nfo));
    }

    @Test
    public void newAvatarIsCroppedAndSentToTheServer() throws Exception {
        register();
        drawer(R.id.nav_my_peaks);
        click(R.id.civ_avatar);
        pickAndCrop();
        // The crop is uploaded after the result comes back, so the test waits for the profile with
        // the server's photo path.
        waitFor("the new profile", () -> SharedPrefsHelper.getInstance(app).getUserInfo().photo != null);
        assertTrue(SharedPrefsHelper.getInstance(app).getUserInfo().photo.startsWith("/uploads/"));
        String avatar = SharedPrefsHelper.getInstance(app).getUserAvatar();
        assertTrue(avatar, avatar.contains("/twenty_peaks/"));
        assertTrue(((CircleImageView) view(R.id.civ_avatar)).getDrawable() != null);
    }

    @Test
    public void cameraAsksForItsPermissionAndACancelledPhotoIsNotCropped() {
        // A camera activity is registered so the capture intent has something to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // As on a phone, the public folders are inside the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Camera permission starts out denied, so choosing the camera must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        register();
        drawer(R.id.nav_my_peaks);
        click(R.id.civ_avatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        settle();

        // The system asks; the user allows the camera, which then opens.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Anything started before the grant is taken off, so the next read is the capture started
        // after it.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The user backs out of the camera: there is no picture to crop.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void selfieIsKeptUntilTheNextSyncSendsIt() throws Exception {
        String email = register();
        // Peak 1 is finished, then its cell's button starts the selfie pick and crop.
        finishRide(1);
        drawer(R.id.nav_my_peaks);
        tapRow(R.id.gv_pictures, 0);
        click(R.id.bt_peak_nfo);
        pickAndCrop();

        launch();
        assertTrue(screen() instanceof LoadingFragment);
        waitForScreen(PeaksListFragment.class);
        // The next sync sends the finish and the selfie, which the server stores under its upload
        // path.
        assertEquals(1, server.climb(email, 1).status);
        assertTrue(server.climb(email, 1).photo.startsWith("/uploads/"));
        // The selfie wall of the loading screen shows it.
        launch();
        waitFor("the selfie wall", () -> ((GridView) view(R.id.gv_selfies)).getAdapter().getCount() > 0);
    }

    @Test
    public void completedPeakWithoutASavedPictureIsShownAndShared() {
        // Peak 2's picture fails to download, so it has no saved file.
        server.failPath("/images/peak2_a.png");
        register();
        finishRide(2);
        finishRide(3);
        // Peak 3 has no pictures at all.
        DBHelper.getDatabase(app, null).getWritableDatabase().delete("peak_photo_table", "photo_table_peak_id = 3", null);
        drawer(R.id.nav_my_peaks);
        assertEquals("COMPLETE", cell(2, R.id.tv_status));
        // Sharing must work both for the peak without its file and for the one without any
        // picture.
        share(1);
        share(2);
    }

    @Test
    public void completedClimbIsSharedToFacebook() {
        register();
        finishRide(1);
        drawer(R.id.nav_my_peaks);
        Intent share = share(0);
        assertEquals("I've just completed another climb on Twenty Peaks Israel 2016", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text holds the peak's name and a link to its page, on two lines.
        assertEquals("Peak Mount Meron\nhttp://peaks.example/peak/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
