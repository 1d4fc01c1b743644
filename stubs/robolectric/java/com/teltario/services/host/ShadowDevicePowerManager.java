/*
 * Host stand-in (Robolectric shadow): goToSleep turns the screen off and wakeUp turns it on, as
 * Android does; Robolectric's ShadowPowerManager takes both as no-ops.
 */
package com.teltario.services.host;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowDevicePowerManager extends ShadowPowerManager {
    @Implementation
    protected void goToSleep(long time) {
        // Android throws SecurityException to callers without DEVICE_POWER; this stub checks
        // nothing.
        setIsInteractive(false);
    }

    @Implementation
    protected void wakeUp(long time) {
        setIsInteractive(true);
    }
}
