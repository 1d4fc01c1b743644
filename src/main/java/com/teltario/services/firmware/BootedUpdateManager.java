/*
 * Turns system broadcasts into requests to FirmwareUpdateService. Boot completion asks for a
 * firmware check of types 0, 2, 4 and 8. A dock event asks for a check or a cancel of types 1 and
 * 9, and a PADDOCK event does the same for types 5, 6 and 7. onReceive stores the context in
 * mContext before dispatching, and every helper builds its intent from that field, so the helpers
 * can only run after it. Broadcasts that arrive when the caller is not the owner user are logged
 * and dropped.
 */
package com.teltario.services.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import com.teltario.servicescommon.Logging;

public class BootedUpdateManager extends BroadcastReceiver {

    /**
     * Set on each onReceive after the owner check passes; createIntentForAction reads it.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The owner check comes first, so for other users mContext is left as it was and no
        // service is started.
        if (!FirmwareUtils.isDeviceOwner(context)) {
            Logging.logw("FirmwareManager", "Not invoke firmware update." +
                    " Reason: " + UserHandle.getCallingUserId() + " is not device owner");
            return;
        }

        mContext = context;
        final String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            onBootCompleted();
        } else if (Intent.ACTION_DOCK_EVENT.equals(action)) {
            onDockEvent(intent);
        } else if ("android.intent.action.PADDOCK_EVENT".equals(action)) {
            onPadFoneStation(intent);
        } else {
            Logging.logd("FirmwareManager", "Unknown action: " + action);
        }
    }

    private void onBootCompleted() {
        Logging.logd("FirmwareManager",
                "Booted - onBootCompleted, check for PAD EC and Camera ISP");

        // Type codes follow FirmwareUtils.newFirmwareData, where 0, 2, 4 and 8 build PadEC,
        // CameraISP, Scalar and PadGIC data.
        Intent intent = createIntentForAction("com.teltario.services.firmware.action.CHECK_FIRMWARE");
        intent.putExtra("type", new int[] {
            0,
            2,
            4,
            8}
        );
        mContext.startService(intent);
    }

    /* If the dock is detached, we need to remove the notification in
     * the statusbar on demand */
    private void onDockEvent(Intent intent) {
        Logging.logd("FirmwareManager",
                "Booted - onDockEvent, check for Dock firmware");

        Intent dockIntent;
        // Only a dock state of 10 asks for a check; any other state, including a missing extra
        // read as 0, sends CANCEL for the same types.
        if (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, 0) == 10) {
            dockIntent = createIntentForAction("com.teltario.services.firmware.action.CHECK_FIRMWARE");
        } else {
            Logging.logd("FirmwareManager",
                    "Booted - Not a Mobile Dock, cancel the dock notification");
            dockIntent = createIntentForAction("com.teltario.services.firmware.action.CANCEL");
        }

        // Types 1 and 9 map to DockEC and DockGIC in FirmwareUtils.newFirmwareData; both branches
        // send the same array.
        dockIntent.putExtra("type", new int[] {
                        1,
                        9}
                );
        mContext.startService(dockIntent);
    }

    private void onPadFoneStation(Intent intent) {
        Logging.logd("FirmwareManager",
                "Booted - onPadFoneStation, check PFS firmware");
        int dockState = intent.getIntExtra("android.intent.extra.PADDOCK_STATE", 0);
        Intent dockIntent;
        Logging.logd("FirmwareManager", "PFS state: " + dockState);

        // State 1 starts a check of types 5, 6 and 7 (PFSPadEC, PFSTouch, PFSCameraISP); any other
        // value, including a missing extra read as 0, cancels and also sets dismiss_dialog.
        if (dockState == 1) {
            dockIntent = createIntentForAction("com.teltario.services.firmware.action.CHECK_FIRMWARE");
        } else {
            Log.d("FirmwareManager", "send intent FirmwareUpdateService.ACTION_CANCEL");
            dockIntent = createIntentForAction("com.teltario.services.firmware.action.CANCEL");
            dockIntent.putExtra("dismiss_dialog", true);
        }

        dockIntent.putExtra("type", new int[] {
            5,
            6,
            7}
        );

        mContext.startService(dockIntent);
    }

    /**
     * Targets FirmwareUpdateService by class, so mContext must already be set by onReceive.
     */
    private Intent createIntentForAction(String action) {
        Intent intent = new Intent(mContext, FirmwareUpdateService.class);
        intent.setAction(action);
        return intent;
    }

}
