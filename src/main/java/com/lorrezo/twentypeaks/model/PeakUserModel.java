/*
 * Serializable progress record linking user_id and peak_id with a status, a photo and time fields.
 */
package com.lorrezo.twentypeaks.model;

import java.io.Serializable;

public class PeakUserModel implements Serializable {
    public int id;

    public int user_id;

    public int peak_id;

    public int status;

    public String photo;

    public long date;

    public String updated_at;
}
