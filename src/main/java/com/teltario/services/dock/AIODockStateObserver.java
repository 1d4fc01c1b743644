package com.teltario.services.dock;

import android.content.Context;
import android.os.Handler;
import android.os.UEventObserver;
import android.util.Slog;

import com.teltario.servicescommon.Logging;

/**
 * This observes kernel AIODock state change.
 */
public class AIODockStateObserver extends UEventObserver {

    static final String TAG = AIODockStateObserver.class.getSimpleName();
    String mAIODockName;

    int mAIODockState;
    private int mPreviousAIODockState;
    Context mContext;
    Handler mHandler;

    /**
     * Runs for each switch uevent. The handler reads mAIODockState and mAIODockName when it runs,
     * not when the message was queued, so only the latest values are broadcast.
     */
    @Override
    public void onUEvent(UEvent event) {
        Logging.logv(TAG, event.toString());
        synchronized (this) {
            // Remove any pending AIODock broadcasts, as the current intent will
            // overwrite any previous one
            // before it is processed
            mHandler.removeMessages(0);
            try {
                int state = Integer.parseInt(event.get("SWITCH_STATE"));
                String name = event.get("SWITCH_NAME");
                // Don't send duplicate broadcasts.
                if (state != mAIODockState || !name.equals(mAIODockName)) {
                    // A change of name alone leaves mPreviousAIODockState as it was. It always
                    // holds the state from before the last real state change.
                    if (state != mAIODockState) {
                        // Keep the previous state
                        mPreviousAIODockState = mAIODockState;
                        mAIODockState = state;
                    }
                    mAIODockName = name;
                    update();
                }
            } catch (NumberFormatException e) {
                Slog.e(TAG, "Could not parse switch state from event " + event);
            }
        }
    }

    private final void update() {
        mHandler.sendEmptyMessage(0);
    }

}
