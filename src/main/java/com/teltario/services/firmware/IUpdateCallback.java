/*
 * Receives update progress values, keyed by firmware type code.
 */
package com.teltario.services.firmware;

public interface IUpdateCallback {
    void onUpdateProgress(int type, int progress);
}
