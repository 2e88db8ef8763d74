/*
 * Holder for a single photo string and nothing else.
 */
package com.lorrezo.twentypeaks.model;

public class SelfieModel {

    public String photo;
}
