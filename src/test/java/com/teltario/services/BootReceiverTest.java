/*
 * Checks that BOOT_COMPLETED starts DockManagerService while the owner is the current user and not
 * after a switch to a secondary user. Each helper call broadcasts, drains the main looper so the
 * receiver runs, then empties the started-service queue, so starts from one call never leak into
 * the next.
 */
package com.teltario.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.teltario.services.dock.DockManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BOOT_COMPLETED, delivered as the host does, starts the dock service for the owner only. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean bootStartsDockService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        // Reads until null so the queue is empty afterwards; started turns true if any started
        // intent names the dock service class, whatever else was started alongside it.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= DockManagerService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void bootStartsDockServiceForOwnerOnly() {
        assertTrue(bootStartsDockService());

        // User 10 is added with no flags and made current, so the second boot broadcast is handled
        // while a non-owner user is in front.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addUser(10, "ten", 0);
        ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).switchUser(10);
        assertFalse(bootStartsDockService());
    }
}
