/*
 * Starts DockManagerService once boot has completed, but only when the current user is the device
 * owner. Every action that reaches this receiver is logged, and other actions or other users start
 * nothing.
 */
package com.teltario.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.teltario.services.dock.DockManagerService;
import com.teltario.servicescommon.Logging;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Logging.logd("TransformerService", "BootReceiver onReceive action: " + action);
        // Both conditions must hold. A boot broadcast that arrives while a secondary user is
        // current leaves the service unstarted.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) && ActivityManager.getCurrentUser() == UserHandle.USER_OWNER) {
            Logging.logd("TransformerService", "Start up DockManagerService by invoking startService");
            context.startService(new Intent(context, DockManagerService.class));
        }
    }
}
