/*
 * Runs on the main looper and turns the latest AIO dock state and name, recorded by
 * AIODockStateObserver, into a sticky AIO_EVENT broadcast. DockManagerService's AIO receiver then
 * converts that broadcast into its own handler message. Message code 0 is the only one acted on.
 * Until the device is provisioned, the handler re-posts code 0 to itself every 10 seconds instead
 * of broadcasting.
 */
package com.teltario.services.dock;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Slog;

import com.teltario.servicescommon.Logging;

class AIODockStateHandler extends Handler {

    AIODockStateObserver observer;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Locks the same monitor that onUEvent holds while writing the state and name, so
                // the two values are read as one consistent pair.
                synchronized (observer) {

                    Logging.logi(AIODockStateObserver.TAG,
                            "AIO Dock state changed: " + observer.mAIODockState + " name: " + observer.mAIODockName);

                    final boolean provisioned = Settings.Global.getInt(observer.mContext.getContentResolver(),
                            Settings.Global.DEVICE_PROVISIONED, 0) != 0;
                    // Each new uevent removes pending code-0 messages before posting a fresh one.
                    // A queued retry is therefore dropped and replaced, and the next run reads
                    // whatever state is current.
                    if (!provisioned) {
                        Slog.i(AIODockStateObserver.TAG, "Device not provisioned, skipping dock broadcast");
                        // Retry later until the device is provisioned.
                        observer.mHandler.sendEmptyMessageDelayed(0, 10000);
                        break;
                    }

                    Intent intent = new Intent("android.intent.action.AIO_EVENT");
                    // Only the newest undelivered AIO_EVENT is kept for receivers. Being sticky,
                    // it is also handed to receivers that register later.
                    intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                    intent.putExtra("android.intent.extra.AIO_STATE", observer.mAIODockState);
                    intent.putExtra("android.intent.extra.AIO_NAME", observer.mAIODockName);
                    observer.mContext.sendStickyBroadcast(intent);
                }
            default:
                break;
        }
    }
}
