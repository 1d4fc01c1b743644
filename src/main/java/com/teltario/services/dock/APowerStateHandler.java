/*
 * Runs on the main looper and acts on accessory power codes that APowerUEventObserver posts as
 * message 0 with the code in arg1. While the device is unprovisioned, the same code is re-posted
 * after 10 seconds. Once provisioned, any nonzero code is broadcast as ACCESSORY_POWER_EVENT and
 * then mapped to an action. Code 2 puts the screen to sleep. Codes 3 and 4 start
 * DockManagerService with the REQUEST_SHUTDOWN action, which runs the timed shutdown sequence
 * there.
 */
package com.teltario.services.dock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Slog;

import com.teltario.servicescommon.Logging;

class APowerStateHandler extends Handler {

    APowerUEventObserver observer;

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                    synchronized (this) {
                        // The code arrives in arg1 because the observer records it at posting
                        // time. Later uevents therefore cannot change what this message acts on.
                        int status = message.arg1;
                        Logging.logi(APowerUEventObserver.TAG,
                                "APower request changed from " + observer.mLastAPowerState + " to: " + status);

                        final boolean provisioned = Settings.Global.getInt(observer.mContext.getContentResolver(),
                                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
                        // Each message is retried on its own with its own code. A burst of three
                        // events before provisioning leaves three delayed retries, replayed in
                        // order 10 seconds later.
                        if (!provisioned) {
                            Slog.i(APowerUEventObserver.TAG, "Device not provisioned, skipping dock broadcast");
                            // Retry the same state later until the device is provisioned.
                            observer.mHandler.sendMessageDelayed(observer.mHandler.obtainMessage(0, status, 0), 10000);
                            break;
                        }

                        // Code 0 is never broadcast. It still reaches the switch below, where no
                        // case matches, so it causes no action.
                        if (status != 0) {
                            Logging.logi(APowerUEventObserver.TAG, "Sending request " + status);
                            Intent intent = new Intent("com.teltario.services.action.ACCESSORY_POWER_EVENT");
                            intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                            intent.putExtra("android.intent.extra.APOWER_STATE", status);
                            observer.mContext.sendBroadcast(intent);
                        }

                        PowerManager pm = (PowerManager) observer.mContext.getSystemService(Context.POWER_SERVICE);
                        // Code 1 only logs, code 2 sleeps, codes 3 and 4 request shutdown, and any
                        // other value does nothing beyond the broadcast above.
                        switch (status) {
                            case 1:
                                Logging.logv(APowerUEventObserver.TAG,
                                        "Try to light-on screen, PhoneWindowManager will handle this");
                                break;
                            case 2:
                                Logging.logv(APowerUEventObserver.TAG, "Turn off screen");
                                // The uptime timestamp marks the sleep request as happening now.
                                pm.goToSleep(SystemClock.uptimeMillis());
                                break;
                            // Codes 3 and 4 build the same request. DockManagerService accepts
                            // only the first one in its process and ignores any later one while
                            // the shutdown runs.
                            case 3:
                                Logging.logd(APowerUEventObserver.TAG, "Windows 8 is off. Do Android shut down");
                                Intent intent2 = new Intent("asus.android.intent.action.dock.REQUEST_SHUTDOWN");
                                intent2.setComponent(new ComponentName(observer.mContext, DockManagerService.class));
                                observer.mContext.startService(intent2);
                                break;
                            case 4:
                                Logging.logd(APowerUEventObserver.TAG,
                                        "Shutdown request from base power button when foreground is Android");
                                Intent intent3 = new Intent("asus.android.intent.action.dock.REQUEST_SHUTDOWN");
                                intent3.setComponent(new ComponentName(observer.mContext, DockManagerService.class));
                                observer.mContext.startService(intent3);
                                break;
                        }
                    }
                    break;
        }
    }
}
