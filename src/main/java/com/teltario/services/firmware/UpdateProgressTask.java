/*
 * Runnable that polls an update's progress file every two seconds and forwards the percentage to
 * an IUpdateCallback, starting with an initial report of 0.
 */
package com.teltario.services.firmware;

import android.os.SystemClock;
import android.text.TextUtils;

import com.teltario.servicescommon.Logging;

public class UpdateProgressTask implements Runnable {
    private static final String TAG = "FirmwareManager";

    private String mProgressPath;
    private IUpdateCallback mCallback;
    private int mType;
    /**
     * Volatile because stop() is called from a different thread than the one looping in run().
     */
    private volatile boolean mStop;

    UpdateProgressTask(int type, String filePath, IUpdateCallback callback) {
        mType = type;
        mProgressPath = filePath;
        mCallback = callback;
    }

    void stop() {
        mStop = true;
    }

    @Override
    public void run() {
        int progress = 0;

        // With no path, nothing is reported, not even the initial 0.
        if (TextUtils.isEmpty(mProgressPath)) {
            Logging.loge(TAG, "No Progress File path set");
            return;
        }

        mCallback.onUpdateProgress(mType, progress);
        // Polling ends on stop() or when progress reaches 100; higher readings are clamped, so a
        // reading of 120 is reported as 100 and ends the loop.
        while (!mStop && progress < 100) {
            progress = Math.min(FirmwareUtils.getUpdatingProgress(mProgressPath), 100);
            Logging.logd(TAG, "ForceUpdateRunnable, progress:" + progress);
            mCallback.onUpdateProgress(mType, progress);
            SystemClock.sleep(2 * 1000);
        }

    }

}
