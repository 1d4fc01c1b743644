package com.teltario.services.firmware.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.teltario.services.firmware.FirmwareUtils;
import com.teltario.servicescommon.Logging;

import java.io.File;

/**
 * Data container for firmware update operation
 */
public abstract class FirmwareData {
    
    /**
     * Type code passed by each subclass constructor. Both constructors overwrite -1 before
     * returning, and the value is sent as the "type" extra.
     */
    int mType = -1;
    
    /**
     * Path of executable binary for update operation
     */
    String mUpdateExecutablePath = null;
    
    /**
     * Path of firmware binary
     */
    String mFirmwarePath = null;
    
    /**
     * The updater path is built from the name returned by
     * getUpdateExecutableName() of the extended class.
     * @param intent Intent carrying the firmware path
     */
    FirmwareData(int type, Intent intent) {
        mType = type;
        // getUpdateExecutableName() runs here, before any subclass field initializers, so
        // overrides must return a value that needs no subclass state. An empty name leaves the
        // updater path null.
        final String updaterName = getUpdateExecutableName();
        if (!TextUtils.isEmpty(updaterName)) {
            mUpdateExecutablePath = "/system/bin/" + updaterName;
        }
        // Reads the same "rom" extra that writeToIntent() writes. An absent extra leaves the
        // firmware path null.
        mFirmwarePath = intent.getStringExtra("rom");
    }

    /**
     * The updater path is built from the name returned by
     * getUpdateExecutableName() of the extended class.
     * @param fwPath Path of firmware binary
     */
    FirmwareData(int type, String fwPath) {
        mType = type;
        final String updaterName = getUpdateExecutableName();
        if (!TextUtils.isEmpty(updaterName)) {
            mUpdateExecutablePath = "/system/bin/" + updaterName;
        }
        mFirmwarePath = fwPath;
    }
    
    /**
     * Check if this device is supported to be updated by this class.
     * @param context Context of caller
     * @return True if firmware update is supported.
     */
    public boolean isDeviceSupported(Context context) {
        final String HW_FEATURE_NAME = getHardwareFeatureName();
        final String FIRMWARE_TYPE_TAG = FirmwareUtils.getFirmwareTag(mType);
        boolean isSupported = false;
        
        // Returns false without querying PackageManager when the subclass gives no feature name. A
        // null PackageManager also yields false.
        if (TextUtils.isEmpty(HW_FEATURE_NAME)) {
            Logging.loge("FirmwareManager", "Cannot get hardware feature for " + FIRMWARE_TYPE_TAG);
        } else {
            PackageManager packageManager = context.getPackageManager();
            Logging.logv("FirmwareManager", "Check support for " + FIRMWARE_TYPE_TAG 
                    + " with " + HW_FEATURE_NAME);
            if (packageManager != null) {
                if (packageManager.hasSystemFeature(HW_FEATURE_NAME)) {
                    Logging.logv("FirmwareManager", "Device support updating " + FIRMWARE_TYPE_TAG);
                    isSupported = true;
                } else {
                    Logging.logd("FirmwareManager", "Device does not support updating " + 
                            FIRMWARE_TYPE_TAG);
                }
            } else {
                Logging.logw("FirmwareManager", "Cannot get PackageManager");
            }
        }
        return isSupported;
    }
    
    /**
     * Checks if the update executable is already prepared for update operation.
     * 
     * @return True if the update executable exists and can be executed.
     */
    public boolean isDataPrepared() {
        File updateExecutable = new File(mUpdateExecutablePath);
        if (updateExecutable.exists() && updateExecutable.canExecute()) {
            Logging.logv("FirmwareManager", "Update tool " + mUpdateExecutablePath + " is ready.");
            return true;
        } else {
            Logging.logw("FirmwareManager", "Cannot locate " + mUpdateExecutablePath);
        }
        return false;
    }
    
    public int getType() {
        return mType;
    }
    
    public String getFirmware() {
        return mFirmwarePath;
    }
    
    /**
     * Command line to check if firmware needs to be updated.
     * @return Command line string
     */
    public String getCommandCheck() {
        // For PadEC this yields "/system/bin/pad_fw_update -c".
        return String.format("%s %s", mUpdateExecutablePath, "-c");
    }
    
    /**
     * Command line to do firmware update operation.
     * @return Command line string
     */
    public String getCommandUpdate() {
        // Uses the same updater as getCommandCheck(), with -u in place of -c, e.g.
        // "/system/bin/pad_fw_update -u".
        return String.format("%s %s", mUpdateExecutablePath, "-u");
    }
    
    public void writeToIntent(Intent intent) {
        // Keys mirror the Intent constructor. "executable" is written, but that constructor
        // rebuilds the path from getUpdateExecutableName() and does not read it.
        intent.putExtra("type", mType);
        intent.putExtra("executable", mUpdateExecutablePath);
        intent.putExtra("rom", mFirmwarePath);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Type: " + FirmwareUtils.getFirmwareTag(mType));
        sb.append(", Updater: " + mUpdateExecutablePath);
        sb.append(", Firmware: " + mFirmwarePath);
        return sb.toString();
    }
    
    /**
     * Filesystem path of progress file. The content of file indicates update 
     * progress
     * @return Absolute path of progress file
     */
    public abstract String getProgressFilePath();

    /**
     * @return Filename of update executable
     */
    public abstract String getUpdateExecutableName();
    
    /**
     * @return Name of hardware feature.
     */
    public abstract String getHardwareFeatureName();
}
