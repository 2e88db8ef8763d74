/*
 * Holder for a profile's id, name and email strings, with no behaviour.
 */
package com.lorrezo.twentypeaks.model;

public class FaceBookModel {

    public String id;

    public String name;

    public String email;
}
