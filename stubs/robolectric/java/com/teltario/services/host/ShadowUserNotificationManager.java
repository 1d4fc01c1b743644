/*
 * Host stand-in (Robolectric shadow): records notifyAsUser / cancelAsUser as notify / cancel are
 * recorded, where Robolectric's ShadowNotificationManager records nothing for them.
 */
package com.teltario.services.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class ShadowUserNotificationManager extends ShadowNotificationManager {
    @Implementation
    protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        // The user is ignored, so one tag and id sent for two users share one record, unlike
        // Android.
        notify(tag, id, notification);
    }

    @Implementation
    protected void cancelAsUser(String tag, int id, UserHandle user) {
        cancel(tag, id);
    }
}
