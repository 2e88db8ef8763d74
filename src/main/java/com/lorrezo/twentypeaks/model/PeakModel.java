/*
 * Serializable record of one peak route, filled by Gson from the server's JSON array and saved
 * locally during sync. It nests user progress records, of which the sync reads only the first, and
 * the GPX point list that the tracking service matches positions against.
 */
package com.lorrezo.twentypeaks.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PeakModel implements Serializable {

    public int id;

    /**
     * Filled from the JSON key name_heb, not name.
     */
    @SerializedName("name_heb")
    public String name;

    public String description;

    public String description_heb;

    public int difficulty;

    public String season;

    public String from_date;

    public String to_date;

    public int status;

    public ArrayList<String> photos;

    public int country_id;

    public String bike_type;

    public double start_lat;

    public double start_lon;

    public String position;

    public int depth;

    public ArrayList<PeakUserModel> user;

    public ArrayList<GPXModel> gpx;

    public String updated_at;

    public boolean updated = false;
}
