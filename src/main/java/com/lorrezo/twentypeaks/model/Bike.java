/*
 * Plain holder pairing a bike type label with an image resource id and a description text.
 */
package com.lorrezo.twentypeaks.model;

public class Bike {
    public String type;
    public int image_res;
    public String description;

    public Bike(String type, int image_res, String description) {
        this.type = type;
        this.image_res = image_res;
        this.description = description;
    }
}
