/*
 * Callback that reports a saved file's name together with the point id it belongs to.
 */
package com.lorrezo.twentypeaks.classes;

public interface ISaverCallback {
    void savedFile(String fileName, int pointID);
}
