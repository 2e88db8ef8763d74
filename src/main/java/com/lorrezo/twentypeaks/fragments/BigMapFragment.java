/*
 * Shows either every peak as a numbered pin on a terrain map or one ride's GPX track as a cyan
 * line, choosing the mode by whether the arguments carry a "path" key. onCreateView reads the
 * arguments, builds the pin options ahead of time and asks the MapView for its map. The map is
 * only usable once onMapReadyCallback runs, which places the pins or draws the track and fits the
 * camera to them. Tapping a pin opens a PeakFragment for the peak at the same index in peakModels.
 * The fragment passes its lifecycle calls on to the MapView, and registers a location receiver at
 * creation and removes it in onDestroy when a current peak id is stored.
 */
package com.lorrezo.twentypeaks.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lorrezo.twentypeaks.MainActivity;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.Broadcasts;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.model.GPXModel;
import com.lorrezo.twentypeaks.model.PeakModel;

import java.util.ArrayList;

public class BigMapFragment extends Fragment {

    MapView mapView;
    /**
     * Options for the peak pins, built in onCreateView in peak order and turned into Marker
     * objects only once the map is ready.
     */
    ArrayList<MarkerOptions> markers = new ArrayList<>();
    /**
     * Markers in the order they were added to the map, which is the order of markers and
     * peakModels, so a marker's index here is its peak's index.
     */
    ArrayList<Marker> mark = new ArrayList<>();
    GoogleMap map;
    ArrayList<PeakModel> peakModels;
    ArrayList<GPXModel>  gpxModels = new ArrayList<>();
    MarkerOptions markerOptions;
    Marker smal_map_marker;
    /**
     * True when the arguments hold a "path" list; it chooses track mode over peak-list mode for
     * the whole life of the fragment.
     */
    boolean drawPath = false;
    /**
     * Peak whose start and finish get extra markers in track mode; stays null in peak-list mode.
     */
    PeakModel peak = null;
    /**
     * Set only when the receiver was registered, so onDestroy unregisters it only in that case.
     */
    boolean locationRegistered = false;


    /**
     * Used by the action bar button in both modes: it pops the back stack.
     */
    View.OnClickListener onListClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    BroadcastReceiver locationBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LatLng  location = intent.getParcelableExtra(Broadcasts.LOCATION_DATA);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.big_map_fragment, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs its own onCreate with the saved state before getMapAsync and the later
        // lifecycle forwards.
        mapView.onCreate(savedInstanceState);
        drawPath = getArguments().containsKey("path");
        if (!drawPath) {
            peakModels = (ArrayList<PeakModel>) getArguments().getSerializable("peaks");
            // Pin options are prepared here, before the map exists, so onMapReady only has to add
            // them.
            generateMarkers(peakModels);
        }
        if (drawPath) {
            gpxModels = (ArrayList<GPXModel>) getArguments().getSerializable("path");
            peak = (PeakModel) getArguments().getSerializable("peak");
        }

        markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.bike_pin), 35, 40, true)));

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).lockDrawer(false);

        // The map arrives asynchronously, so everything that touches map waits for
        // onMapReadyCallback.
        mapView.getMapAsync(onMapReadyCallback);
        // In peak-list mode the custom bar button reads "List" and the title is set; in track mode
        // the button reads "Back" and the title is left as it is. Both buttons pop the back stack.
        if (bar != null&&!drawPath) {
            bar.show();
            Button bt_action = (Button) bar.getCustomView().findViewById(R.id.bt_action);
            if (bt_action != null) {
                bt_action.setVisibility(View.VISIBLE);
                bt_action.setText("List");
                bt_action.setOnClickListener(onListClick);
            }
            TextView tv_title = (TextView) bar.getCustomView().findViewById(R.id.tv_title);
            if (tv_title != null) {
                tv_title.setText("Twenty peaks");
            }
        }else if (bar!=null&&drawPath){
            bar.show();
            Button bt_action = (Button) bar.getCustomView().findViewById(R.id.bt_action);
            if (bt_action != null) {
                bt_action.setVisibility(View.VISIBLE);
                bt_action.setText("Back");
                bt_action.setOnClickListener(onListClick);
            }

        }

        // The receiver is registered only when the stored current peak id is not -1, and the flag
        // records this for onDestroy.
        if (SharedPrefsHelper.getInstance(getActivity()).getCurrentPeakId() != -1) {
            getActivity().registerReceiver(locationBroadcast, new IntentFilter(Broadcasts.LOCATION_LISTENER_UPD));
            locationRegistered = true;
        }
        getActivity().getFragmentManager().popBackStackImmediate();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button pops the back stack, the same as the action bar button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // MapView does not follow the fragment lifecycle by itself, so each of these callbacks is
        // passed on to it.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    /**
     * Finds the peak by the marker's index in mark. For example, the third pin added has index 2,
     * so it opens peakModels.get(2) with nn = 3. opened is true for paying users and, for everyone
     * else, only for index 0. Returning true consumes the click, so the map's default click
     * handling does not run.
     */
    GoogleMap.OnMarkerClickListener onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            PeakModel peak = peakModels.get(mark.indexOf(marker));
            Bundle bundle = new Bundle();
            bundle.putSerializable("peak", peak);
            bundle.putInt("nn", mark.indexOf(marker) + 1);
            boolean opened = false;
            if (SharedPrefsHelper.getInstance(getActivity()).isPayedUser()) {
                opened = true;
            } else {
                if (mark.indexOf(marker) == 0) {
                    opened = true;
                }
            }
            bundle.putBoolean("opened", opened);
            PeakFragment peakFragment = new PeakFragment();
            peakFragment.setArguments(bundle);
            // Replaces this screen in the container; the transaction is not added to the back
            // stack.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, peakFragment).commit();
            return true;
        }
    };
    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            // The my-location layer needs either location permission; without one,
            // setMyLocationEnabled throws a SecurityException.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
            if (!drawPath) {
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                // Adding the pins in list order keeps mark aligned with peakModels for the click
                // listener.
                for (MarkerOptions markerOptions : markers) {
                    mark.add(googleMap.addMarker(markerOptions));
                    bounds.include(markerOptions.getPosition());
                }
                googleMap.setOnMarkerClickListener(onMarkerClickListener);
                // bounds.build() throws with no peaks, and moveCamera before the map view is laid
                // out; either leaves the camera where it is.
                try {
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(), 30);

                    googleMap.moveCamera(update);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                drawPeakPath(gpxModels);
            }
        }
    };

    /**
     * Draws the GPX points as one 6-pixel cyan polyline, puts a flat default marker on the first
     * point and fits the camera to all points with 30 pixels of padding. When peak is set, it then
     * adds a blue marker at the peak's start coordinates and a finish flag at the last point of
     * the peak's own gpx list. path must hold at least one point, because path.get(0) is read.
     */
    private void drawPeakPath(ArrayList<GPXModel> path){
        PolylineOptions polylineOptions = new PolylineOptions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (GPXModel model : path) {
            polylineOptions.add(model.getLatLng());
            bounds.include(model.getLatLng());
        }
        polylineOptions.width(6);
        polylineOptions.color(Color.CYAN);
        map.addPolyline(polylineOptions);
        map.addMarker(new MarkerOptions().position(path.get(0).getLatLng()).flat(true));
        try {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds.build(), 30);

            map.moveCamera(update);
        } catch (IllegalStateException e) {
            // the map view is not laid out yet
            e.printStackTrace();
        }
        if (peak != null) {
            map.addMarker(new MarkerOptions().position(new LatLng(peak.start_lat, peak.start_lon)).flat(true).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
        }

        if (peak != null) {
            // The finish flag is the finish_flag drawable scaled to 88 by 56 pixels.
            map.addMarker(new MarkerOptions().position(new LatLng(peak.gpx.get(peak.gpx.size() - 1).lat, peak.gpx.get(peak.gpx.size() - 1).lon)).flat(true).icon(
                    BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(
                            BitmapFactory.decodeResource(getResources(), R.drawable.finish_flag), 88, 56, true))
            ));
        }

    }

    /**
     * Numbers the peaks from 1 in list order and places each pin at the last point of that peak's
     * gpx list, so every peak needs a non-empty gpx list. It passes prepareMarker whether the
     * peak's user list is non-empty.
     */
    private void generateMarkers(ArrayList<PeakModel> items) {
        int i = 1;
        for (PeakModel peak : items) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(prepareMarker(i, peak.user.size() > 0)));
            markerOptions.position(peak.gpx.get(peak.gpx.size() - 1).getLatLng());
            markers.add(markerOptions);
            i++;
        }
    }

    /**
     * Draws icn_done scaled to 50 by 90 pixels into a new ARGB_8888 bitmap, then writes id in
     * white 25-pixel text starting at x 16 with its baseline at y 35; an id of 12 shows "12".
     */
    private Bitmap prepareMarker(int id, boolean isActived) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(50, 90, conf);
        Canvas canvas = new Canvas(bmp);

// paint defines the text color and size
        Paint paint = new Paint();
        paint.setTextSize(25);
        paint.setColor(Color.WHITE);

        canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icn_done), 50, 90, true), 0, 0, paint);
        canvas.drawText("" + id, 16, 35, paint);
        return bmp;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered; the flag and the catch
            // stop that from breaking onDestroy.
            if (locationRegistered) {
                getActivity().unregisterReceiver(locationBroadcast);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true in peak-list mode and false in track mode.
     */
    public boolean isBackToPeakList(){
        return !drawPath;
    }
}
