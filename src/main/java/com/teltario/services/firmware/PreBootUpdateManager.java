/*
 * Runs forced firmware updates synchronously during boot, when a PRE_BOOT_COMPLETED broadcast
 * reaches a device-owner user. Each firmware type index is handled in turn. A type is skipped if
 * the error-type property flags it, its data is unsupported or unprepared, or (for types 8 and 9)
 * the device is not provisioned; otherwise it is flashed when FirmwareUtils says so, with up to
 * three attempts. During each attempt a HandlerThread runs an UpdateProgressTask, which reports
 * through PreBootUpdateCallback as boot-screen messages. The wake lock, handler and thread are
 * created before the update loop and the looper is quit after it, so the loop must run between
 * those calls.
 */
package com.teltario.services.firmware;

import android.app.ActivityManagerNative;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;

import com.teltario.services.R;
import com.teltario.services.firmware.data.FirmwareData;
import com.teltario.servicescommon.Logging;

public class PreBootUpdateManager extends BroadcastReceiver {

    private static final String TAG = "FirmwareManager";

    private Context mContext;
    private Handler mUpdateHandler;
    private HandlerThread mUpdateThread;
    private Looper mUpdateThreadLooper;
    /**
     * Held only while one type's update attempts run, then released.
     */
    PowerManager.WakeLock mUpdateWakeLock;
    /**
     * When true, every supported, prepared type is flashed whatever checkFirmware returns, and the
     * flash is forced.
     */
    boolean mDebugPreBoot = false;
    /**
     * Bit mask mirrored in the service.fw.update.error_type property; while bit n is set, type n
     * is skipped.
     */
    private int mPreBootUpdateErrorType = 0;
    /**
     * Boot-message label for each firmware type, indexed by type number, so it must hold an entry
     * for every index in FirmwareUtils.TYPES; types 5, 6 and 7 share one label.
     */
    private static final int UPDATING_STRING[] = {
        R.string.info_updating_pad_ec,
        R.string.info_updating_dock_ec,
        R.string.info_updating_camera,
        R.string.info_updating_touch,
        R.string.info_updating_scalar,
        R.string.info_updating_pfs,
        R.string.info_updating_pfs,
        R.string.info_updating_pfs,
        R.string.info_updating_pad_gic,
        R.string.info_updating_dock_gic
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        // Returns before any field is set, so a non-owner user never reaches the firmware code.
        if (!FirmwareUtils.isDeviceOwner(context)) {
            Logging.logw(TAG, "Not invoke firmware update. Reason: " + UserHandle.getCallingUserId() + " is not device owner");
            return;
        }

        mContext = context;
        mDebugPreBoot = FirmwareUtils.isDebugPreBoot();
        String action = intent.getAction();
        if ("android.intent.action.PRE_BOOT_COMPLETED".equals(action)) {
            Logging.logv(TAG, "--- start PreBoot Fireware update  ---");
            // Loaded once per broadcast; the loop below tests and rewrites this mask per type.
            mPreBootUpdateErrorType = SystemProperties.getInt("service.fw.update.error_type", 0);
            Logging.logd(TAG, "PreBootUpdateManager : mPreBootUpdateErrorType - "+Integer.toBinaryString(mPreBootUpdateErrorType));
            // Order matters: the wake lock and handler must exist before onPreBootCompleted uses
            // them, and the looper is quit only after the whole blocking loop returns.
            prepareWakeLock();
            prepareUpdateThread();
            onPreBootCompleted();
            stopUpdateThread();
            Logging.logv(TAG, "--- end PreBoot Fireware update  ---");
        }
    }

    private void prepareWakeLock() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen at full brightness while flashing so boot messages stay
        // visible; ON_AFTER_RELEASE keeps the screen on a little longer after release.
        mUpdateWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                                        "FirmwareManager.PreBootUpdateManager.WakeLock");
    }

    private void prepareUpdateThread() {
        mUpdateThread = new HandlerThread("PreBootUpdateManager");
        mUpdateThread.start();
        mUpdateThreadLooper = mUpdateThread.getLooper();
        mUpdateHandler = new Handler(mUpdateThreadLooper);
    }

    private void stopUpdateThread() {
        // Quitting the looper discards any progress tasks still queued and lets the thread end.
        mUpdateThreadLooper.quit();
    }

    private void onPreBootCompleted() {
        int type;
        String progress_file;
        int ret;
        int i;
        Logging.logd(TAG, "onReceivePreBootComplete, force update procedure");
        Logging.logd(TAG, "deviceProvisioned = " + deviceProvisioned());
        // One callback instance is shared by every progress task in this run.
        IUpdateCallback callback = new PreBootUpdateCallback();
        for (type = 0; type < FirmwareUtils.TYPES.length; type++) {
            Logging.logd(TAG, "PreBoot: Start update for " + FirmwareUtils.TYPES[type]);

            // Types 8 and 9 are only considered once the device is provisioned.
            if ((type == 8 || type == 9) &&
                    !deviceProvisioned()) {
                Logging.logd(TAG, "PreBoot: device not provisioned");
                continue;
            }

            // A set bit marks a type whose previous update did not finish
            if ((mPreBootUpdateErrorType >> type & 1) == 1){
                Logging.logw(TAG,"PreBootUpdateManager : forece skip the firmware update flow: " + FirmwareUtils.TYPES[type]);
                continue;
            }
            FirmwareData firmwareData = FirmwareUtils.newFirmwareData(type);

            if (!firmwareData.isDeviceSupported(mContext)) {
                Logging.logv(TAG, "Device not support " + FirmwareUtils.TYPES[type] + " firmware update");
                continue;
            }

            if (!firmwareData.isDataPrepared()) {
                Logging.logd(TAG, "PreBoot: Firmware is not ready to check and update");
                continue;
            }

            Logging.logd(TAG, "PreBoot - FirmwareData prepared, Checking...");
            //check and do update
            ret = FirmwareUtils.checkFirmware(firmwareData);
            // A check result of 0 or 4, or debug pre-boot mode, takes the update path; for example
            // a result of 1 without debug only logs that no update is needed.
            if (ret == 0 ||
                    ret == 4 ||
                    mDebugPreBoot) {

                Logging.logd(TAG, "PreBoot: Update needed, prepare to run");

                progress_file = firmwareData.getProgressFilePath();

                // Seeded with a non-zero value so the retry loop below runs at least once.
                ret = -1000;

                mUpdateWakeLock.acquire();
                //Check battery status first
                if(type == 8 || type == 9){
                    // For types 8 and 9 the battery plug state is read before flashing.
                    checkPowerAC();
                }

                /*update error type for boot*/
                mPreBootUpdateErrorType |= FirmwareUtils.UPDATE_ERROR_TYPE_CHECK[type];
                // The type's flag is written to the property before flashing, so a run that never
                // reaches the clearing step below leaves it set for the next read.
                SystemProperties.set("service.fw.update.error_type", Integer.toString(mPreBootUpdateErrorType));
                Logging.logv(TAG, "PreBootUpdateManager"+" : start update to set mPreBootUpdateErrorType : "+Integer.toBinaryString(SystemProperties.getInt("service.fw.update.error_type", 0)));

                // up to three attempts until one succeeds
                for (i = 1; i < 4 && ret != 0; i++)
                {

                    // Attempts run with i = 1, 2, 3 and stop as soon as ret is 0, so a first-try
                    // success makes one call, and three failures keep the last error code.
                    Logging.logd(TAG, String.format("PreBoot: %s Update execution: %d",
                            FirmwareUtils.TYPES[type], i));

                    UpdateProgressTask progressReporter = new UpdateProgressTask(type, progress_file, callback);
                    // The reporter starts one second after posting, on the handler thread, and
                    // polls while updateFirmware blocks this thread.
                    mUpdateHandler.postDelayed(progressReporter, 1000);

                    onUpdateStart(type);

                    ret = FirmwareUtils.updateFirmware(firmwareData, mDebugPreBoot || FirmwareUtils.debugForType(type));

                    // Ends this attempt's polling loop before the next attempt posts its own
                    // reporter.
                    progressReporter.stop();
                }
                /*update error type for boot*/
                mPreBootUpdateErrorType ^= FirmwareUtils.UPDATE_ERROR_TYPE_CHECK[type];
                // XOR after the earlier OR clears exactly the type's flag bits; for example, a
                // mask of 0b0100 with flag 0b0010 becomes 0b0110 and then 0b0100 again, leaving
                // other types' bits untouched.
                SystemProperties.set("service.fw.update.error_type", Integer.toString(mPreBootUpdateErrorType));
                Logging.logv(TAG, "PreBootUpdateManager"+" : end update to set mPreBootUpdateErrorType : "+Integer.toBinaryString(SystemProperties.getInt("service.fw.update.error_type", 0)));

                // Released after the attempts end, whether they succeeded or failed.
                mUpdateWakeLock.release();


                // Debug property to force the failure path
                boolean showFail = SystemProperties.getBoolean("debug.firmware.preboot_fail", false);
                // When debug.firmware.preboot_fail is true, even a successful flash goes down the
                // failure path.
                if (showFail)
                    ret = 1;

                if (ret == 0) {
                    onUpdateSuccess(type);
                } else {
                    onUpdateFailed(type );
                }
                Logging.logd(TAG, "PreBoot: ret =  " + ret);
            } else {
                Logging.logd(TAG, "PreBoot: No need to do update for " + FirmwareUtils.TYPES[type]);
            }

        }
    }

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing; in its EXTRA_PLUGGED value, 0 means no power source.
     */
    private void checkPowerAC()
    {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        if (batteryStatus != null) {
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            if (plugged != 0)
            {
                Logging.logd(TAG, "BATTERY PLUGGED");
            }
            else
            {
                Logging.logd(TAG, "Not BATTERY PLUGGED");
            }

            while (plugged != 0 ) {

                showBootMessage(mContext.getString(R.string.info_check_power_ac));
                batteryStatus = mContext.registerReceiver(null, ifilter);
                plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            }
        }
    }

    /**
     * A missing setting defaults to 0, which counts as not provisioned.
     */
    private boolean deviceProvisioned() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * Types 2 and 4 also publish a status property: 2 on start, 1 on success, 0 on failure.
     */
    private void onUpdateStart(int type) {
        Logging.logd(TAG, "onUpdateStart");
        showBootMessage(mContext.getString(UPDATING_STRING[type]));

        if (type == 2 || type == 4) {
            SystemProperties.set(FirmwareUtils.getStatusProperty(type),
                    Integer.toString(2));
        }
    }

    /**
     * A type 4 success also reboots the device right after its status is set.
     */
    private void onUpdateSuccess(int type) {
        Logging.logd(TAG, "onUpdateSuccess");
        showBootMessage(mContext.getString(R.string.info_update_success));

        if (type == 2 || type == 4) {
            SystemProperties.set(FirmwareUtils.getStatusProperty(type),
                    Integer.toString(1));

            if (type == 4) {
                // Reboot to reset the scalar after redress
                Logging.logw(TAG, "Redress success!!! Reboot device to reset scalar");
                forceReboot();
            }
        }

    }

    /**
     * Type 3 gets its own failure message; all other types share the generic one.
     */
    private void onUpdateFailed(int type) {
        Logging.logd(TAG, "onUpdateFailed");
        if (type == 3) {
            showBootMessage(mContext.getString(R.string.info_update_failed_touch));

            while (deviceProvisioned()) {
                Logging.logw(TAG, "Some firmware is not updated, reboot to try again");
                SystemClock.sleep(5 * 1000);
            }

        } else {
            showBootMessage(mContext.getString(R.string.info_update_failed));
        }

        if (type == 2 || type == 4) {
            SystemProperties.set(FirmwareUtils.getStatusProperty(type),
                    Integer.toString(0));
        }
    }

    /**
     * Each message blocks the calling thread for three seconds after it is shown, so every message
     * slows the update loop or the progress reporter that showed it.
     */
    private void showBootMessage(final String msg) {
        Logging.logd(TAG, "PreBootUpdateCallback showBootMessage: " + msg);
        try {
            ActivityManagerNative.getDefault().showBootMessage(msg, true);
            SystemClock.sleep(3 * 1000);
        } catch (RemoteException e) {
            Logging.loge(TAG, "Cannot showBootMessage");
            e.printStackTrace();
        }
    }

    private void forceReboot() {
        Logging.logw(TAG, "Force reboot device");
        Intent reboot = new Intent(Intent.ACTION_REBOOT);
        reboot.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
        // NEW_TASK is needed because the receiver's context is not an Activity; EXTRA_KEY_CONFIRM
        // set to false asks for the reboot without a confirmation dialog.
        reboot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(reboot);
    }

    /**
     * Turns progress reports into boot messages: types 8 and 9 show only their label, and other
     * types append the percentage, for example the label followed by " 45%".
     */
    private class PreBootUpdateCallback implements IUpdateCallback {
        @Override
        public void onUpdateProgress(int type, int percent) {
            Logging.logd(TAG, "PreBootUpdateCallback onUpdateProgress");
            if (type == 8 || type == 9)
            {
                showBootMessage(mContext.getString(UPDATING_STRING[type]));
            }
            else
            {
                showBootMessage(String.format("%s %d%%", mContext.getString(UPDATING_STRING[type]), percent));
            }
        }
    }

}
