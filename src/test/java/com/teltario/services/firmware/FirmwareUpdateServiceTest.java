/*
 * Checks FirmwareUpdateService through its intents: CHECK and CANCEL carry an int array of types,
 * CONFIRM_UPDATE a single type, and boot and dock broadcasts make the app start the service with
 * them. One ServiceController is created on the first start and reused, so later intents reach the
 * same instance and its mThreadLooper update thread. Updates run on that worker and post results
 * to the main thread, so runUpdate drains the worker before the main looper. Type 0 is the pad EC
 * type and type 4 the scalar type, as the confirm and failure messages show.
 */
package com.teltario.services.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;

import com.teltario.services.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Firmware checks on boot and dock events, and the update on confirm. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateServiceTest {
    private static final String CHECK = "com.teltario.services.firmware.action.CHECK_FIRMWARE";
    private static final String CANCEL = "com.teltario.services.firmware.action.CANCEL";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private ServiceController<FirmwareUpdateService> controller;

    /**
     * A pad update's progress is read from this file; one test writes 42 to it, and it is deleted
     * after every test.
     */
    private final File progressFile = new File("/data/pad_update_progress");

    @After
    public void removeUpdaters() {
        Updaters.removeAll();
        progressFile.delete();
    }

    /** Delivers the broadcast and returns the service intents the app asked for. */
    private List<Intent> deliver(Intent broadcast) {
        // Started services are read until null so the queue is empty for the next delivery, and
        // the caller picks among them since a broadcast may start more than one.
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    /** Starts the service with the intent, as the host does, and runs what it queued. */
    private void start(Intent intent) {
        // The first call creates the service with its intent; every call then runs onStartCommand
        // with start id 1 and drains the main looper.
        if (controller == null) {
            controller = Robolectric.buildService(FirmwareUpdateService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The looper of the service's update thread. */
    private Looper worker() {
        return ReflectionHelpers.getField(controller.get(), "mThreadLooper");
    }

    /** Lets the update thread run its queued task, then the main thread what the task posted. */
    private void runUpdate() {
        // idleFor advances the worker clock 200 ms so delayed tasks run, idle runs what those
        // queued, and the main looper is drained last to show the results.
        shadowOf(worker()).idleFor(Duration.ofMillis(200));
        shadowOf(worker()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every broadcast sent so far with the action, in send order.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private Intent checkPadEc() {
        return new Intent(app, FirmwareUpdateService.class).setAction(CHECK).putExtra("type", new int[] {0});
    }

    @Test
    public void bootAndDockEventsCheckAndCancelFirmware() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.fw.pad_ec", true);
        Updaters.install("pad_fw_update");

        Intent check = null;
        // Boot with the pad_ec feature starts a CHECK for types 0, 2, 4 and 8; the started
        // services are scanned because boot also starts other services.
        for (Intent i : deliver(new Intent(Intent.ACTION_BOOT_COMPLETED))) {
            if (FirmwareUpdateService.class.getName().equals(i.getComponent().getClassName())) {
                check = i;
            }
        }
        assertEquals(CHECK, check.getAction());
        assertArrayEquals(new int[] {0, 2, 4, 8}, check.getIntArrayExtra("type"));

        // Running the check posts the available notification under TAG_FW_PAD, whose content
        // intent is a CONFIRM_UPDATE for type 0.
        start(check);
        Notification available = notifications.getNotification("TAG_FW_PAD", 17303660);
        Intent confirm = shadowOf(available.contentIntent).getSavedIntent();
        assertEquals("com.teltario.services.firmware.action.CONFIRM_UPDATE", confirm.getAction());
        assertEquals(0, confirm.getIntExtra("type", -1));

        // Undocking cancels types 1 and 9, and a PADDOCK_EVENT with state 0 cancels 5, 6 and 7,
        // each as the first service started.
        Intent cancel = deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 0)).get(0);
        assertEquals(CANCEL, cancel.getAction());
        assertArrayEquals(new int[] {1, 9}, cancel.getIntArrayExtra("type"));
        cancel = deliver(new Intent("android.intent.action.PADDOCK_EVENT")
                .putExtra("android.intent.extra.PADDOCK_STATE", 0)).get(0);
        assertEquals(CANCEL, cancel.getAction());
        assertArrayEquals(new int[] {5, 6, 7}, cancel.getIntArrayExtra("type"));

        // A CANCEL for type 0 removes the available notification.
        start(new Intent(app, FirmwareUpdateService.class).setAction(CANCEL).putExtra("type", new int[] {0}));
        assertNull(notifications.getNotification("TAG_FW_PAD", 17303660));
    }

    @Test
    public void checkAnswering4UpdatesAtOnce() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.fw.pad_ec", true);
        // The script exits 4 when called with -c and 0 otherwise; a check answered with 4 starts
        // the update at once, broadcasting FIRMWARE_UPDATING for type 0 before the worker runs and
        // posting no available notification.
        Updaters.install("pad_fw_update", "#!/bin/sh\n[ \"$1\" = -c ] && exit 4\nexit 0\n");

        start(checkPadEc());
        assertEquals(0, broadcasts("com.teltario.services.firmware.action.FIRMWARE_UPDATING").get(0)
                .getIntExtra("type", -1));
        assertNull(notifications.getNotification("TAG_FW_PAD", 17303660));

        runUpdate();
        // This is the same TAG_FW_PAD id the successful confirmed update posts.
        assertNotNull(notifications.getNotification("TAG_FW_PAD", 17303661));
    }

    @Test
    public void emptyCheckDoesNothing() {
        // An empty type array posts nothing and sends no broadcast.
        start(new Intent(app, FirmwareUpdateService.class).setAction(CHECK).putExtra("type", new int[0]));
        assertEquals(0, notifications.size());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /**
     * CONFIRM_UPDATE carries one int type rather than an array and shows an alert asking for
     * confirmation.
     */
    private AlertDialog confirmUpdate(int type) {
        start(new Intent(app, FirmwareUpdateService.class)
                .setAction("com.teltario.services.firmware.action.CONFIRM_UPDATE").putExtra("type", type));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmedUpdateSucceeds() throws Exception {
        Updaters.install("pad_fw_update");
        // The version property is set beforehand so the VERSION_CHANGE broadcast can carry it once
        // the update ends.
        SystemProperties.set("persist.sys.fw.pad.version", "EC-1.0.7");

        progressFile.getParentFile().mkdirs();
        // 42 in the progress file shows as progress 42 on the in-progress notification after the
        // worker and then the main looper have run.
        Files.write(progressFile.toPath(), "42\n".getBytes());

        AlertDialog dialog = confirmUpdate(0);
        assertEquals(app.getString(R.string.fw_pad_ec_confirm), shadowOf(dialog).getMessage().toString());
        yes(dialog);
        shadowOf(worker()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, notifications.getNotification("TAG_FW_PAD", 17303659).extras
                .getInt(Notification.EXTRA_PROGRESS));
        runUpdate();

        Intent version = broadcasts("com.teltario.services.firmware.action.VERSION_CHANGE").get(0);
        assertEquals(0, version.getIntExtra("type", -1));
        assertEquals("EC-1.0.7", version.getStringExtra("version"));
        assertNotNull(notifications.getNotification("TAG_FW_PAD", 17303661));
    }

    @Test
    public void failedUpdateAsksToRetry() throws Exception {
        // The script always exits 1, so the update fails and a retry alert with the pad EC failure
        // message is shown.
        Updaters.install("pad_fw_update", "#!/bin/sh\nexit 1\n");

        yes(confirmUpdate(0));
        runUpdate();

        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        assertEquals(app.getString(R.string.fw_pad_ec_failed), shadowOf(retry).getMessage().toString());
    }

    @Test
    public void scalarUpdateCannotStartOnAcOrOnAioBase() {
        // A sticky ACTION_BATTERY_CHANGED with AC plugged makes the confirmed scalar update stop
        // with the AC-connected message.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        yes(confirmUpdate(4));
        assertEquals(app.getString(R.string.fw_scalar_ac_connected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With dock state 13 also sticky the confirm ends with the scalar failure message instead;
        // in neither case is FIRMWARE_UPDATING broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, 13));
        yes(confirmUpdate(4));
        assertEquals(app.getString(R.string.fw_scalar_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(broadcasts("com.teltario.services.firmware.action.FIRMWARE_UPDATING").isEmpty());
    }
}
