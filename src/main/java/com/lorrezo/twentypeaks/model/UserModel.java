/*
 * Serializable user profile with identity, photo, country and bike choice, an int pay value, code,
 * auth key and date fields; country_id is a String here.
 */
package com.lorrezo.twentypeaks.model;

import java.io.Serializable;

public class UserModel implements Serializable {

    public int id;

    public String full_name;

    public String email;

    public String photo;

    public String country_id;

    public String bike_type;

    public int pay;

    public String code;

    public String auth_key;

    public long date;

    public String from_date;

    public String to_date;
}
