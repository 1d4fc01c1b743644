/*
 * Drives DockManagerService through broadcasts, settings changes and uevents fed straight to its
 * private observers, then checks the notifications, dialogs, broadcasts, power state and shutdown
 * requests it produces. startService turns on the requested system features before the service is
 * built and created, so the service sees them from its creation on. Every delivery drains the main
 * looper so receivers and posted work have run before an assert. The pad warning also queues work
 * on the observer's mPadCrashThread looper, which the tests drain separately, sometimes from
 * another thread.
 */
package com.teltario.services.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UEventObserver;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.services.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** DockManagerService as the host creates it. */
@RunWith(RobolectricTestRunner.class)
public class DockManagerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Posted notifications are looked up here by tag and id; the service posts with a null tag and
     * a drawable resource id as the id.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Features are set before create() because the service is built only after them; the dock and
     * pad observers read by reflection in later tests come from this created instance.
     */
    private DockManagerService startService(String... features) {
        for (String feature : features) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        return Robolectric.buildService(DockManagerService.class).create().get();
    }

    /**
     * Broadcast first, then drain the main looper, so registered receivers have run before the
     * caller asserts.
     */
    private void deliver(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends ACTION_DOCK_EVENT with the given EXTRA_DOCK_STATE; 0 is the platform's undocked state,
     * while 10, 11 and 13 are the other states these tests exercise.
     */
    private void dock(int state) {
        deliver(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, state));
    }

    /**
     * Fetches the dock notification by null tag and the notify_docking id, then inflates its
     * RemoteViews into a throwaway parent so the text and image views can be read; returns null
     * when nothing is posted under that id.
     */
    private View dockNotificationView() {
        Notification n = notifications.getNotification(null, R.drawable.notify_docking);
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dockStatesPostOrCancelTheDockNotification() {
        startService("asus.hardware.dock");

        // Each dock state reuses the same notification id, so the state 11 event replaces the
        // state 10 content rather than posting a second notification, and state 0 cancels it.
        dock(10);
        View view = dockNotificationView();
        assertEquals(app.getString(R.string.dock_title), text(view, R.id.title));
        assertEquals(app.getString(R.string.dock_message), text(view, R.id.status_text));

        dock(11);
        view = dockNotificationView();
        assertEquals(app.getString(R.string.quickdock_title), text(view, R.id.title));
        assertEquals(app.getString(R.string.quickdock_message), text(view, R.id.status_text));

        dock(0);
        assertNull(dockNotificationView());
    }

    @Test
    public void desktopDockShowsItsBatteryLevel() {
        // The battery dock feature is enabled on top of the dock feature so the battery fields of
        // the dock notification are filled in.
        startService("asus.hardware.dock", "asus.hardware.battery.dock");
        dock(10);

        // The dock's level and status travel as dock_level and dock_status extras on
        // ACTION_BATTERY_CHANGED; level 57 while charging shows as "57%" with the battery icon
        // visible.
        deliver(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("dock_level", 57)
                .putExtra("dock_status", BatteryManager.BATTERY_STATUS_CHARGING));
        View view = dockNotificationView();
        assertEquals("57%", text(view, R.id.battery_text));
        assertEquals(View.VISIBLE, view.findViewById(R.id.battery_icon).getVisibility());

        // A level of 150 with no dock_status extra is expected to render as "0" without a percent
        // sign, and the icon falls back to the unknown discharging drawable.
        deliver(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("dock_level", 150));
        view = dockNotificationView();
        assertEquals("0", text(view, R.id.battery_text));
        ImageView icon = view.findViewById(R.id.battery_icon);
        assertEquals(R.drawable.stat_discharging_dock_unknown,
                shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void batterySavingSettingReachesTheDock() {
        startService("asus.hardware.dock");
        dock(10);
        // Clears the log so only lines written after the setting change are searched.
        ShadowLog.clear();

        Settings.Global.putInt(app.getContentResolver(), "dock_power_saving", 0);
        // Announces the change on the setting's URI so a registered content observer's onChange
        // runs once the looper is drained.
        app.getContentResolver().notifyChange(Settings.Global.getUriFor("dock_power_saving"), null);
        idle();

        // The expected line shows the setting's value 0 passed on as the mode, with force false.
        assertTrue(ShadowLog.getLogsForTag("DockManagerService").stream()
                .anyMatch(log -> log.msg.contains("mode:0 force:false")));
    }

    /**
     * Builds a uevent in the kernel switch format: NUL-separated KEY=VALUE pairs with DEVPATH,
     * SWITCH_STATE and SWITCH_NAME, which UEventObserver.UEvent parses into fields.
     */
    private static UEventObserver.UEvent switchEvent(String name, int state) {
        return new UEventObserver.UEvent("DEVPATH=/devices/virtual/switch/" + name + "\0SWITCH_STATE="
                + state + "\0SWITCH_NAME=" + name + "\0");
    }

    /** Starts the service on a device with the pad station and lets the pad raise its warning. */
    private PADDockObserver raisePadWarning() {
        DockManagerService service = startService("asus.hardware.dock", "asus.hardware.fw.pfs_pad_ec");
        // The observer is a private field, read by reflection so uevents can be handed to it
        // directly without a kernel.
        PADDockObserver observer = ReflectionHelpers.getField(service, "mPADDockObserver");
        // Registers media info, 1000 ms long with no preparation delay, for the pad notify sound
        // path; ShadowMediaPlayer fails to prepare a source it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/media/audio/ui/PadNotify.ogg"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Drains what the crash thread queued during service creation before the event arrives.
        shadowOf(observer.mPadCrashThread.getLooper()).idle();
        // The pad_notify switch at state 3 is the event that raises the warning; the main looper
        // is then drained so the dialog is shown.
        observer.onUEvent(switchEvent("pad_notify", 3));
        idle();
        return observer;
    }

    @Test
    public void padStationEventsBroadcastAndWarn() {
        PADDockObserver observer = raisePadWarning();
        IntentFilter padDock = new IntentFilter("android.intent.action.PADDOCK_EVENT");
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNotNull(warning.findViewById(R.id.pad_warning_text));
        // The vibration is asserted only after the crash thread's looper is drained, so it is
        // started by work queued on that thread rather than on the main one.
        shadowOf(observer.mPadCrashThread.getLooper()).idle();
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // pfs_pad_ec state 1 arrives twice, the second time without draining, while the device is
        // not yet provisioned.
        observer.onUEvent(switchEvent("pfs_pad_ec", 1));
        idle();
        observer.onUEvent(switchEvent("pfs_pad_ec", 1));
        // Registering a null receiver returns the current sticky intent for the filter, or null
        // when none has been sent, so no PADDOCK_EVENT has gone out yet and the warning stays up.
        assertNull(app.registerReceiver(null, padDock));
        assertTrue(warning.isShowing());

        // Once provisioning is set and ten seconds of main-looper time pass, the held state 1 goes
        // out as a sticky PADDOCK_EVENT and the warning is dismissed.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, app.registerReceiver(null, padDock)
                .getIntExtra("android.intent.extra.PADDOCK_STATE", -1));
        assertFalse(warning.isShowing());
    }

    /** A player that cannot start, as one in the error state. */
    @Implements(MediaPlayer.class)
    public static class ShadowFailingPlayer extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("start in the error state");
        }
    }

    @Test
    @Config(shadows = ShadowFailingPlayer.class)
    public void padWarningSoundThatCannotStartStillStops() throws InterruptedException {
        Looper crashLooper = raisePadWarning().mPadCrashThread.getLooper();
        shadowOf(crashLooper).idle();
        // The log line is written from another thread, so the test polls up to 500 times at 10 ms,
        // about five seconds, before asserting.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("PadDockDeadSound").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse(ShadowLog.getLogsForTag("PadDockDeadSound").isEmpty());

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The crash looper is drained on a separate thread joined for at most 5000 ms, so work
        // that never ends fails the isAlive check instead of hanging the test.
        Thread stop = new Thread(() -> shadowOf(crashLooper).idle());
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void headsetPlugPostsAndCancelsItsNotification() {
        startService();
        // Headset state 1 posts the notification under a null tag and the stat_notify_headset id;
        // state 0 cancels it.
        deliver(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertNotNull(notifications.getNotification(null, R.drawable.stat_notify_headset));
        deliver(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertNull(notifications.getNotification(null, R.drawable.stat_notify_headset));
    }

    @Test
    public void hdmiPlugPostsItsNotificationAndWakesTheDevice() {
        startService();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Starts non-interactive so the HDMI plug can be seen to wake the device.
        shadowOf(power).setIsInteractive(false);

        // HDMI_PLUGGED is sent sticky with a boolean state extra; true posts the HDMI notification
        // and wakes the screen, false cancels the notification.
        app.sendStickyBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        idle();
        assertNotNull(notifications.getNotification(null, R.drawable.stat_notify_hdmi));
        assertTrue(power.isInteractive());

        app.sendStickyBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
        idle();
        assertNull(notifications.getNotification(null, R.drawable.stat_notify_hdmi));
    }

    @Test
    public void aioSwitchBroadcastsAndShowsTheFocusOnTheAioBase() {
        DockManagerService service = startService("asus.hardware.dock");
        AIODockStateObserver observer = ReflectionHelpers.getField(service, "mAIODockStateObserver");
        // Provisioning is set first, and the device is docked at state 13, the dock state under
        // which the aio_dock switch is tested.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        dock(13);

        observer.onUEvent(switchEvent("aio_dock", 1));
        idle();
        // AIO_EVENT is read back as a sticky broadcast carrying AIO_STATE 1.
        assertEquals(1, app.registerReceiver(null, new IntentFilter("android.intent.action.AIO_EVENT"))
                .getIntExtra("android.intent.extra.AIO_STATE", -1));
        Notification n = notifications.getNotification(null, R.drawable.notify_docking);
        assertEquals(app.getString(R.string.aiodock_message_focus), text(dockNotificationView(), R.id.status_text));
        // The dock notification's status text switches to the focus message and its first action
        // is a PendingIntent for the SWITCH_HDMI action.
        assertEquals("com.teltario.transformeraio.action.SWITCH_HDMI",
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        // aio_dock state 0 changes the status text on the same notification to the defocked
        // message.
        observer.onUEvent(switchEvent("aio_dock", 0));
        idle();
        assertEquals(app.getString(R.string.aiodock_message_defocked), text(dockNotificationView(), R.id.status_text));
    }

    @Test
    public void accessoryPowerRequestsReachScreenAndShutdown() {
        DockManagerService service = startService("asus.hardware.dock");
        APowerUEventObserver observer = ReflectionHelpers.getField(service, "mAPowerUEventObserver");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        // Before provisioning, apower state 2 sends no broadcast and leaves the device
        // interactive; the state is held.
        observer.onUEvent(switchEvent("apower", 2));
        idle();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertTrue(power.isInteractive());

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // After provisioning and ten seconds of looper time, the held state goes out as
        // ACCESSORY_POWER_EVENT with APOWER_STATE 2 and the device is no longer interactive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.teltario.services.action.ACCESSORY_POWER_EVENT", sent.getAction());
        assertEquals(2, sent.getIntExtra("android.intent.extra.APOWER_STATE", -1));
        assertFalse(power.isInteractive());

        // apower state 3 becomes a REQUEST_SHUTDOWN start command addressed back to
        // DockManagerService itself.
        observer.onUEvent(switchEvent("apower", 3));
        idle();
        Intent shutdown = shadowOf(app).getNextStartedService();
        assertEquals("asus.android.intent.action.dock.REQUEST_SHUTDOWN", shutdown.getAction());
        assertEquals(DockManagerService.class.getName(), shutdown.getComponent().getClassName());
    }

    @Test
    public void shutdownRequestWaitsForTheBaseThenShutsDownOnce() throws InterruptedException {
        DockManagerService service = startService("asus.hardware.dock");
        dock(10);
        // The request is an explicit intent to the service, delivered by calling onStartCommand
        // directly with start ids 1 and 2.
        Intent request = new Intent("asus.android.intent.action.dock.REQUEST_SHUTDOWN")
                .setClass(app, DockManagerService.class);

        service.onStartCommand(request, 0, 1);
        // While docked at state 10 the first request waits on a background thread, so 200 ms later
        // no shutdown activity has started.
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A second request arrives before the undock; undocking then lets the waiting work go
        // ahead.
        service.onStartCommand(request, 0, 2);
        dock(0);
        // The waiting work runs on threads named DockManagerService.Shutdown; each is joined for
        // up to 5000 ms so its result is in before asserting.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DockManagerService.Shutdown")) {
                t.join(5000);
            }
        }
        // Exactly one REQUEST_SHUTDOWN activity starts although two requests were sent.
        assertEquals(Intent.ACTION_REQUEST_SHUTDOWN, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
