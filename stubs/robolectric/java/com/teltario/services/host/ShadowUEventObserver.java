/*
 * Host stand-in (Robolectric shadow): on a device the kernel's event thread calls onUEvent; here
 * start and stop observing do nothing (Robolectric's own would spin a thread), and a run hands
 * each event to onUEvent itself.
 */
package com.teltario.services.host;

import android.os.UEventObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = UEventObserver.class, isInAndroidSdk = false)
public class ShadowUEventObserver {
    @Implementation
    protected void startObserving(String match) {
    }

    @Implementation
    protected void stopObserving() {
    }
}
