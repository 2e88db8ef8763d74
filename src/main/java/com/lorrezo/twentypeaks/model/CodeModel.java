/*
 * Single-field holder carrying one code string and no behaviour.
 */
package com.lorrezo.twentypeaks.model;

public class CodeModel {
    public String code;
}
