/*
 * Data holder for a country entry made of a numeric id, a name and an icon string.
 */
package com.lorrezo.twentypeaks.model;

public class CountryModel {

    public int id;

    public String name;

    public String icon;

}
