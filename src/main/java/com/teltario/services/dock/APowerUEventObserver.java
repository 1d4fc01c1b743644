/*
 * Receives uevents from the apower switch device on the observer thread and forwards each parsed
 * SWITCH_STATE to APowerStateHandler on the main looper. The handler reads mLastAPowerState only
 * for its log message.
 */
package com.teltario.services.dock;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.UEventObserver;
import android.util.Slog;

import com.teltario.servicescommon.Logging;

public class APowerUEventObserver extends UEventObserver {
    Context mContext;
    Handler mHandler;

    int mLastAPowerState;
    private int mAPowerState;


    static final String TAG = APowerUEventObserver.class.getSimpleName();

    @Override
    public void onUEvent(UEvent event) {
        Logging.logv(TAG, event.toString());
        synchronized (this) {

            try {
                // A missing or non-numeric value makes parseInt throw NumberFormatException, so
                // nothing is posted for that event.
                int state = Integer.parseInt(event.get("SWITCH_STATE"));
                    // Keep the last state so that the Handler can log the change
                    mLastAPowerState = mAPowerState;
                    mAPowerState = state;
                    // Every event is forwarded, even a repeat of the same code. Earlier queued
                    // messages are kept and are processed in order.
                    Message msg = mHandler.obtainMessage(0);
                    msg.arg1 = state;
                    mHandler.sendMessage(msg);
            } catch (NumberFormatException e) {
                Slog.e(TAG, "Could not parse switch state from event " + event);
            }
        }
    }

}
