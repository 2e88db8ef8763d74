/*
 * Shows one peak with a map tab and an about tab, and drives a single action button that starts a
 * climb, stops it or sends the user to payments. The arguments bundle supplies the peak model, its
 * number and an opened flag, and is handed on unchanged to both tab fragments. onCreateView sets
 * the button's label, listener and enabled state from the stored current peak id, the opened flag
 * and the user's completion status, with later checks overriding earlier ones. While GPS is on, a
 * broadcast receiver keeps canStart up to date from location updates. onActionClick reads canStart
 * before it saves the peak to shared preferences and starts the location service, and
 * onFinishClick undoes both.
 */
package com.lorrezo.twentypeaks.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.ApiHelper;
import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.model.PeakModel;
import com.lorrezo.twentypeaks.service.GPSLocationService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment for Peak
 */
public class PeakFragment extends Fragment {

    FragmentTabHost fragmentTabHost;
    PeakModel model;
    /**
     * Shown in the title after " #". It is read from the "nn" argument.
     */
    int peakNumber = 0;
    Button bt_action;
    /**
     * When false, the action button only opens the payments screen.
     */
    boolean opened;
    LatLng endPoint = null;

    /**
     * Stays false until a location broadcast arrives within range, so a press before any fix is
     * treated as out of range.
     */
    boolean canStart = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_peak, container, false);

        // The later steps read model.id and model.user with no null check, so the bundle must hold
        // a "peak" entry.
        model = (PeakModel) getArguments().getSerializable("peak");
        peakNumber = getArguments().getInt("nn");
        opened = getArguments().getBoolean("opened");

        //TabHost
        fragmentTabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        fragmentTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        //add tab1
        View tab_head = LayoutInflater.from(getActivity()).inflate(R.layout.tab_header, null);
        ((TextView) tab_head.findViewById(R.id.tv_tab_text)).setText("MAP");
        // Both tabs get the same arguments bundle, so they see the same peak and flags as this
        // fragment.
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("map").setIndicator(tab_head), SmallMapFragment.class, getArguments());

        //add tab2
        tab_head = LayoutInflater.from(getActivity()).inflate(R.layout.tab_header, null);
        ((TextView) tab_head.findViewById(R.id.tv_tab_text)).setText("ABOUT");
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("about").setIndicator(tab_head), PeakAbout.class, getArguments());


        bt_action = (Button) view.findViewById(R.id.bt_action);


        //unlock drawer
        ((MainActivity) getActivity()).lockDrawer(false);

        //read action bar
        ActionBar bar = ((MainActivity) getActivity()).getSupportActionBar();
        // The bar setup runs only when MainActivity's action bar has a custom view. Otherwise the
        // title and the Share button are left as they are.
        if (bar != null && bar.getCustomView() != null) {
            bar.setDefaultDisplayHomeAsUpEnabled(false);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(true);

            Button bt_ab_action = (Button) bar.getCustomView().findViewById(R.id.bt_action);
            if (bt_ab_action != null) {
                bt_ab_action.setVisibility(View.GONE);
            }

            // The custom view's button becomes the Share button. The fragment's own bt_action,
            // found in this fragment's layout, is a separate view.
            Button bt_action = (Button) bar.getCustomView().findViewById(R.id.bt_action);
            if (bt_action != null) {
                bt_action.setVisibility(View.VISIBLE);
                bt_action.setText("Share");
                bt_action.setOnClickListener(onShareClick);
            }

            TextView tv_title = (TextView) bar.getCustomView().findViewById(R.id.tv_title);
            // For example, a peak named "Ridge" with number 3 gives the title "Ridge #3".
            if (tv_title != null && model != null)
                tv_title.setText(model.name + " #" + peakNumber);
        }

        SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getActivity());
        // A value of -1 is treated as no climb in progress, and the check further down then
        // enables the button for this peak.
        int peakID = sharedPrefsHelper.getCurrentPeakId();

        // If this peak is the one in progress, the button stops it. Otherwise it starts a climb,
        // but stays disabled while another peak is in progress.
        if (model.id == peakID) {
            bt_action.setText("STOP");
            bt_action.setOnClickListener(onFinishClick);
        } else {
            bt_action.setOnClickListener(onActionClick);
            bt_action.setEnabled(false);
        }

        if (peakID == -1)
            bt_action.setEnabled(true);

        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The receiver is registered only in this branch, which is why onDestroyView tolerates an
        // unregister failure.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(getActivity(), GPSLocationService.class);
            getActivity().startService(intent);

            getActivity().registerReceiver(locationBroadcast, new IntentFilter(Broadcasts.LOCATION_LISTENER_UPD));
        } else {
            showGPSDisabledAlertToUser();
        }

        // This replaces whichever listener was set above. An unopened peak's button therefore
        // always leads to payments, but it may still be disabled.
        if (!opened) {
            bt_action.setOnClickListener(onUnpaidClick);
        }

        boolean isComplete = false;

        // Completion comes only from the first user entry having status 1. An empty list leaves
        // isComplete false.
        if (model.user.size()>0){
            if (model.user.get(0).status == 1){
                isComplete = true;
            }else{
                isComplete = false;
            }
        }

        // This runs last, so a completed climb's button ends up disabled whatever state the
        // earlier steps left.
        if (isComplete){
            bt_action.setEnabled(false);
            bt_action.setText("Climb completed");
        }

        return view;
    }

    /**
     * The dialog can't be dismissed with Back. "Enable GPS" opens the system location settings,
     * and "Cancel" just closes the dialog.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Enable GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered with the view, only when GPS was on.
        try {
            getActivity().unregisterReceiver(locationBroadcast);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * The Location.distanceBetween call needs gpx to have at least one point and the LOCATION_DATA
     * extra to be present.
     */
    BroadcastReceiver locationBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LatLng latLng = intent.getParcelableExtra(Broadcasts.LOCATION_DATA);

            float[] results = new float[1];
            // Location.distanceBetween writes the distance in metres into results[0]. For example,
            // 42 m sets canStart true, while 60 m sets it false.
            Location.distanceBetween(model.gpx.get(0).lat, model.gpx.get(0).lon, latLng.latitude, latLng.longitude, results);

            // start is allowed within 50 meters of the first track point
            if (results[0] <= 50.0F) {
                canStart = true;
            } else {
                canStart = false;
            }
        }
    };

    /**
     * The payments fragment replaces this one in R.id.container, and the transaction is not added
     * to the back stack.
     */
    View.OnClickListener onUnpaidClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new EditionAndPaymentsFragment())
                    .commit();
        }
    };

    /**
     * Checks run in a fixed order: the season window first, then distance from the start, then
     * whether GPS is on. Only when all three pass is the climb started.
     */
    View.OnClickListener onActionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A parsed to_date means midnight at the start of that day in the device's time zone.
            // So a press later on that same day is already past dateEnd.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Date dateStart;
            Date dateEnd;
            try {
                dateStart = df.parse(model.from_date);
                dateEnd = df.parse(model.to_date);
            } catch (Exception e) {
                e.printStackTrace();

                // The 2016 season: October 1st 2016 to March 28th 2017 (this constructor counts
                // years from 1900).
                dateStart = new Date(2016 - 1900, 9, 1);
                dateEnd = new Date(2017 - 1900, 2, 28);
            }
            Date d = new Date();

            // A date after the end is checked first. A date before the start is checked only when
            // the season has not ended.
            if (d.getTime() > dateEnd.getTime()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DarkDialog);
                builder.setMessage("Challenge ended " + getFormattedDate(dateEnd) + ". Be sure to register next season.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            } else if (d.getTime() < dateStart.getTime()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DarkDialog);
                builder.setMessage("Challenge starts " + getFormattedDate(dateStart) + ". Keep on training...");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            } else {
                //do job

                if (!canStart) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DarkDialog);
                    builder.setMessage("Out of range, move to start point");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();


                } else {
                    LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // GPS is checked again here because it may have been switched off after the
                    // view was created.
                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        Intent intent = new Intent(getActivity(), GPSLocationService.class);
                        // The service is started with the "rout_support" extra set to true. The
                        // start in onCreateView sends no extras.
                        intent.putExtra("rout_support", true);

                        SharedPrefsHelper prefsHelper = new SharedPrefsHelper(getActivity());
                        // These stored values let onCreateView show STOP when the screen is
                        // rebuilt for this same peak. The end point is the last gpx point.
                        prefsHelper.setCurrentPeakId(model.id);
                        prefsHelper.setCurrentPeakStartPoint(new LatLng(model.start_lat, model.start_lon));
                        prefsHelper.setCurrentPeakEndPoint(model.gpx.get(model.gpx.size()-1).getLatLng());

                        getActivity().startService(intent);

                        ((Button) v).setText("STOP");
                        // v is the action button itself, so a second press now goes to the stop
                        // confirmation.
                        v.setOnClickListener(onFinishClick);

                        // Tab 0 is the map tab, the first one added in onCreateView.
                        if (fragmentTabHost.getCurrentTab() != 0)
                            fragmentTabHost.setCurrentTab(0);

                    } else {
                        showGPSDisabledAlertToUser();
                    }
                }
            }
        }
    };

    /**
     * The stop happens only after the user confirms with "Yes". "No" just closes the dialog.
     */
    View.OnClickListener onFinishClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkDialog);
            dialogBuilder.setMessage("End this climb?");

            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // STOP_UPDATES is broadcast before the service is stopped.
                    getActivity().sendBroadcast(new Intent(Broadcasts.STOP_UPDATES));
                    getActivity().stopService(new Intent(getActivity(), GPSLocationService.class));

                    dialog.dismiss();

                    SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getActivity());
                    // This clears the stored peak, then the button is left disabled with the label
                    // START.
                    sharedPrefsHelper.removePeakFromMemory();
                    bt_action.setEnabled(false);
                    bt_action.setText("START");

                    // The climb is also stopped through ApiHelper, passing null as the third
                    // argument.
                    ApiHelper.stopPeak(getActivity(), model.id, null);

                }
            });
            dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialogBuilder.show();
        }
    };

    View.OnClickListener onOutOfRange = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // nothing
        }
    };

    //Share
    View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends a plain-text share intent through a chooser. The subject holds the peak name
            // and the text holds a link ending in the peak id.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            share.putExtra(Intent.EXTRA_SUBJECT, "Twenty peaks: " + model.name);
            share.putExtra(Intent.EXTRA_TEXT, "http://summit-app.example/peak/" + model.id);

            startActivity(Intent.createChooser(share, "Share link!"));
        }
    };

    /**
     * Formats a date as the full English month name, the day with an ordinal suffix, and the year.
     * The day picks the suffix: 21 gives 21 % 10 = 1, so "st", while 22 gives "nd".
     */
    public String getFormattedDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // 11th, 12th and 13th take the "th" suffix
        if (day >= 11 && day <= 13) {
            return new SimpleDateFormat("MMMM d'th' yyyy", Locale.ENGLISH).format(date);
        }
        // Days 11 to 13 have already returned above. Without that check, 12 % 10 = 2 would give
        // "12nd".
        switch (day % 10) {
            case 1:
                return new SimpleDateFormat("MMMM d'st' yyyy", Locale.ENGLISH).format(date);
            case 2:
                return new SimpleDateFormat("MMMM d'nd' yyyy", Locale.ENGLISH).format(date);
            case 3:
                return new SimpleDateFormat("MMMM d'rd' yyyy", Locale.ENGLISH).format(date);
            // This covers the remainders 0 and 4 to 9, for example 30 % 10 = 0, so day 30 gets
            // "th".
            default:
                return new SimpleDateFormat("MMMM d'th' yyyy", Locale.ENGLISH).format(date);
        }
    }
}
