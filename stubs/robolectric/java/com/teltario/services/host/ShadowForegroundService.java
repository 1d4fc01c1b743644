/*
 * Host stand-in (Robolectric shadow): Android takes startForeground(0, null) as leaving the
 * foreground, which does nothing for a service not in it; Robolectric's ShadowService throws on
 * the null notification.
 */
package com.teltario.services.host;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {
    @Override
    @Implementation
    protected void startForeground(int id, Notification notification) throws Exception {
        if (id != 0 || notification != null) {
            // Android leaves the foreground on id 0 even with a notification, but this passes that
            // case on to super.
            super.startForeground(id, notification);
        }
    }
}
