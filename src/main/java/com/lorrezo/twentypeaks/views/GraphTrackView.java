/*
 * Draws a GPX track's elevation profile as a polyline, with x following distance along the track
 * and y following height above the track's lowest point. It also draws three faint guide lines and
 * a bike pin at the current track index. Points come in through setPoints, and each size change or
 * drawTrack call rescales them into hPath and profilePoints. setPoint and setMarker choose the
 * current index, and the pin position is read from profilePoints. getCurrentDistance and
 * getCurrentElevation measure distance covered and total climb up to that index.
 */
package com.lorrezo.twentypeaks.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.lorrezo.twentypeaks.R;
import com.lorrezo.twentypeaks.classes.SharedPrefsHelper;
import com.lorrezo.twentypeaks.model.GPXModel;

import java.util.ArrayList;
import java.util.List;

public class GraphTrackView extends View {

    /**
     * Track points in order; each supplies lat, lon and ele in metres.
     */
    List<GPXModel> points = new ArrayList<>();

    /**
     * Inner drawing size in px, set by onSizeChanged; it stays zero until the first layout, so
     * drawTrack returns early before then.
     */
    double width, heigh;
    /**
     * Horizontal px per metre of ground distance, and vertical px per metre of elevation.
     */
    double metrixW, metrixH;
    double minHeight;

    Paint paint = new Paint();
    Paint backLinesPaint = new Paint();
    /**
     * Current track index, or -1 for none; it indexes both points and profilePoints.
     */
    int closeToPosition = -1;
    PointF markerPoint = null;
    /**
     * One screen vertex per track point, rebuilt by getPointsCoords.
     */
    List<PointF> profilePoints = new ArrayList<>();
    Path hPath = new Path();
    /**
     * Compared in setMarker with the stored current peak id; it stays -1 until setPeakId is
     * called.
     */
    int peakId = -1;

    public GraphTrackView(Context context) {
        super(context);

        init();
    }

    public GraphTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init(){
        paint.setColor(Color.parseColor("#ADADAF"));
        paint.setStrokeWidth(3);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);

        backLinesPaint.setStrokeWidth(2);
        backLinesPaint.setColor(Color.parseColor("#ADADAF"));
        backLinesPaint.setAlpha(80);
        backLinesPaint.setStyle(Paint.Style.STROKE);
    }

    public void setPoints(List<GPXModel> points){
        // Only swaps the list; hPath and profilePoints keep the old profile until drawTrack or a
        // size change.
        this.points = points;
    }

    public void setPeakId(int peakId){
        this.peakId = peakId;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the inner size used for scaling, not the full view size, and rebuilds the profile
        // at that size.
        heigh = h - 10;
        width = w - 20;
        drawTrack();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void setPoint(int point){
        // -1 is ignored, so an existing marker is kept; any other index must fall within the last
        // built profile.
        if(point != -1) {
            this.closeToPosition = point;
            this.markerPoint = calculateMarkerPoint(closeToPosition);
            invalidate();
        }
    }

    /**
     * Rebuilds the profile from the current size and points; call it after setPoints, since both
     * scales depend on them. Before layout, or with no points, there is nothing to draw yet.
     */
    public void drawTrack(){
        if(heigh == 0 || width == 0 || points.size() == 0)
            return;

        // For example, a width of 400 px over a 2000 m track gives 0.2 px per metre.
        metrixW = width / distance(points);
        metrixH = getHeightMetrix(points, heigh);

        hPath = getPointsCoords(points, metrixH, metrixW);
        invalidate();
    }

    public void setMarker(LatLng pos){

        int tmpPeakId = SharedPrefsHelper.getInstance(getContext()).getCurrentPeakId();
        // The marker only moves when the stored current peak is this view's peak.
        if(tmpPeakId == peakId) {
            this.closeToPosition = SharedPrefsHelper.getInstance(getContext()).getCurrentPeakPoint();
            if(closeToPosition != -1) {
                this.markerPoint = calculateMarkerPoint(closeToPosition);
                invalidate();
            } else {
                // With no stored index, scans the whole track and keeps the last point within 100
                // m of pos, so a later pass of a loop wins; if no point is that close, the index
                // stays -1 and markerPoint becomes null.
                for (int i = 0; i < points.size(); i++) {
                    float[] distance = new float[1];
                    Location.distanceBetween(points.get(i).lat, points.get(i).lon, pos.latitude, pos.longitude, distance);
                    if (distance[0] <= 100) {
                        closeToPosition = i;
                    }
                }

                this.markerPoint = calculateMarkerPoint(closeToPosition);
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw help lines
        canvas.drawLine(0, 35, canvas.getWidth(), 35, backLinesPaint);
        canvas.drawLine(0, canvas.getHeight()/2, canvas.getWidth(), canvas.getHeight()/2, backLinesPaint);
        canvas.drawLine(0, canvas.getHeight()-35, canvas.getWidth(), canvas.getHeight()-35, backLinesPaint);

        canvas.drawPath(hPath, paint);

        // The pin is decoded and scaled to 35 by 40 px on each draw, then shifted by half its
        // width and its full height so its tip sits on the vertex; a null markerPoint skips it
        // through the caught exception.
        if(closeToPosition > -1){
            try {
                Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bike_pin), 35, 40, true);
                canvas.drawBitmap(bmp, (float) (this.markerPoint.x - 17.5), this.markerPoint.y - 40, paint);
            } catch (NullPointerException e){
            }
        }
    }


    /**
     * Calculate total length of the path
     */
    private double distance(List<GPXModel> path) {
        double result = 0;
        // Adds the geodesic length of each consecutive pair; an empty or one-point list gives 0.
        for (int i = 0; i < path.size()-1; i++) {
            float[] results = new float[1];
            Location.distanceBetween(path.get(i).lat, path.get(i).lon, path.get(i+1).lat, path.get(i+1).lon, results);
            result += results[0];
        }
        return result;
    }

    /**
     * Calculate height to px ratio
     */
    private double getHeightMetrix(List<GPXModel> path, double viewHeight){
        double min = Double.MAX_VALUE;
        double max = 0;
        for(GPXModel model : path){
            if(model.ele > max){
                max = model.ele;
            }
            if(model.ele < min){
                min = model.ele;
            }
        }
        // Stored for getPointsCoords, which measures each y from this lowest elevation.
        minHeight = min;
        // Leaves 80 px for margins; e.g. view height 300 gives heigh 290, and 210 m of relief
        // gives 1 px per metre. A flat track has no relief to scale and is drawn along the bottom.
        return max > min ? (viewHeight - 80) / (max - min) : 0;
    }

    /**
     * Calculate distance from track start to the given position
     */
    private double calculateDistanceToPoint(List<GPXModel> path, int point, LatLng latLng) {
        float res[] = new float[1];
        double result = 0;
        // Adds the segments up to index point, then the straight line from that point to latLng;
        // for example, point 2 adds 0 to 1, 1 to 2, then 2 to latLng. point must be below the list
        // size.
        for(int i = 0; i < point; i++){
            float[] results = new float[1];
            Location.distanceBetween(path.get(i).lat, path.get(i).lon, path.get(i+1).lat, path.get(i+1).lon, results);
            result += results[0];
        }

        Location.distanceBetween(path.get(point).lat, path.get(point).lon, latLng.latitude, latLng.longitude, res);
        result+=res[0];
        return result;
    }

    private double calculateCurrentHeight(List<GPXModel> path, int point){
        double result = 0;

        // Sums only climbs, over segments that end at index point; e.g. point 3 adds the gains
        // from 0 to 1, 1 to 2 and 2 to 3.
        for(int i = 0; i < point; i++){
            if(path.get(i+1).ele <= path.get(i).ele){

            } else {
                result += path.get(i + 1).ele - path.get(i).ele;
            }
        }
        Log.d("CALC Total ascend:", "" + result);
        return result;
    }

    private Path getPointsCoords(List<GPXModel> path, double metrixH, double metrixW){
        Path gPath = new Path();
        profilePoints.clear();
        // The first vertex is placed at the 10 px left margin on the baseline, 40 px above the
        // inner bottom.
        profilePoints.add(new PointF(10, (float) heigh - 40));
        gPath.moveTo(10, (float) heigh - 40);
        for(int i = 1; i < path.size(); i++){
            float distance[] = new float[1];
            Location.distanceBetween(path.get(i-1).lat, path.get(i-1).lon, path.get(i).lat, path.get(i).lon, distance);
            double D = distance[0] * metrixW;
            // For example, with heigh 290 and 1 px per metre, a point 50 m above the minimum gives
            // 290 - 50 - 40 = 200.
            double H = heigh - (path.get(i).ele - minHeight) * metrixH  - 40;
            // Each x adds this segment's scaled length to the previous x, so profilePoints index i
            // matches track point i.
            profilePoints.add(new PointF(profilePoints.get(i-1).x + (float)D, (float) H));
            gPath.lineTo(profilePoints.get(i-1).x + (float)D, (float) H);
            // Refreshes the pin position during the rebuild, so the pin follows a resize.
            if(closeToPosition == i){
                markerPoint = new PointF(profilePoints.get(i-1).x + (float)D, (float) H);
            }
        }
        return gPath;
    }

    private PointF calculateMarkerPoint(int pointId){
        // Returns null for a negative index or an unbuilt profile; an index past the profile's end
        // throws.
        return pointId >= 0 && profilePoints.size() > 0 ? profilePoints.get(pointId) : null;
    }

    public double getCurrentDistance(LatLng latLng){
        // Returns 0 when no current index is set.
        return closeToPosition > -1 ? calculateDistanceToPoint(points, closeToPosition, latLng) : 0;
    }

    public double getCurrentElevation(){
        // Returns the total climb, not the current altitude, and 0 with no current index.
        return closeToPosition > -1 ? calculateCurrentHeight(points, closeToPosition) : 0;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }
}
