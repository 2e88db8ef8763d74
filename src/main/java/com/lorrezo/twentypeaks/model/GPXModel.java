/*
 * One serializable route point holding latitude, longitude and elevation; getLatLng builds a new
 * map LatLng from lat and lon only.
 */
package com.lorrezo.twentypeaks.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class GPXModel implements Serializable {
    public double lat;
    public double lon;
    public double ele;

    public LatLng getLatLng(){
        return new LatLng(lat, lon);
    }
}
