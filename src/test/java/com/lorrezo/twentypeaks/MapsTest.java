/*
 * Tests the route tab of a peak and the big map of all peaks, using the map and marker lists the
 * test map exposes. The route tab's expected length is recomputed with Android's distance function
 * so it can be compared with the displayed text. The elevation graph is checked by rendering it to
 * a bitmap and looking for opaque pixels near its top right corner, both before and after the
 * graph is laid out at half its width. Other tests check that the profile marker follows location
 * fixes, that markers on the big map open their peaks, and that the big map opens with no peaks
 * and from MapActivity.
 */
package com.lorrezo.twentypeaks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.lorrezo.twentypeaks.activity.MapActivity;
import com.lorrezo.twentypeaks.classes.DBHelper;
import com.lorrezo.twentypeaks.fragments.BigMapFragment;
import com.lorrezo.twentypeaks.fragments.PeakFragment;
import com.lorrezo.twentypeaks.fragments.PeaksListFragment;
import com.lorrezo.twentypeaks.model.GPXModel;
import com.lorrezo.twentypeaks.views.GraphTrackView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route map tab and the big map. */
public class MapsTest extends AppDriver {

    private GoogleMap map() {
        return ((MapView) view(R.id.map)).getMap();
    }

    private double number(int id) {
        // Strips the units so texts such as "12.34 km" or "320.00 m" parse as numbers; "km" goes
        // first so no "k" is left behind.
        return Double.parseDouble(text(id).replace("km", "").replace("m", "").trim());
    }

    /**
     * Whether the elevation profile, drawn opaque (the guide lines are faint), reaches the top
     * right corner of the graph, where the route's summit belongs.
     */
    private boolean summitDrawnAtRightEnd() {
        GraphTrackView graph = view(R.id.track_view);
        // The graph is drawn into an ARGB bitmap and a box 8 pixels wide and 10 high is scanned,
        // from 16 to 9 pixels left of the right edge and 36 to 45 pixels down.
        Bitmap picture = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(picture));
        for (int x = graph.getWidth() - 16; x < graph.getWidth() - 8; x++) {
            for (int y = 36; y < 46; y++) {
                if (Color.alpha(picture.getPixel(x, y)) == 255) return true;
            }
        }
        return false;
    }

    private int locationReceivers() {
        int count = 0;
        // Each receiver whose filter has the location-updated action counts once, so receivers
        // left behind by a screen raise the count.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction("com.lorrezo.twentypeaks.location_updated")) count++;
        }
        return count;
    }

    @Test
    public void routeTabShowsTheRouteAndItsFigures() {
        register();
        tapRow(R.id.lv_peaks, 0);
        List<GPXModel> route = DBHelper.getSavedPeakByID(1, app).gpx;
        // The expected length is the sum of the distances between consecutive route points; e.g.
        // 5234 m is shown as "5.23 km".
        double length = 0;
        for (int i = 1; i < route.size(); i++) {
            float[] d = new float[1];
            Location.distanceBetween(route.get(i - 1).lat, route.get(i - 1).lon, route.get(i).lat, route.get(i).lon, d);
            length += d[0];
        }
        assertEquals(String.format("%.2f km", length / 1000), text(R.id.tv_total_distance));
        // The route climbs from 690 m to 1010 m without a descent.
        assertEquals("320.00 m", text(R.id.tv_total_ascend));
        // Speeds are only checked to be plausible, the maximum not below the average.
        assertTrue(number(R.id.tv_avg) > 5 && number(R.id.tv_avg) < 20);
        assertTrue(number(R.id.tv_max) >= number(R.id.tv_avg));
        // The polyline carries one point per route point.
        assertEquals(route.size(), map().getPolylines().get(0).getPoints().size());
        // The camera frames the whole route, from its start to the summit.
        assertEquals(32.9935, map().getCameraUpdate().getBounds().southwest.latitude, 1e-9);
        assertEquals(33.0075, map().getCameraUpdate().getBounds().northeast.latitude, 1e-9);
        // Start of the track, the peak's start point and the finish flag.
        assertEquals(3, map().getMarkers().size());
        // The elevation profile spans the graph, and is drawn anew when the graph changes size.
        assertTrue(summitDrawnAtRightEnd());
        GraphTrackView graph = view(R.id.track_view);
        // Laying out again at half the width must redraw the profile so its summit meets the new
        // right edge.
        graph.layout(graph.getLeft(), graph.getTop(), graph.getLeft() + graph.getWidth() / 2, graph.getBottom());
        assertTrue(summitDrawnAtRightEnd());

        // Counted before the big map opens so the return can be compared with it.
        int listening = locationReceivers();
        click(R.id.bt_map);
        assertTrue(screen() instanceof BigMapFragment);
        // On the big map the action bar button reads Back.
        assertEquals("Back", ((android.widget.Button) activity.getSupportActionBar().getCustomView().findViewById(R.id.bt_action)).getText());
        assertEquals(route.size(), map().getPolylines().get(0).getPoints().size());
        activity.onBackPressed();
        settle();
        assertTrue(screen() instanceof PeakFragment);
        // The peak screen and its map tab, shown again, listen to the location once each.
        assertEquals(listening, locationReceivers());
    }

    @Test
    public void profileMarkerFollowsTheRider() {
        register();
        startFirstPeak();
        // A running climb shows the current distance row.
        assertEquals(View.VISIBLE, view(R.id.ll_current_distance).getVisibility());
        // At the fifth point of the route the rider has climbed 95.6 m.
        fix(32.99867, 35.432313);
        assertEquals("95.60", text(R.id.tv_current_height));
        // The distance along the route is checked to lie between 0.8 and 1.2 km.
        assertTrue(number(R.id.tv_current_distance) > 0.8 && number(R.id.tv_current_distance) < 1.2);
    }

    @Test
    public void bigMapNumbersEveryPeakAndOpensTheTappedOne() {
        register();
        // The action bar button on the list opens the big map.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.bt_action).performClick();
        settle();
        assertTrue(screen() instanceof BigMapFragment);
        List<Marker> markers = map().getMarkers();
        // One marker per peak, six in all.
        assertEquals(6, markers.size());
        // Each marker stands on its peak's summit, the last point of the route.
        assertEquals(33.0075, markers.get(0).getPosition().latitude, 1e-9);
        // Tapping the second marker opens peak 2, whose title carries its number.
        assertTrue(map().performMarkerClick(markers.get(1)));
        settle();
        assertEquals("Mount Tabor #2", barTitle());
    }

    @Test
    public void bigMapOpensWhenNoPeakCouldBeSaved() {
        // With the peaks request failing, nothing is saved and the list stays empty; the big map
        // must still open, with no markers.
        server.failPath("/api/peaks");
        register();
        assertEquals(0, peaksList().getAdapter().getCount());
        activity.getSupportActionBar().getCustomView().findViewById(R.id.bt_action).performClick();
        settle();
        assertTrue(screen() instanceof BigMapFragment);
        assertEquals(0, map().getMarkers().size());
    }

    @Test
    public void backFromTheBigMapGoesToTheList() {
        register();
        activity.getSupportActionBar().getCustomView().findViewById(R.id.bt_action).performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertTrue(screen() instanceof PeaksListFragment);
    }

    @Test
    public void mapActivityOpensTheBigMapWithItsExtras() {
        register();
        Intent intent = new Intent(app, MapActivity.class);
        // MapActivity reads the peaks from this extra and marks each of the six.
        intent.putExtra("peaks", DBHelper.getAllPeaks(app));
        MapActivity mapActivity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        settle();
        MapView mapView = (MapView) mapActivity.findViewById(R.id.map);
        assertNotNull(mapView);
        assertEquals(6, mapView.getMap().getMarkers().size());
    }
}
