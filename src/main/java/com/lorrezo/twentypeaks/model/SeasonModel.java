/*
 * Season window whose from_date and to_date strings are parsed on demand as yyyy-MM-dd dates. Both
 * getters print the stack trace and return null when parsing fails.
 */
package com.lorrezo.twentypeaks.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SeasonModel {

    public String status;

    public String from_date;

    public String to_date;

    public Date getFromDate(){

        Date date = null;
        try {
            // Parsing starts at the beginning of the string in the default time zone, and text
            // after the day is ignored; a null or malformed from_date lands in the catch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
             date = dateFormat.parse(from_date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    public Date getToDate(){

        Date date = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
             date = dateFormat.parse(to_date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }
}
