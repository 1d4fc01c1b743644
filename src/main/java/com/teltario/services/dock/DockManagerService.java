/*
 * Tracks dock, AIO dock, pad dock, battery, headset and HDMI state and keeps the matching ongoing
 * notifications current. It also runs the shutdown requested through the base. Broadcast receivers
 * turn dock events into mHandler messages, and the update methods then change fields under mLock.
 * Once systemReady has set mSystemReady, they rebuild the single dock notification through
 * updateLocked. onCreate links the AIO and APower uevent observers to their handlers. APower codes
 * 3 and 4 restart this service with a shutdown action, and onStartCommand then starts a thread
 * that waits for preShutdownDone or a timeout before asking the system to shut down.
 */
package com.teltario.services.dock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.teltario.servicescommon.Logging;

public class DockManagerService extends Service {

    private static final String TAG = "DockManagerService";

    /**
     * Message codes for mHandler. Each dock receiver posts one, and handleMessage routes it to the
     * matching update method.
     */
    private static final int DOCK_MSG_DOCK_STATE_CHANGED = 0;
    private static final int DOCK_MSG_AIODOCK_STATE_CHANGED = 1;
    private static final int DOCK_MSG_PADDOCK_STATE_CHANGED = 2;

    /**
     * The dock types index the parallel arrays DockTypeTitle, DockTypeMessage and DockTypeIconId.
     * The arrays must keep this order and length 4.
     */
    private static final int DOCK_TYPE_WINDOWS = 0;
    private static final int DOCK_TYPE_QUICK = 1;
    private static final int DOCK_TYPE_NO_BATTERY = 2;
    private static final int DOCK_TYPE_AIODOCK = 3;

    private static final int[] DockTypeTitle = { com.teltario.services.R.string.dock_title,
            com.teltario.services.R.string.quickdock_title, com.teltario.services.R.string.dockwithoutbattery_title,
            com.teltario.services.R.string.aiodock_title, };

    private static final int[] DockTypeMessage = { com.teltario.services.R.string.dock_message,
            com.teltario.services.R.string.quickdock_message, com.teltario.services.R.string.dockwithoutbattery_message, 0,
            // Use AIODockStateMessage[] to select message
    };

    private static final int[] DockTypeIconId = { com.teltario.services.R.drawable.notify_docking,
            com.teltario.services.R.drawable.stat_notify_quickdock, com.teltario.services.R.drawable.stat_notify_dockwithoutbattery,
            com.teltario.services.R.drawable.stat_notify_aiodock, };

    // Use DockTypeMessage[DOCK_TYPE_AIODOCK] as a placeholder
    private static final int[] AIODockStateMessage = { com.teltario.services.R.string.aiodock_message_defocked,
            com.teltario.services.R.string.aiodock_message_focus, };

    /** How long the shutdown process waits for the base's pre-shutdown work. */
    private static final long PRE_SHUTDOWN_TIMEOUT_MS = 15 * 1000;

    /**
     * The guard and flag are static, so they are shared by every instance in the process. Nothing
     * resets the flag, so one process runs the shutdown sequence at most once.
     */
    private static Object sIsStartedGuard = new Object();
    // check if a shut down process is running
    private static boolean sIsShutdownProcessStarted = false;

    private Context mContext;
    private PowerManager mPowerManager;

    private NotificationManager mNotificationManager;
    /**
     * Guards the dock, AIO, pad and battery fields and mSystemReady. updateLocked relies on
     * callers holding it.
     */
    final Object mLock = new Object();
    private boolean mSystemReady;
    /**
     * Dock state 0 means undocked, and 10 to 13 are the dock kinds that updateLocked maps to
     * notifications.
     */
    private int mDockState = 0;
    private int mLastDockState = 0;
    /**
     * Both levels read 100 until the first ACTION_BATTERY_CHANGED delivery replaces them.
     */
    private int mBatteryLevel = 100;
    private int mDockBatteryLevel = 100;
    private int mDockBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private boolean mAcOnline = false;
    private boolean mLastAcOnline = false;
    private int mAIODockState = 0;
    private int mLastAIODockState = 0;
    private int mPadDockState = 0;
    private int mLastPadDockState = 0;

    private PADDockObserver mPADDockObserver;
    private AIODockStateObserver mAIODockStateObserver;
    private APowerUEventObserver mAPowerUEventObserver;
    private boolean mHdmiPlugged;

    /**
     * Starting at -1, a value the setting path does not produce by default, makes the first
     * comparison in updateBatterySavingMode differ from the default of 1, so the first docked read
     * is always pushed.
     */
    private int mDockBatterySavingMode = -1; // -1: none, 0: off, 1: on.

    /**
     * Guarded by mPreShutdownDoneSync. preShutdownDone sets it, and the shutdown thread reads it
     * before deciding whether to wait.
     */
    private boolean mPreShutdownDone;

    private boolean mShowDockBattery = false;

    private Object mPreShutdownDoneSync = new Object();

    /**
     * The Handler is created during construction, so callbacks arrive on that thread's looper.
     * Passing false pushes the new mode to native code only when it differs from the last one
     * pushed.
     */
    private ContentObserver mBatterySavingObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            updateBatterySavingMode(false);
        }
    };

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered soon
     * after registration without waiting for a change.
     */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatteryState(intent);
        }
    };

    private final BroadcastReceiver mDockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logging.logd(TAG, "mDockReceiver onReceive");
            // Posting a message instead of updating directly keeps dock, AIO and pad changes in
            // arrival order on one thread. It also lets the update methods see queued changes
            // through hasMessages. A missing extra reads as 0, which is undocked.
            Message msg = mHandler.obtainMessage(DOCK_MSG_DOCK_STATE_CHANGED);
            msg.arg1 = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, 0);
            mHandler.sendMessage(msg);
        }
    };

    private final BroadcastReceiver mPadDockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logging.logd(TAG, "mPadDockReceiver onReceive");
            Message msg = mHandler.obtainMessage(DOCK_MSG_PADDOCK_STATE_CHANGED);
            // A missing extra reads as 0, the only pad value that makes updatePadDockState refresh
            // the notification.
            msg.arg1 = intent.getIntExtra("android.intent.extra.PADDOCK_STATE", 0);
            mHandler.sendMessage(msg);
        }
    };

    private final BroadcastReceiver mAIODockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logging.logd(TAG, "AIODockReceiver onReceive");
            Message msg = mHandler.obtainMessage(DOCK_MSG_AIODOCK_STATE_CHANGED);
            // This extra comes from the sticky broadcast built by AIODockStateHandler.
            msg.arg1 = intent.getIntExtra("android.intent.extra.AIO_STATE", 0);
            mHandler.sendMessage(msg);
        }
    };

    private final BroadcastReceiver mAudioReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Headset and HDMI both go through updateNotification, which tells them apart by
            // action.
            updateNotification(intent);
        }
    };

    private final BroadcastReceiver mHdmiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification(intent);
        }
    };

    /**
     * Created during construction, so it binds to that thread's looper. The receivers and the
     * update methods all run there.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DOCK_MSG_DOCK_STATE_CHANGED:
                    updateDockState(msg.arg1);
                    break;

                case DOCK_MSG_AIODOCK_STATE_CHANGED:
                    updateAIODockState(msg.arg1);
                    break;

                case DOCK_MSG_PADDOCK_STATE_CHANGED:
                    updatePadDockState(msg.arg1);
                    break;

                default:
                    // Unknown codes fall through to the base Handler, which ignores them.
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Sets the dock battery saving mode in the native layer.
     */
    private static native void setBatterySavingMode_native(int mode);

    static {
        // Loaded when the class loads, before any call to setBatterySavingMode_native.
        System.loadLibrary("jni_dock");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logging.logd(TAG, "onCreate");

        mContext = getApplicationContext();

        // register battery listener
        mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // check device features
        PackageManager pm = mContext.getPackageManager();
        // The feature flags decide what is watched. The dock feature enables dock events, the
        // power-saving setting and the AIO and APower uevents. The battery.dock feature adds the
        // battery view to the desktop-dock notification. The pad EC feature enables pad dock
        // events.
        boolean hasDockFeature = pm.hasSystemFeature("asus.hardware.dock");
        mShowDockBattery = pm.hasSystemFeature("asus.hardware.battery.dock");
        boolean hasPFSPadECFirmware = pm.hasSystemFeature("asus.hardware.fw.pfs_pad_ec");

        Logging.logd(TAG, "hasDockFeature:" + hasDockFeature);
        if (hasDockFeature) {
            mContext.registerReceiver(mDockReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));
            mContext.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor("dock_power_saving"), false, mBatterySavingObserver);
            mContext.registerReceiver(mAIODockReceiver, new IntentFilter("android.intent.action.AIO_EVENT"));

            // Each observer and handler are linked to each other before startObserving. onUEvent
            // posts to the observer's mHandler, and the handler reads the observer's fields, so
            // both links must exist before the first event arrives.
            AIODockStateHandler aioDockHandler = new AIODockStateHandler();
            mAIODockStateObserver = new AIODockStateObserver();
            mAIODockStateObserver.mContext = mContext;
            mAIODockStateObserver.mHandler = aioDockHandler;
            aioDockHandler.observer = mAIODockStateObserver;
            mAIODockStateObserver.startObserving("DEVPATH=/devices/virtual/switch/aio_dock");

            APowerStateHandler aPowerHandler = new APowerStateHandler();
            mAPowerUEventObserver = new APowerUEventObserver();
            mAPowerUEventObserver.mContext = mContext;
            mAPowerUEventObserver.mHandler = aPowerHandler;
            aPowerHandler.observer = mAPowerUEventObserver;
            mAPowerUEventObserver.startObserving("DEVPATH=/devices/virtual/switch/apower");
        }

        Logging.logd(TAG, "hasPFSPadECFirmware:" + hasPFSPadECFirmware);
        if (hasPFSPadECFirmware) {
            mContext.registerReceiver(mPadDockReceiver, new IntentFilter("android.intent.action.PADDOCK_EVENT"));

            mPADDockObserver = new PADDockObserver(mContext);
            if (mPADDockObserver != null)
                mPADDockObserver.systemReady();
        }

        mContext.registerReceiver(mAudioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // registerReceiver returns the current sticky HDMI intent. Seeding mHdmiPlugged from it
        // means the matching sticky delivery to the receiver counts as no change and does not wake
        // the device.
        Intent intent = mContext.registerReceiver(mHdmiReceiver, new IntentFilter("android.intent.action.HDMI_PLUGGED"));

        if (null != intent) {
            mHdmiPlugged = intent.getBooleanExtra("state", false);
        }
        // Runs after every source is registered. Until mSystemReady is set, the update methods
        // only record state.
        systemReady();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logging.logd(TAG, "DockManagerService, onStartCommand");
        // START_STICKY asks the system to recreate the service if its process is killed. Only the
        // shutdown request is read from the intent.
        if (intent != null && "asus.android.intent.action.dock.REQUEST_SHUTDOWN".equals(intent.getAction())) {
            // This is reached from APowerStateHandler for codes 3 and 4. The null check covers
            // sticky restarts, which pass a null intent.
            startShutdownProcess();
        }
        return START_STICKY;
    }

    /**
     * Starts the shutdown process once: on a thread of its own it waits for the base's pre-shutdown
     * work (or PRE_SHUTDOWN_TIMEOUT_MS), then asks Android to shut down without confirmation.
     */
    private void startShutdownProcess() {
        // Checking and setting the flag under one lock means two requests arriving together still
        // start only one thread.
        synchronized (sIsStartedGuard) {
            if (sIsShutdownProcessStarted) {
                Logging.logw(TAG, "Shutdown process is running, ignore the request");
                return;
            }
            sIsShutdownProcessStarted = true;
        }
        new Thread("DockManagerService.Shutdown") {
            @Override
            public void run() {
                // Reading the flag under the same monitor that preShutdownDone notifies on means a
                // notify sent before the wait begins is not lost. In that case the thread skips
                // the wait. The wait otherwise ends on notifyAll, after 15000 ms, or on interrupt,
                // and each of these leads to the shutdown request.
                synchronized (mPreShutdownDoneSync) {
                    if (!mPreShutdownDone) {
                        try {
                            mPreShutdownDoneSync.wait(PRE_SHUTDOWN_TIMEOUT_MS);
                        } catch (InterruptedException e) {
                            Logging.logw(TAG, "Interrupted while waiting for pre-shutdown");
                        }
                    }
                }
                Logging.logw(TAG, "Request Android shut down");
                Intent shutdown = new Intent(Intent.ACTION_REQUEST_SHUTDOWN);
                // A false confirm extra skips the confirmation dialog. NEW_TASK is needed because
                // the activity is started from a non-activity context.
                shutdown.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
                shutdown.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(shutdown);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void updateDockState(int state) {
        Logging.logd(TAG, "updateDockState, newState:" + state);

        // A repeated state is ignored. On a real change while ready, the notification is rebuilt
        // first, then the saving mode is forced so native code receives it on every dock change,
        // even if the setting is unchanged.
        synchronized (mLock) {
            if (state != mDockState) {
                mLastDockState = mDockState;
                mDockState = state;

                if (mSystemReady) {
                    updateLocked();
                    updateBatterySavingMode(true);

                    // If the shutdown thread is waiting and the dock state becomes 0 (undocked),
                    // the wait ends at once instead of running the full 15 seconds.
                    if (sIsShutdownProcessStarted && (mDockState == Intent.EXTRA_DOCK_STATE_UNDOCKED)) {
                        Logging.logw(TAG,
                                "Undock from base during shutting down, directly shutdown self");
                        // Base is removed during shutdown, signal that the
                        // pre-shutdown work is done
                        preShutdownDone();
                    }
                }
            }
        }
    }

    private void updateAIODockState(int state) {
        Logging.logd(TAG, "updateAIODockState, newState:" + state);
        synchronized (mLock) {
            // The new AIO state is always recorded. The notification only changes while the
            // desktop is on the AIO base, because only type 3 shows the AIO message.
            if (state != mAIODockState) {
                mLastAIODockState = mAIODockState;
                mAIODockState = state;
                if (mSystemReady) {
                    // 13: docked on the AIO base
                    if (mDockState == 13) {
                        // If a dock change is still queued, its handling calls updateLocked with
                        // the new dock state. Skipping here avoids building an AIO notification
                        // that the queued undock would cancel right away.
                        if (!mHandler.hasMessages(DOCK_MSG_DOCK_STATE_CHANGED)) {
                            updateLocked();
                        } else {
                            Logging.logi(TAG,
                                    "Dock state would be updated later, updateLocked will be called later");
                        }
                    }
                }
            }
        }
    }

    private void updatePadDockState(int state) {
        Logging.logd(TAG, "updatePadDockState, newState:" + state);

        synchronized (mLock) {

            if (state != mPadDockState) {
                mLastPadDockState = mPadDockState;
                mPadDockState = state;
                // Pad states other than 0 are only recorded. Only a return to 0 refreshes the
                // notification.
                if (mSystemReady && (mPadDockState == 0)) {
                    // A queued pad message will refresh the notification itself, so only the last
                    // of several queued changes does the rebuild.
                    if (!mHandler.hasMessages(DOCK_MSG_PADDOCK_STATE_CHANGED)) {
                        updateLocked();
                    } else {
                        Logging.logi(TAG,
                                "PadDock state would be updated later, updateLocked will be called later");
                    }
                }
            }
        }
    }

    private void updateBatteryState(Intent intent) {

        synchronized (mLock) {

            // EXTRA_PLUGGED is a bitmask, for example 1 (AC) sets mAcOnline to true and 2 (USB)
            // sets it to false. The dock_level and dock_status extras default to 0 and unknown
            // when absent.
            int plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            mLastAcOnline = mAcOnline;
            mAcOnline = (plugType & BatteryManager.BATTERY_PLUGGED_AC) != 0;
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mDockBatteryLevel = intent.getIntExtra("dock_level", 0);
            mDockBatteryStatus = intent.getIntExtra("dock_status",
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            // Every battery broadcast rebuilds the dock notification once ready, so the dock level
            // shown stays current.
            if (mSystemReady) {
                updateLocked();
            }
        }
    }

    /**
     * Updates the dock notification.
     */
    final void updateLocked() {

        // Fetched lazily and cached. If the service is unavailable, the method returns without
        // changing anything.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (mNotificationManager == null) {
            return;
        }

        // All dock types share one notification id. Showing a new type replaces the previous one,
        // and the default case cancels whichever is shown.
        final int dockNotificationIconId = DockTypeIconId[DOCK_TYPE_WINDOWS];

        Notification dockNotification;

        // States 10 to 13 map to types 0 to 3. Every other value, including 0 (undocked), cancels
        // the notification.
        switch (mDockState) {

            case 10: // docked on the desktop base
                dockNotification = obtainNotificationForDockType(DOCK_TYPE_WINDOWS);
                mNotificationManager.notifyAsUser(null, dockNotificationIconId, dockNotification, UserHandle.ALL);
                break;

            case 11: // docked on the quick dock
                dockNotification = obtainNotificationForDockType(DOCK_TYPE_QUICK);
                mNotificationManager.notifyAsUser(null, dockNotificationIconId, dockNotification, UserHandle.ALL);
                break;

            case 12: // docked on a dock without battery
                dockNotification = obtainNotificationForDockType(DOCK_TYPE_NO_BATTERY);
                mNotificationManager.notifyAsUser(null, dockNotificationIconId, dockNotification, UserHandle.ALL);
                break;

            case 13: // docked on the AIO base
                dockNotification = obtainNotificationForDockType(DOCK_TYPE_AIODOCK);
                mNotificationManager.notifyAsUser(null, dockNotificationIconId, dockNotification, UserHandle.ALL);
                break;

            default:
                mNotificationManager.cancelAsUser(null, dockNotificationIconId, UserHandle.ALL);
        }
    }

    private Notification obtainNotificationForDockType(int type) {
        // The type indexes the parallel arrays and must be 0 to 3.
        int titleId = DockTypeTitle[type];
        int iconId = DockTypeIconId[type];
        int messageId;
        // The AIO state indexes AIODockStateMessage directly, so state 0 selects the first message
        // and 1 the second.
        if (DOCK_TYPE_AIODOCK == type) {
            // DockTypeMessage[DOCK_TYPE_AIODOCK] as place holder, use
            // AIODockStateMessage[] to select message
            messageId = AIODockStateMessage[mAIODockState];
        } else {
            messageId = DockTypeMessage[type];
        }

        Notification.Builder builder;

        Logging.logd(TAG, "Display mobile dock notificaiton, level:" + mDockBatteryLevel + " status:"
                + mDockBatteryStatus);

        RemoteViews contentView = new RemoteViews(mContext.getPackageName(), com.teltario.services.R.layout.dock_notification_with_battery);
        contentView.setImageViewResource(com.teltario.services.R.id.dock_icon, iconId);
        contentView.setTextViewText(com.teltario.services.R.id.title, mContext.getString(titleId));
        contentView.setTextViewText(com.teltario.services.R.id.status_text, mContext.getString(messageId));
        // The battery view is only shown for the desktop dock and only on devices with the
        // battery.dock feature.
        if (type == DOCK_TYPE_WINDOWS && mShowDockBattery) {
            contentView.setViewVisibility(com.teltario.services.R.id.battery_icon, View.VISIBLE);
            contentView.setViewVisibility(com.teltario.services.R.id.battery_text, View.VISIBLE);
            // A level outside 0 to 100, such as -1 or 101, shows "0" with the unknown icon. A
            // level like 45 takes the else branch.
            if (mDockBatteryLevel > 100 || mDockBatteryLevel < 0) {
                // show unavailable battery
                contentView.setTextViewText(com.teltario.services.R.id.battery_text, "0");
                contentView.setImageViewResource(com.teltario.services.R.id.battery_icon,
                        com.teltario.services.R.drawable.stat_discharging_dock_unknown);
            } else {
                contentView.setTextViewText(com.teltario.services.R.id.battery_text,
                        mContext.getString(com.teltario.services.R.string.battery_level_notify_text, mDockBatteryLevel));
                int batIcon = com.teltario.services.R.drawable.stat_sys_dockbattery;
                if (mDockBatteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    batIcon = com.teltario.services.R.drawable.stat_sys_dockchargingbattery;
                }

                ImageView iconView = new ImageView(mContext);
                iconView.setImageResource(batIcon);
                // The level picks the frame of the level-list drawable, for example 45 selects the
                // entry covering 45. The ImageView only resolves that frame, and the cast assumes
                // the frame is a bitmap, since RemoteViews is given the bitmap itself.
                iconView.setImageLevel(mDockBatteryLevel);
                contentView.setImageViewBitmap(com.teltario.services.R.id.battery_icon, ((BitmapDrawable) iconView.getDrawable().getCurrent()).getBitmap());
            }
        } else {
            // INVISIBLE hides the battery views but keeps their space, so the layout keeps the
            // same shape for every type.
            contentView.setViewVisibility(com.teltario.services.R.id.battery_icon, View.INVISIBLE);
            contentView.setViewVisibility(com.teltario.services.R.id.battery_text, View.INVISIBLE);
        }

        // Ongoing makes the notification stay until this service cancels it.
        builder = new Notification.Builder(mContext)
        .setContent(contentView)
        .setSmallIcon(iconId)
        .setOngoing(true)
        .setDefaults(Notification.DEFAULT_LIGHTS)
        .setWhen(0); // don't show timestamp in notification

        // Only the AIO notification also gets a plain title, text and an action button. The button
        // starts AioDockService in the other package with SWITCH_HDMI. FLAG_UPDATE_CURRENT reuses
        // the pending intent for request code 0 and updates it.
        if (type == DOCK_TYPE_AIODOCK) {
            Intent intent = new Intent("com.teltario.transformeraio.action.SWITCH_HDMI");
            intent.setClassName("com.teltario.transformeraio", "com.teltario.transformeraio.AioDockService");
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(mContext.getString(titleId));
            builder.setContentText(mContext.getString(messageId));
            builder.addAction(com.teltario.services.R.drawable.ic_dockaio_launcher_icon,
                    mContext.getString(com.teltario.services.R.string.aiodock_cmd), pendingIntent);
        }

        return builder.build();
    }

    public void systemReady() {
        synchronized (mLock) {

            mSystemReady = true;
            startForeground(0, null); // keep dock service run foreground and
                                        // do not show notification
        }
    }

    private void updateBatterySavingMode(boolean forceUpdate) {
        synchronized (mLock) {

            // set dock battery saving mode only when docked on the desktop base
            if (mDockState == 10) {
                // The value defaults to 1 when the setting is absent. For example, at dock state
                // 10, changing the setting to 0 differs from the last pushed 1, so 0 is stored and
                // pushed. The same value again with force false does nothing.
                int val = Settings.Global.getInt(mContext.getContentResolver(),
                        "dock_power_saving", 1);
                if (forceUpdate || (val != mDockBatterySavingMode)) {
                    Logging.logd(TAG, "updateBatterySavingMode, mDockBatterySavingMode:"
                            + mDockBatterySavingMode + " mode:" + val + " force:" + forceUpdate);
                    mDockBatterySavingMode = val;
                    setBatterySavingMode_native(val);
                }
            }
        }
    }

    /**
     * Setting the flag and calling notifyAll under the monitor wakes the shutdown thread's wait,
     * or lets a later thread skip waiting.
     */
    private void preShutdownDone() {
        synchronized (mPreShutdownDoneSync) {
            mPreShutdownDone = true;
            mPreShutdownDoneSync.notifyAll();
        }
    }

    /**
     * Updates the audio jack and HDMI notifications.
     */
    private void updateNotification(Intent intent) {

        // Cached alongside updateLocked's use of the same field.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String action = intent.getAction();

        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Headset state 1 shows the notification and any other value cancels it. The id is the
            // headset drawable, separate from the dock and HDMI ids.
            if (intent.getIntExtra("state", 0) == 1) {
                mNotificationManager.notifyAsUser(null, com.teltario.services.R.drawable.stat_notify_headset,
                        getAudiojackNotification(), UserHandle.ALL);
            } else {
                mNotificationManager.cancelAsUser(null, com.teltario.services.R.drawable.stat_notify_headset,
                        UserHandle.ALL);
            }
        } else if ("android.intent.action.HDMI_PLUGGED".equals(action)) {

            boolean state = intent.getBooleanExtra("state", false);

            if (state) {
                mNotificationManager.notifyAsUser(null, com.teltario.services.R.drawable.stat_notify_hdmi,
                        getHdmiNotification(), UserHandle.ALL);
            } else {
                mNotificationManager.cancelAsUser(null, com.teltario.services.R.drawable.stat_notify_hdmi,
                        UserHandle.ALL);
            }

            // Only a real change of the HDMI state wakes the screen. Repeated broadcasts with the
            // same state do not.
            if (mHdmiPlugged != state) {
                mHdmiPlugged = state;
                wakeUpDevice();
            }
        }
    }

    private void wakeUpDevice() {

        if (mPowerManager == null) {
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        }

        // Wakes the screen, using the current uptime as the event time.
        mPowerManager.wakeUp(SystemClock.uptimeMillis());
    }

    /**
     * Both plug notifications are ongoing with no timestamp, and their text comes from resource
     * strings.
     */
    private Notification getAudiojackNotification() {
        Notification.Builder builder = new Notification.Builder(this)
        .setSmallIcon(com.teltario.services.R.drawable.stat_notify_headset)
        .setOngoing(true)
        .setWhen(0)
        .setContentTitle(getString(com.teltario.services.R.string.audio_provider_notification_title))
        .setContentText(getString(com.teltario.services.R.string.audio_provider_notification_desc));

        return builder.build();
    }

    private Notification getHdmiNotification() {
        Notification.Builder builder = new Notification.Builder(this)
        .setSmallIcon(com.teltario.services.R.drawable.stat_notify_hdmi)
        .setOngoing(true)
        .setWhen(0)
        .setContentTitle(getString(com.teltario.services.R.string.hdmi_provider_notification_title))
        .setContentText(getString(com.teltario.services.R.string.hdmi_provider_notification_desc));

        return builder.build();
    }
}
