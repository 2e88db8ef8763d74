/*
 * Shows the signed-in user's peaks as a grid loaded from the local database, with counts of
 * completed and active peaks and an avatar that can be replaced. Tapping a cell opens a preview
 * overlay. Its buttons depend on the peak: "Register and pay" for inactive peaks, "Change photo"
 * and "Share" for completed ones, and "Peak info" otherwise. A new avatar or selfie comes from the
 * gallery or the camera, passes through an image crop and arrives in onActivityResult. There the
 * shared currentPeak field decides the target: null uploads the image as the user's avatar, a peak
 * stores it as that peak's selfie. The fields file, oldPhoto and mCurrentPhotoPath carry state
 * between starting a pick or capture and handling its result.
 */
package com.lorrezo.twentypeaks.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.model.PeakModel;
import com.lorrezo.twentypeaks.model.UserModel;
import com.lorrezo.twentypeaks.views.CircleImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.theartofdev.edmodo.cropper.CropImage;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * The grid, preview overlay and photo flow share the fields below, so every listener reads
 * whatever peak and paths the last tap or result left behind.
 */
public class MyPeaksFragment extends Fragment {

    GridView gv_peaks;
    TextView tv_username;
    TextView tv_active;
    TextView tv_completed;
    /**
     * The adapter reads this field directly, so updateData only has to replace the list and call
     * notifyDataSetChanged.
     */
    ArrayList<PeakModel> peaks = new ArrayList<>();
    PeaksAdapter adapter;
    CircleImageView civ_avatar;
    RelativeLayout fl_preview;
    ImageView iv_preview;
    Button bt_close;
    Button bt_peak_info;
    /**
     * Null means the next cropped image becomes the user's avatar; a peak means it becomes that
     * peak's selfie.
     */
    PeakModel currentPeak = null;
    FrameLayout fl_closed;
    TextView tv_peak_name;
    TextView tv_peak_time;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_peaks, container, false);

        tv_username = (TextView) view.findViewById(R.id.tv_user_name);
        tv_active = (TextView) view.findViewById(R.id.tv_active);
        tv_completed = (TextView) view.findViewById(R.id.tv_completed);
        gv_peaks = (GridView) view.findViewById(R.id.gv_pictures);
        civ_avatar = (CircleImageView) view.findViewById(R.id.civ_avatar);
        tv_peak_time = (TextView) view.findViewById(R.id.tv_peak_time);
        // The avatar is drawn with an overlay and caption so it reads as a button; its click
        // listener is set further down.
        civ_avatar.setOverlay(true);
        civ_avatar.setText("CHANGE PHOTO");
        // The adapter must exist before updateData runs, because updateData calls
        // notifyDataSetChanged on it.
        adapter = new PeaksAdapter();
        gv_peaks.setAdapter(adapter);
        gv_peaks.setOnItemClickListener(onItemClickListener);
        fl_preview = (RelativeLayout) view.findViewById(R.id.fl_preview);
        tv_username.setText(SharedPrefsHelper.getInstance(getActivity()).getUserName());

        iv_preview = (ImageView) view.findViewById(R.id.iv_prew);
        fl_closed = (FrameLayout) view.findViewById(R.id.fl_closed);
        bt_close = (Button) view.findViewById(R.id.bt_close);
        bt_peak_info = (Button) view.findViewById(R.id.bt_peak_nfo);
        tv_peak_name = (TextView) view.findViewById(R.id.tv_peak_name);

        // Needs civ_avatar, which was found above.
        loadImage();

        updateData();

        civ_avatar.setOnClickListener(onCircleViewClick);

        // Assumes the host is MainActivity and that its action bar uses a custom view holding
        // bt_action and tv_title.
        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
        ((MainActivity) getActivity()).lockDrawer(false);
        if (bar != null) {
            Button bt_action = (Button) bar.getCustomView().findViewById(R.id.bt_action);
            if (bt_action != null)
                bt_action.setVisibility(View.GONE);

            TextView tv_title = (TextView) bar.getCustomView().findViewById(R.id.tv_title);
            if (tv_title != null)
                tv_title.setText("My peaks");
        }

        return view;
    }

    /**
     * Reloads every peak from the database, refreshes the grid and recounts the two summary
     * figures.
     */
    private void updateData() {
        peaks = DBHelper.getAllPeaks(getActivity());
        adapter.notifyDataSetChanged();
        int complete = 0;
        int active = 0;
        // A peak counts as completed when its first user entry has status 1, and as active when
        // the peak itself has status 1. One peak can count toward both, or toward neither.
        for (PeakModel model : peaks) {
            if (model.user.size() > 0)
                if (model.user.get(0).status == 1)
                    complete++;
            if (model.status == 1)
                active++;
        }

        // Guards against the counters being missing from the layout.
        if (tv_active != null && tv_completed != null) {
            tv_completed.setText("Completed: " + complete);
            tv_active.setText("Active: " + active);
        }
    }

    private void pickupPhoto() {
        // Hides the preview first so the chooser is not shown over it.
        fl_preview.setVisibility(View.GONE);
        String[] items = {"Pick photo from gallery", "Capture photo"};

        AlertDialog.Builder bu = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the gallery and item 1 is the camera, matching the order of
                        // the items array.
                        if (which == 0)
                            picFromGalery();
                        if (which == 1)
                            takePhoto();
                        dialog.dismiss();
                    }
                });
        bu.show();
    }


    /**
     * The image file produced by the last crop result; it is reassigned on each result.
     */
    File file;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {


        // A cancelled pick can arrive with null data. The exception this causes is caught, so no
        // crop starts.
        if (requestCode == SELECT_PHOTO) {
            try {
                Uri imageURI = data.getData();
                // Forces a square crop and asks for a 1200 by 1200 result, matching the camera
                // path below.
                CropImage.activity(imageURI)
                        .setAspectRatio(1, 1)
                        .setFixAspectRatio(true)
                        .setRequestedSize(1200, 1200)
                        .start(getActivity(), this);
            } catch (Exception e) {
            }
        }

        if (requestCode == TAKE_PICTURE) {
            // Empty means no capture file was prepared, and a cancelled capture wrote nothing, so
            // there is nothing to crop.
            if (resultCode == Activity.RESULT_OK && !mCurrentPhotoPath.equals("")) {
                // mCurrentPhotoPath holds a file: URI string, so it has to be parsed as a URI
                // rather than used as a plain path.
                File photoPath = new File(URI.create(mCurrentPhotoPath));
                CropImage.activity(Uri.fromFile(photoPath))
                        .setAspectRatio(1, 1)
                        .setFixAspectRatio(true)
                        .setRequestedSize(1200, 1200)
                        .start(getActivity(), this);
            }
        }

        // The cropper's own result. On success the cropped file is moved into the app's
        // twenty_peaks folder before it is used.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                Bitmap thePick;
                try {
                    thePick = MediaStore.Images.Media
                            .getBitmap(getActivity().getContentResolver(), resultUri);

                    file = new File(result.getUri().getPath());
                    // moveFileToMDir returns a new timestamped path and deletes the cropper's copy
                    // once the move succeeds.
                    file = new File(moveFileToMDir(file.getPath()));
                    // A later result can overwrite the field file before the server answers, so
                    // the callbacks use this final copy.
                    final File resFile = file;

                    // With no peak selected, the image is uploaded as the user's avatar. The UI
                    // and preferences change only after the server accepts it.
                    if (currentPeak == null)
                        ApiHelper.updateUser(getActivity(), null, null, null, file, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                UserModel user = new Gson().fromJson(response.toString(), UserModel.class);
                                Uri uri = Uri.fromFile(resFile);
                                civ_avatar.setImageURI(uri);
                                // The stored avatar is the file: URI of the moved image; loadImage
                                // reads it back on the next view creation.
                                SharedPrefsHelper.getInstance(getActivity()).setUserAvatar(uri.toString());
                                Broadcasts.updateUserProfile(user, getActivity());
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                // A 400 or 401 response keeps the local file; any other failure
                                // deletes it.
                                if (statusCode != 401 && statusCode != 400) {
                                    if (resFile.exists()) {
                                        resFile.delete();
                                    }
                                }
                            }
                        });

                    if (currentPeak != null) {
                        // For a peak, the selfie is stored only locally, by its file: URI, and
                        // nothing is uploaded.
                        DBHelper.setLocalSelfie(getActivity(), currentPeak.id, false, Uri.fromFile(resFile).toString());

                        updateData();

                        // Removes the previous selfie, which onChangeSelfieClick recorded in
                        // oldPhoto before the picker opened.
                        if (new File(Uri.parse(oldPhoto).getPath()).exists()) {
                            new File(Uri.parse(oldPhoto).getPath()).delete();
                        }

                        // Clearing currentPeak makes the next avatar tap upload to the profile
                        // again unless a peak is chosen first.
                        currentPeak = null;
                    }
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }

        // Handles a crop that returns a bitmap in the "data" extra rather than a file. The bitmap
        // is saved to external storage first so it can be uploaded.
        if (requestCode == CROP_IMAGE) {
            try {
                Bundle extras = data.getExtras();
                final Bitmap thePick = (Bitmap) extras.getParcelable("data");

                file = createImageFile(thePick);

                // With no peak selected, the saved file is uploaded as the avatar, and the file is
                // deleted on any failure.
                if (currentPeak == null)
                    ApiHelper.updateUser(getActivity(), null, null, null, file, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            UserModel user = new Gson().fromJson(response.toString(), UserModel.class);
                            civ_avatar.setImageBitmap(thePick);
                            // Unlike the cropper branch, this stores a plain absolute path rather
                            // than a file: URI.
                            SharedPrefsHelper.getInstance(getActivity()).setUserAvatar(file.getAbsolutePath());
                            Broadcasts.updateUserProfile(user, getActivity());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    });

                // For a peak, the file is sent to the server as that peak's selfie. Only success
                // clears currentPeak and refreshes the grid.
                if (currentPeak != null) {
                    ApiHelper.setSelfie(currentPeak.id, file, getActivity(), new JsonHttpResponseHandler() {
                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            currentPeak = null;
                            updateData();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Binds each cell to the peak at the same index in peaks.
     */
    class PeaksAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return peaks.size();
        }

        @Override
        public PeakModel getItem(int position) {
            return peaks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because the list has no stable ids of its own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View pView = convertView;
            // Inflates a new cell only when there is no recycled one, and caches its views in a
            // ViewHolder stored as the tag.
            if (convertView == null) {
                pView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.my_peaks_griditem, parent, false);
                ViewHolder h = new ViewHolder();
                h.tv_peak_name = (TextView) pView.findViewById(R.id.tv_peak_name);
                h.tv_status = (TextView) pView.findViewById(R.id.tv_status);
                h.iv_photo = (ImageView) pView.findViewById(R.id.iv_peak);
                h.fl_closed = (FrameLayout) pView.findViewById(R.id.fl_closed);
                h.tv_total_time = (TextView) pView.findViewById(R.id.tv_total_time);
                pView.setTag(h);
            }
            ViewHolder h = (ViewHolder) pView.getTag();
            PeakModel peak = getItem(position);

            // Cells are numbered from 1, so position 0 shows as "1. name".
            h.tv_peak_name.setText((position + 1) + ". " + peak.name);
            h.tv_total_time.setVisibility(View.GONE);
            // Status 1 hides the lock overlay and status 0 shows it. The completed check below can
            // replace the pin text and background set here.
            if (peak.status == 1) {
                h.fl_closed.setVisibility(View.GONE);
                h.tv_status.setBackgroundResource(R.drawable.pin_active);
                h.tv_status.setText("ACTIVE");
            }

            if (peak.status == 0) {
                h.fl_closed.setVisibility(View.VISIBLE);
                h.tv_status.setBackgroundResource(R.drawable.pin_not_active);
                h.tv_status.setText("NOT ACTIVE");
            }


            boolean isComplete = false;

            // Completed cells show the user's selfie, or the first peak photo when there is none;
            // other cells show the newest peak photo. A cell with no picture shows the placeholder.
            if (peak.user.size() > 0) {
                if (peak.user.get(0).status == 1) {
                    isComplete = true;
                } else {
                    isComplete = false;
                }
            }

            if (isComplete) {
                // The first user entry's date is read as elapsed seconds. For example, 3725 gives
                // 01:02:05, and hours wrap at 24, so 90000 gives 01:00:00.
                long totalSeconds = peak.user.get(0).date;
                int seconds = (int) totalSeconds % 60;
                int minutes = (int) ((totalSeconds / 60) % 60);
                int hours = (int) ((totalSeconds / (60 * 60)) % 24);
                h.tv_total_time.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                h.tv_total_time.setVisibility(View.VISIBLE);
                if(!peak.user.get(0).photo.isEmpty()){
                    h.iv_photo.setImageURI(Uri.parse(peak.user.get(0).photo));
                } else if (peak.photos.size() > 0) {
                    h.iv_photo.setImageURI(Uri.parse(peak.photos.get(0)));
                } else {
                    h.iv_photo.setImageResource(R.drawable.noimage);
                }

                h.tv_status.setText("COMPLETE");
                h.tv_status.setBackgroundResource(R.drawable.pin_complete);
            } else {
                h.tv_total_time.setVisibility(View.GONE);
                h.tv_total_time.setText("");
                if(peak.photos.size() > 0) {
                    // A peak that is not completed shows its last photo, which is the newest.
                    h.iv_photo.setImageURI(Uri.parse(peak.photos.get(peak.photos.size() - 1)));
                } else {
                    h.iv_photo.setImageResource(R.drawable.noimage);
                }

            }

            // Stores the peak on the holder so the click listener can get it back from the tapped
            // cell.
            h.model = peak;
            return pView;
        }
    }

    /**
     * Fills the preview overlay for the tapped cell. Each tap resets the buttons to "Peak info"
     * and "Close" and then overrides them by status.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The holder comes from the tag set in getView, so view must be one of this adapter's
            // cells.
            ViewHolder v = (ViewHolder) view.getTag();
            fl_preview.setVisibility(View.VISIBLE);
            // Reuses the cell's current drawable instead of decoding the image again.
            iv_preview.setImageDrawable(v.iv_photo.getDrawable());
            bt_peak_info.setOnClickListener(null);
            tv_peak_time.setVisibility(View.GONE);

            currentPeak = null;
            currentPeak = v.model;
            bt_close.setOnClickListener(closeClick);
            bt_peak_info.setText("Peak info");
            bt_close.setText("Close");
            bt_peak_info.setOnClickListener(onPeakInfoClick);
            // An inactive peak swaps "Peak info" for a button that opens the payment screen, with
            // a back-stack entry so Back returns here.
            if (v.model.status == 0) {
                fl_closed.setVisibility(View.VISIBLE);
                bt_peak_info.setText("Register and pay");
                bt_peak_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditionAndPaymentsFragment paymentsFragment = new EditionAndPaymentsFragment();
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .addToBackStack("pay")
                                .replace(R.id.container, paymentsFragment)
                                .commit();
                    }
                });
            }
            // The lock overlay is hidden here and shown again below only for status 0.
            fl_closed.setVisibility(View.GONE);
            // A completed peak overrides the buttons set above, even an inactive one. Its buttons
            // become "Change photo" and "Share", and the elapsed time is shown.
            if (v.model.user.size() > 0) {
                if (v.model.user.get(0).status == 1) {
                    bt_peak_info.setText("Change photo");
                    currentPeak = v.model;
                    bt_peak_info.setOnClickListener(onChangeSelfieClick);
                    bt_close.setText("Share");
                    bt_close.setOnClickListener(onShareClick);
                    // Same seconds-to-clock conversion as the grid cell: 3725 shows 01:02:05.
                    long totalSeconds = currentPeak.user.get(0).date;
                    int seconds = (int) totalSeconds % 60;
                    int minutes = (int) ((totalSeconds / 60) % 60);
                    int hours = (int) ((totalSeconds / (60 * 60)) % 24);
                    tv_peak_time.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

                    tv_peak_time.setVisibility(View.VISIBLE);
                }
            }
            tv_peak_name.setText((position + 1) + ". " + v.model.name);

            if (currentPeak.status == 0)
                fl_closed.setVisibility(View.VISIBLE);
            // Tapping the preview image closes the overlay as well.
            iv_preview.setOnClickListener(closeClick);
        }
    };

    View.OnClickListener closeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fl_preview.setVisibility(View.GONE);
        }
    };

    /**
     * Shares a completed peak through the Facebook share dialog. It is attached only to completed
     * peaks, so user.get(0) exists.
     */
    View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SharePhoto photo;
            ArrayList<SharePhoto> photos = new ArrayList<>();

            // A stored selfie is decoded from its file: URI's path and cut to a 1200 by 630 band.
            if (!TextUtils.isEmpty(currentPeak.user.get(0).photo)) {
                photo = new SharePhoto.Builder()
                        .setBitmap(cropBitmap(BitmapFactory.decodeFile(Uri
                                .parse(currentPeak.user.get(0).photo).getPath()), 1200, 630))
                        .setCaption("Peak" + currentPeak.name)
                        .build();

                photos.add(photo);
            } else {
                // A peak picture that is not saved on the phone (its download failed) or missing
                // is shared as the placeholder.
                Bitmap peakPhoto = currentPeak.photos.isEmpty() ? null
                        : BitmapFactory.decodeFile(currentPeak.photos.get(currentPeak.photos.size() - 1));
                if (peakPhoto == null)
                    peakPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
                // Without a selfie, the last peak photo or the placeholder is scaled to a 480 by
                // 480 square.
                photo = new SharePhoto.Builder()
                        .setBitmap(Bitmap.createScaledBitmap(peakPhoto, 480, 480, true))
                        .build();
            }

            // Describes the peak as an Open Graph object of the app's own peak type, with its
            // name, chosen photo and a URL built from its id.
            ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                    .putString("og:type", "twentypeaks:peak")
                    .putString("og:title", "I've just completed another climb on Twenty Peaks Israel 2016")
                    .putString("fb:app_id", "YOUR_FACEBOOK_APP_ID")
                    .putString("og:description", "Peak " +
                            currentPeak.name)
                    .putPhoto("og:image", photo)
                    .putString("og:url", "http://peaks.example/peak/" + currentPeak.id)
                    .build();

            // The share is posted as a "reach" action whose object is the peak built above.
            ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                    .setActionType("twentypeaks:reach")
                    .putObject("twentypeaks:peak", object)
                    .build();

            ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                    .setPreviewPropertyName("twentypeaks:peak")
                    .setAction(action)
                    .build();

            ShareDialog.show(getActivity(), content);
        }
    };

    /**
     * Opens the photo chooser for the selected completed peak and records its current selfie so
     * the crop handler can delete it after the new one is stored.
     */
    View.OnClickListener onChangeSelfieClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickupPhoto();
            if (currentPeak != null)
                if (currentPeak.user.size() > 0) {
                    // An empty photo leaves oldPhoto as it was.
                    if (!currentPeak.user.get(0).photo.isEmpty()) {
                        oldPhoto = currentPeak.user.get(0).photo;
                    }
                }
        }
    };

    /**
     * Tapping the avatar clears currentPeak first, so the chosen image goes to the profile rather
     * than to the peak last previewed.
     */
    View.OnClickListener onCircleViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentPeak = null;
            pickupPhoto();
        }
    };

    /**
     * Opens the peak detail screen, passing the peak, its 1-based number and whether its details
     * are unlocked.
     */
    View.OnClickListener onPeakInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("peak", currentPeak);
            // indexOf returns -1 when currentPeak is not in the list, which gives nn 0 and, for an
            // unpaid user, a locked peak.
            int pos = peaks.indexOf(currentPeak);
            bundle.putInt("nn", pos + 1);
            boolean opened;
            // Paid users see every peak unlocked; other users only the first one in the list.
            if(SharedPrefsHelper.getInstance(getActivity()).isPayedUser()) {
                opened = true;
            } else {
                if(pos == 0)
                    opened = true;
                else
                    opened = false;
            }

            bundle.putBoolean("opened", opened);
            PeakFragment peakFragment = new PeakFragment();
            peakFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .addToBackStack("peak_about")
                    .replace(R.id.container, peakFragment)
                    .commit();
        }
    };

    /**
     * Caches a cell's views and its peak. getView writes it and the item click handler reads it.
     */
    static class ViewHolder {
        TextView tv_peak_name;
        TextView tv_status;
        TextView tv_total_time;
        FrameLayout fl_closed;
        ImageView iv_photo;
        PeakModel model;
    }

    /**
     * These request codes tell onActivityResult which step a result belongs to.
     */
    final int SELECT_PHOTO = 1233;
    final int CROP_IMAGE = 1234;
    final int TAKE_PICTURE = 2804;
    /**
     * Path of the selfie being replaced; it stays set until overwritten by the next change-photo
     * tap.
     */
    private String oldPhoto = "";

    /**
     * The result arrives as SELECT_PHOTO and goes on to the cropper.
     */
    private void picFromGalery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /**
     * Writes the bitmap as a full-quality JPEG named by the current time in milliseconds at the
     * root of external storage. On a write failure the exception is only logged and the same path
     * is still returned.
     */
    private File createImageFile(Bitmap bmp) {
        String filename = Environment.getExternalStorageDirectory() + File.separator + System.currentTimeMillis() + ".jpg";
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new File(filename);
    }

    /**
     * Builds a target in the twenty_peaks folder named by the current time in milliseconds, and
     * copies only when that name is not taken. The path is returned either way.
     */
    private String moveFileToMDir(String fromfile) {
        String path = Environment.getExternalStorageDirectory() + "/twenty_peaks/" + new Date().getTime() + ".jpg";
        File toFile = new File(path);
        if (!toFile.exists()) {
            moveFile(fromfile, path);
        }
        return path;
    }

    /**
     * Moves a file by copying it in 1 KB chunks and then deleting the source. Any exception is
     * only logged, and a failure before the delete leaves the source in place.
     */
    private void moveFile(String inputFile, String outputPath) {

        InputStream in;
        OutputStream out;
        try {

            File outputFile = new File(outputPath);
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = (in.read(buffer))) != -1) {
                out.write(buffer, 0, read);
            }
            // Both streams are closed only on the success path; the catch blocks do not close
            // them.
            in.close();

            // write the output file
            out.flush();
            out.close();

            // delete the original file
            new File(inputFile).delete();
        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Shows the avatar saved in preferences, or the placeholder when none is stored, and reports
     * which one it used.
     */
    private boolean loadImage() {
        boolean loaded;
        if (!TextUtils.isEmpty(SharedPrefsHelper.getInstance(getActivity()).getUserAvatar())) {
            civ_avatar.setImageURI(Uri.parse(SharedPrefsHelper.getInstance(getActivity()).getUserAvatar()));
            loaded = true;
        } else {
            civ_avatar.setImageResource(R.drawable.noimage);
            loaded = false;
        }


        return loaded;
    }

    /**
     * Launches the camera once the camera permission is granted. Without it, a request is made
     * unless a rationale should be shown, in which case nothing happens.
     */
    private void takePhoto() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)) {
            } else {
                // The answer arrives in onRequestPermissionsResult, which calls this method again.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Starts only when some app can handle the capture intent.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile;
                try {
                    // Also stores the file's URI in mCurrentPhotoPath, which the TAKE_PICTURE
                    // result reads.
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    return;
                }
                if (photoFile != null) {
                    // The camera writes its full-size image to this file, not to the result
                    // intent. Another app is given the file through the provider, not a file: URI.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                            "com.lorrezo.twentypeaks.fileprovider", photoFile));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // A camera-facing hint that camera apps may ignore.
                    takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    startActivityForResult(takePictureIntent, TAKE_PICTURE);
                }
            }
        }
    }


    /**
     * Cuts a w by h band from the middle of the image. For a 1600 by 1600 image with w 1200 and h
     * 630, resize gives 1200 by 1200 and the band starts at y = 600 - 315 = 285.
     */
    private Bitmap cropBitmap(Bitmap srcBmp, int w, int h) {

        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {
            Bitmap rBmp = resize(srcBmp, w, w);
            dstBmp = Bitmap.createBitmap(rBmp, 0, rBmp.getHeight() / 2 - h / 2, w, h);
        } else {
            // Taller images skip resize and scale only the height to h.
            Bitmap tmp = Bitmap.createScaledBitmap(srcBmp, srcBmp.getWidth(), h, true);
            dstBmp = Bitmap.createBitmap(tmp,
                    0, srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2, w, h);
        }
        return dstBmp;

    }

    /**
     * Scales the image to fit the given box while keeping its aspect ratio. Non-positive bounds
     * return the image unchanged.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // A wide box fixes the height and derives the width. Otherwise the width is fixed and
            // the height is derived: 1200 by 1200 on a 2:1 image gives 1200 by 600.
            if (ratioMax > 1f) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs the check again whatever the result, so a granted permission goes straight on to
        // launching the camera.
        takePhoto();
    }

    /**
     * Empty until createImageFile succeeds; after that it holds a file: URI string.
     */
    String mCurrentPhotoPath = "";

    /**
     * Creates a uniquely named empty JPEG in the public Pictures folder for the camera to write
     * into.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Stored as a file: URI because the TAKE_PICTURE handler parses it with URI.create.
        mCurrentPhotoPath = "file://" + image.getAbsolutePath();
        return image;
    }
}
