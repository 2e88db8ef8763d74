/*
 * Shows one peak's GPX track: it draws the track as a cyan polyline on a terrain map with markers,
 * feeds the points to an elevation graph, and fills text views with total distance, total ascent,
 * average grade and maximum grade. The peak arrives serialized under "peak" in the arguments. Its
 * gpx list becomes the shared path that onCreateView, the map-ready callback, the click listener
 * and the stat helpers all read. While the view exists, location broadcasts move the graph's
 * marker and show the current distance and height. Tapping the map button swaps in BigMapFragment
 * with the same path and peak.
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
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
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
import com.lorrezo.twentypeaks.views.GraphTrackView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SmallMapFragment extends Fragment {

    MapView mapView;
    GoogleMap map;
    /**
     * Replaced by the peak's own gpx list in onCreateView, so every method here works on that one
     * list.
     */
    List<GPXModel> path = new ArrayList<>();
    MarkerOptions markerOptions;
    GraphTrackView trackView;
    /**
     * tv_total_height and tv_t_distance repeat the ascent and distance totals with the unit text
     * removed.
     */
    TextView tv_max, tv_avg, tv_total_distance, tv_total_ascend, tv_current_distance, tv_current_height, tv_t_distance, tv_total_height;
    PeakModel model;
    Marker smal_map_marker;
    Location location;

    View ll_curent_height, ll_current_distance;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_map_small, container, false);

        // The arguments must hold a PeakModel under "peak". If the key is missing, model is null
        // and reading model.gpx below throws.
        model = (PeakModel) getArguments().getSerializable("peak");

        mapView = (MapView) v.findViewById(R.id.map);

        // Initialises the Maps SDK so the BitmapDescriptorFactory calls can run here, before the
        // map itself is ready.
        MapsInitializer.initialize(this.getActivity().getApplicationContext());

        markerOptions = new MarkerOptions();
        // Decodes the bike pin drawable and scales it to 35 by 40 pixels, filtered.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.bike_pin), 35, 40, true)));


        tv_total_distance = (TextView) v.findViewById(R.id.tv_total_distance);
        tv_total_ascend = (TextView) v.findViewById(R.id.tv_total_ascend);
        tv_current_height = (TextView) v.findViewById(R.id.tv_current_height);
        tv_current_distance = (TextView) v.findViewById(R.id.tv_current_distance);
        tv_total_height = (TextView) v.findViewById(R.id.tv_height);
        tv_t_distance = (TextView) v.findViewById(R.id.tv_t_distance);
        tv_avg = (TextView) v.findViewById(R.id.tv_avg);
        tv_max = (TextView) v.findViewById(R.id.tv_max);

        trackView = (GraphTrackView) v.findViewById(R.id.track_view);

        // MapView needs the fragment lifecycle forwarded to it: onCreate here, then onResume,
        // onPause, onSaveInstanceState, onLowMemory and onDestroyView below.
        mapView.onCreate(savedInstanceState);

        SharedPrefsHelper.getInstance(getActivity()).getCurrentPeakId();

        ll_curent_height = v.findViewById(R.id.ll_current_height);
        ll_current_distance = v.findViewById(R.id.ll_current_distance);

        // This is the same list object as model.gpx, not a copy. It must be non-empty, because the
        // finish-point broadcast below reads its last element.
        path = model.gpx;

        // Uses the default locale, so a decimal comma is turned into a dot. For example 123.456
        // becomes "123.46 m".
        tv_total_ascend.setText(String.format("%.2f", calculateTotalAscend(path)).replace(",", ".") + " m");

        // Copies the ascent text minus the "m", leaving "123.46 " with its trailing space.
        tv_total_height.setText(tv_total_ascend.getText().toString().replace(",", ".").replace("m", ""));

        // The callback can run after this method returns, so map stays null until then; the
        // location receiver checks for that.
        mapView.getMapAsync(onMapReadyCallback);

        // Writes tv_avg and tv_max, so it has to run after those views are looked up.
        calculateMaxAndAVGAngle(path);

        // Announces the last track point as the finish point to whoever listens for that
        // broadcast.
        getActivity().sendBroadcast(Broadcasts.updFinishPoint(path.get(path.size() - 1).getLatLng()));

        // Registered on each view creation; it is unregistered in onDestroyView.
        getActivity().registerReceiver(locationBroadcast, new IntentFilter(Broadcasts.LOCATION_LISTENER_UPD));

        v.findViewById(R.id.bt_map).setOnClickListener(onMapClick);

        // The cast assumes the fragment is hosted by MainActivity.
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        return v;
    }

    /**
     * Opens the full-size map for the same track.
     */
    View.OnClickListener onMapClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BigMapFragment fragment = new BigMapFragment();
            Bundle b = new Bundle();
            // The cast succeeds only if the list object itself implements Serializable.
            b.putSerializable("path", (Serializable) path);
            b.putSerializable("peak", model);
            fragment.setArguments(b);
            // Added to the back stack as "map", so Back brings this fragment back and onCreateView
            // runs again, registering the receiver anew.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack("map").commit();
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Expects a LatLng parcelable under LOCATION_DATA. Any exception thrown while handling it is
     * caught and printed, so a bad update only leaves the views unchanged.
     */
    BroadcastReceiver locationBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                LatLng place = intent.getParcelableExtra(Broadcasts.LOCATION_DATA);

                trackView.setMarker(place);

                // The value from the graph is divided by 1000 and shown with two decimals. For
                // example 2345.0 is shown as "2.35".
                tv_current_distance.setText(String.format("%.2f", trackView.getCurrentDistance(place) / 1000.0).replace(",", "."));
                tv_current_height.setText(String.format("%.2f", trackView.getCurrentElevation()).replace(",", "."));

                SharedPrefsHelper.getInstance(getActivity()).getCurrentPeakId();

                // The current distance and height rows stay in their layout state until the first
                // location update arrives.
                ll_current_distance.setVisibility(View.VISIBLE);
                ll_curent_height.setVisibility(View.VISIBLE);

                if (map != null) {

                    // The stored point is restored on the graph only once the map is ready and
                    // this peak is the one saved as current in preferences.
                    if (model.id == SharedPrefsHelper.getInstance(getActivity()).getCurrentPeakId()) {
                        trackView.setPoint(SharedPrefsHelper.getInstance(getActivity()).getCurrentPeakPoint());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Balances the registration done in onCreateView. Because both calls share one try, a
            // failed unregister also skips mapView.onDestroy.
            getActivity().unregisterReceiver(locationBroadcast);
            mapView.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {

        @Override
        public void onMapReady(GoogleMap googleMap) {

            // Stored in the field so the location receiver can tell that the map is ready.
            map = googleMap;

            if (map != null) {

                // All map setup shares one try; a failure at any step skips every step after it,
                // including the markers. Framing the camera has its own.
                try {
                    map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                    PolylineOptions polylineOptions = new PolylineOptions();

                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                    // Each point goes into both the line and the camera bounds, in track order.
                    for (GPXModel track : path) {
                        polylineOptions.add(track.getLatLng());
                        bounds.include(track.getLatLng());
                    }

                    polylineOptions.width(6);
                    polylineOptions.color(Color.CYAN);

                    map.addPolyline(polylineOptions);

                    // The my-location layer is turned on only when fine or coarse location
                    // permission has already been granted.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }

                    // bounds.build() throws if no point was included, and moveCamera before the
                    // map view is laid out; either leaves the camera where it is. The 30 is
                    // padding in pixels.
                    try {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 30);

                        map.moveCamera(cu);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }

                    // For example 12345.6 m becomes "12.35 km".
                    tv_total_distance.setText(String.format("%.2f km", distance(path) / 1000).replace(",", "."));

                    tv_t_distance.setText(tv_total_distance.getText().toString().replace("km", ""));

                    // A default-style marker at the first track point.
                    map.addMarker(new MarkerOptions().position(path.get(0).getLatLng()).flat(true));

                    // The points and peak id are set before drawTrack so the graph is drawn from
                    // them.
                    trackView.setPoints(path);
                    trackView.setPeakId(model.id);
                    trackView.drawTrack();

                    // Same current-peak check as in the location receiver, so a saved point shows
                    // as soon as the graph is drawn.
                    if (model.id == SharedPrefsHelper.getInstance(getActivity()).getCurrentPeakId()) {
                        trackView.setPoint(SharedPrefsHelper.getInstance(getActivity()).getCurrentPeakPoint());
                    }

                    // The start marker comes from the peak's start coordinates, not from the
                    // track.
                    map.addMarker(new MarkerOptions().position(new LatLng(model.start_lat, model.start_lon))
                            .flat(true)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                    // Finish flag at the last gpx point, scaled to 88 by 56 pixels.
                    map.addMarker(new MarkerOptions().position(new LatLng(model.gpx.get(model.gpx.size() - 1).lat, model.gpx.get(model.gpx.size() - 1).lon))
                            .flat(true)
                            .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.finish_flag), 88, 56, true))));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Sums the Location.distanceBetween metres over consecutive point pairs. A path with fewer
     * than two points gives 0.
     */
    private double distance(List<GPXModel> path) {
        double distance = 0;
        for (int i = 0; i < path.size() - 1; i++) {

            float[] dist = new float[1];
            Location.distanceBetween(path.get(i).lat, path.get(i).lon, path.get(i + 1).lat, path.get(i + 1).lon, dist);

            distance += dist[0];
        }

        return distance;
    }

    /**
     * Adds only rises between consecutive points and ignores drops. For example, elevations 100,
     * 120, 110, 130 give 20 + 20 = 40.
     */
    private double calculateTotalAscend(List<GPXModel> path) {
        double totalAscend = 0;
        for (int i = 0; i < path.size() - 1; i++) {
            if (path.get(i + 1).ele > path.get(i).ele) {
                totalAscend += path.get(i + 1).ele - path.get(i).ele;
            }
        }

        Log.d("CALC Total ascend:", "" + totalAscend);
        return totalAscend;
    }

    /**
     * Average grade over climbing segments: total rise divided by total slope length, times 100.
     * The loop stops at size - 2, so the final segment is never counted.
     */
    private void calculateMaxAndAVGAngle (List<GPXModel> path) {
        double maxAngle = 0;
        double summA = 0;
        double summEle = 0;

        for(int i = 1; i < path.size() - 1; i++) {
            // Descending segments are skipped; flat ones still count, with zero rise.
            if (path.get(i).ele < path.get(i - 1).ele) {
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(path.get(i - 1).lat, path.get(i - 1).lon, path.get(i).lat, path.get(i).lon, distance);

            Log.i("debug distance", "" + distance[0]);

            // A^2 = b^2 + c^2  //
            double A = Math.sqrt(Math.pow(path.get(i).ele - path.get(i - 1).ele, 2) + Math.pow(distance[0], 2));

            // Guards the division below when two points coincide.
            if (A == 0)
                continue;

            summA += A;

            summEle += path.get(i).ele - path.get(i - 1).ele;

            double angle = (path.get(i).ele - path.get(i - 1).ele) / A;

            Log.i("debug ele", "" + (path.get(i).ele - path.get(i - 1).ele));

            if (angle > maxAngle)
                maxAngle = angle;
        }
        // With no counted segment this is 0/0, which is NaN. For one segment with a rise of 3 and
        // a length of 4, A is 5, giving 0.6 and "60.00".
        double averageAngle = summEle / summA;

        // Removes any minus sign and shows NaN as "0".
        tv_avg.setText(String.format("%.2f", averageAngle * 100).replace(",", ".").replace("-", "").replace("NaN", "0"));
        tv_max.setText(String.format("%.2f", calculateMax(path)).replace(",", "."));
    }

    /**
     * Maximum grade, measured over stretches of at least 100 m so that close points cannot inflate
     * it. The result is 0 when no stretch qualifies or none climbs.
     */
    private double calculateMax(List<GPXModel> path){
        double max = 0;
        float[] distance;
        double deltaH;
        double b;
        double angle;
        int j = 0;

        // compare each point with the last point at least 100 m before it
        for(int i = 1; i < path.size() - 1; i++){
            distance = new float[1];

            // j is the anchor point; it starts at the first point and moves only when a stretch is
            // measured.
            Location.distanceBetween(path.get(j).lat, path.get(j).lon, path.get(i).lat, path.get(i).lon, distance);

            if(distance[0] < 100)
                continue;

            // Example: from an anchor at 500 m elevation to a point 150 m away at 515 m, b is the
            // square root of 22725, about 150.75. The ratio is 15 / 150.75, about 0.0995, which is
            // returned as 9.95.
            b = Math.sqrt(Math.pow(path.get(i).ele - path.get(j).ele, 2) + Math.pow(distance[0], 2)); //hypotenuse
            angle = (path.get(i).ele - path.get(j).ele) / b;
            if(angle > max){
                max = angle;
            }

            // The next stretch starts here, so the measured stretches follow one another without
            // overlapping.
            j = i;
        }

        return max * 100;
    }

}
