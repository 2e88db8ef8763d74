/*
 * A splash screen shown while the app syncs with the server. It locks the drawer, hides the action
 * bar, fills a grid with selfies fetched from the server and starts SynchronizeService. Starting
 * the service waits for the location permission when that permission is not yet granted. The
 * service's start, done and fail broadcasts drive the screen: done or fail replaces this fragment
 * with PeaksListFragment. When offline, the fragment shows an alert and moves on at once.
 * Receivers are registered in onCreateView and removed in onDestroy.
 */
package com.lorrezo.twentypeaks.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.model.GPXModel;
import com.lorrezo.twentypeaks.model.PeakModel;
import com.lorrezo.twentypeaks.model.SelfieModel;
import com.lorrezo.twentypeaks.service.SynchronizeService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class LoadingFragment extends Fragment {

    GridView gv_selfies;
    TextView tv_sync;

    /**
     * Filled by loadPeaks; cahsePeak compares its size to spot the last peak.
     */
    ArrayList<PeakModel> peaks;
    /**
     * Starts empty so the grid shows nothing before the response arrives. The response replaces
     * the whole list, and the adapter reads this field on every call, so it sees the new list.
     */
    ArrayList<SelfieModel> selfies = new ArrayList<>();
    PicAdapter adapter;

    /**
     * Built when the fragment is constructed, so posts run on that thread's looper.
     */
    Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading_fragment, container, false);

        gv_selfies = (GridView) view.findViewById(R.id.gv_selfies);
        tv_sync= (TextView) view.findViewById(R.id.tv_inform);

        adapter = new PicAdapter();
        gv_selfies.setAdapter(adapter);

        ((MainActivity) getActivity()).lockDrawer(true);

        // No sync is attempted offline: the user gets the connection alert and the peaks list
        // replaces this screen immediately.
        if (!ApiHelper.isOnline(getActivity())) {
            showNoConnectionAlertToUser();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new PeaksListFragment()).commit();
        } else {
            loadSelfies();
            // Without them the sync starts from onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                getActivity().startService(new Intent(getActivity(), SynchronizeService.class));
            else
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
        ((MainActivity) getActivity()).lockDrawer(true);
        if (bar != null) {
            bar.hide();
        }

        // The actions SynchronizeService broadcasts. Each receiver registered here is
        // unregistered in onDestroy, so a new one needs both.
        getActivity().registerReceiver(onSyncStart, new IntentFilter(Broadcasts.SYNC_START));
        getActivity().registerReceiver(onSyncEnd, new IntentFilter(Broadcasts.SYNC_DONE));
        getActivity().registerReceiver(onSyncFail, new IntentFilter(Broadcasts.SYNC_FAIL));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * No internet connection ocured
     */
    private void showNoConnectionAlertToUser() {
        // The DarkDialog style themes the dialog. OK only dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkDialog);
        alertDialogBuilder.setMessage(getString(R.string.dialog_connection_error))
                .setCancelable(true);
        alertDialogBuilder.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Shown when the sync service reports failure; it reuses the connection error text.
     */
    private void showSyncFaildAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkDialog);
        alertDialogBuilder.setMessage(R.string.dialog_connection_error)
                .setCancelable(true);
        alertDialogBuilder.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void loadSelfies() {
        // Only an array response is handled; on any other outcome the grid stays as it was.
        ApiHelper.getAllSelfies(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Type type = new TypeToken<ArrayList<SelfieModel>>() {
                }.getType();
                selfies = new Gson().fromJson(response.toString(), type);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Local changes are uploaded first, and only on success are the peaks fetched again. The
     * photos and the database are then cleared and each peak is saved numbered 1 to n, so local
     * edits reach the server before the database is wiped. Any exception is printed and swallowed,
     * so a failure midway leaves only the peaks saved so far.
     */
    private void loadPeaks() {
        DBHelper.uploadChangesToServer(getActivity(), new DBHelper.DownloadCalback() {
            @Override
            public void success() {
                ApiHelper.getAllPeaks(getActivity(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        try {
                            Type type = new TypeToken<ArrayList<PeakModel>>() {
                            }.getType();
                            peaks = new Gson().fromJson(response.toString(), type);
                            DBHelper.removeAllPhotos(getActivity());
                            DBHelper.clearDB(getActivity());
                            for (int i = 0; i < peaks.size(); i++) {
                                cahsePeak(peaks.get(i), i + 1);
                            }
                            DBHelper.updateSelfieOnServer(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the peak with its gpx list as a JSON string. The number is 1-based, so with 3 peaks
     * the call with number 3 equals the size and posts the runnable once.
     */
    private void cahsePeak(PeakModel peakModel, int number) {
        Type type = new TypeToken<ArrayList<GPXModel>>() {
        }.getType();
        String json = new Gson().toJson(peakModel.gpx, type);
        DBHelper.savePeak(peakModel, json, getActivity());

        if (peaks.size() == number) {
            handler.post(runnable);
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    BroadcastReceiver onSyncStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Sync", "start");
            tv_sync.setText("Sync with server");
        }
    };

    /**
     * commitAllowingStateLoss is used because the broadcast can arrive after the state has been
     * saved, where commit() would throw IllegalStateException.
     */
    BroadcastReceiver onSyncEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Sync", "end");
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new PeaksListFragment()).commitAllowingStateLoss();
        }
    };

    /**
     * Shows the failure alert, switches ApiHelper to offline mode and then opens the peaks list.
     * Exceptions, such as the fragment being detached, are printed instead of crashing.
     */
    BroadcastReceiver onSyncFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                showSyncFaildAlertToUser();
                ApiHelper.setOfflineMode(getActivity());
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new PeaksListFragment()).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(onSyncEnd);
        getActivity().unregisterReceiver(onSyncStart);
        getActivity().unregisterReceiver(onSyncFail);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getActivity().startService(new Intent(getActivity(), SynchronizeService.class));
    }

    /**
     * Backs the selfie grid straight from the outer selfies field, using the position as the id.
     */
    class PicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selfies.size();
        }

        @Override
        public SelfieModel getItem(int position) {
            return selfies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled views are reused; a new item view is inflated only when none is supplied.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.image_item, parent, false);
            }

            ImageView iv_image = (ImageView) convertView.findViewById(R.id.iv_image);

            // Each selfie's photo path is appended to the site's base address and loaded
            // asynchronously by Picasso into the item's image.
            Picasso.with(getActivity()).load("http://summitride.example" + getItem(position).photo).into(iv_image);

            return convertView;
        }
    }
}
