/*
 * Static helpers shared by the firmware classes. They map the type codes 0 to 9 to names, status
 * property keys and FirmwareData subclasses, run the check and update shell commands, read
 * progress files and read debug switches from system properties. The type code is the shared key:
 * TYPES, both newFirmwareData switches and getStatusProperty all index by it, so a new type has to
 * be added to each in the same order. checkFirmware and updateFirmware read the debug properties
 * before any command runs, so a device can skip real flashing.
 */
package com.teltario.services.firmware;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ShellCommand;

import com.teltario.services.firmware.data.CameraISP;
import com.teltario.services.firmware.data.DockEC;
import com.teltario.services.firmware.data.DockGIC;
import com.teltario.services.firmware.data.FirmwareData;
import com.teltario.services.firmware.data.PFSCameraISP;
import com.teltario.services.firmware.data.PFSPadEC;
import com.teltario.services.firmware.data.PFSTouch;
import com.teltario.services.firmware.data.PadEC;
import com.teltario.services.firmware.data.PadGIC;
import com.teltario.services.firmware.data.Scalar;
import com.teltario.services.firmware.data.Touch;
import com.teltario.servicescommon.Logging;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class FirmwareUtils {

    /**
     * The index is the type code; a code outside 0 to 9 throws ArrayIndexOutOfBoundsException in
     * getFirmwareTag, getStatusProperty and debugForType.
     */
    static final String[] TYPES = {
        "pad",
        "dock",
        "camera",
        "touch",
        "scalar",
        "pfs_pad_ec",
        "pfs_touch",
        "pfs_camera",
        "pad_gic",
        "dock_gic"
    };
    /**
     * Entry i is 1 << i, one bit per type code; for example, type 4 (scalar) is 0x10.
     */
    static final int[] UPDATE_ERROR_TYPE_CHECK = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200};

    public static String getFirmwareTag(int type) {
        return TYPES[type];
    }

    static String getStatusProperty(int type) {
        // For example, type 1 gives persist.sys.fw.dock.status.
        return String.format("persist.sys.fw.%s.status", TYPES[type]);
    }

    static FirmwareData newFirmwareData(int type) {
        return newFirmwareData(type, null);
    }

    static FirmwareData newFirmwareData(int type, String path) {
        FirmwareData data;

        // Case order matches TYPES; an unknown code yields null.
        switch (type) {
            case 0:
                data = new PadEC(path);
                break;
            case 1:
                data = new DockEC(path);
                break;
            case 2:
                data = new CameraISP(path);
                break;
            case 3:
                data = new Touch(path);
                break;
            case 4:
                data = new Scalar(path);
                break;
            case 5:
                data = new PFSPadEC(path);
                break;
            case 6:
                data = new PFSTouch(path);
                break;
            case 7:
                data = new PFSCameraISP(path);
                break;
            case 8:
                data = new PadGIC(path);
                break;
            case 9:
                data = new DockGIC(path);
                break;
            default:
                data = null;
        }

       return data;
    }

    static FirmwareData newFirmwareData(Intent intent) {
        FirmwareData data;
        // A missing type extra reads as -1 and yields null.
        final int type = intent.getIntExtra("type", -1);

        switch (type) {
            case 0:
                data = new PadEC(intent);
                break;
            case 1:
                data = new DockEC(intent);
                break;
            case 2:
                data = new CameraISP(intent);
                break;
            case 3:
                data = new Touch(intent);
                break;
            case 4:
                data = new Scalar(intent);
                break;
            case 5:
                data = new PFSPadEC(intent);
                break;
            case 6:
                data = new PFSTouch(intent);
                break;
            case 7:
                data = new PFSCameraISP(intent);
                break;
            case 8:
                data = new PadGIC(intent);
                break;
            case 9:
                data = new DockGIC(intent);
                break;
            default:
                data = null;
        }

        return data;
    }

    /**
     * Returns the command's exit value, or -1000 when it is interrupted or cannot be launched.
     */
    private static int shellCmd(String cmd) {
        int ret = 0;
        ShellCommand sc = null;

        try {
            sc = new ShellCommand(cmd, true);
            sc.complete();
            Logging.logd("FirmwareManager", "shellCmd stdOut:\n" + sc.getStdout());
            ret = sc.getRetval();
        } catch (InterruptedException e) {
            Logging.loge("FirmwareManager",
                    "Interrupted executing '" + cmd + "': " + e);
            Logging.loge("FirmwareManager",
                    "Stderr: " + sc.getStderr());
            e.printStackTrace();
            ret = -1000;
        } catch (IOException e) {
            Logging.loge("FirmwareManager",
                    "Problem launching '" + cmd + "': " + e);
            e.printStackTrace();
            ret = -1000;
        }

        Logging.logd("FirmwareManager",
                "execute cmd:" + cmd + " return:" + ret);

        return ret;
    }

    static int checkFirmware(FirmwareData firmware) {
        int result = 0;
        String cmd = firmware.getCommandCheck();

        // The debug checks come first, so flow mode or a per-type debug property returns 0 without
        // running a command or even needing one. Example: debug.firmware.camera=true makes every
        // type 2 check return 0.
        if (isDebugFlow()) {
            Logging.logd("FirmwareManager",
                    "Flow - check newer: " + cmd);
            return result;
        }

        if (debugForType(firmware.getType())) {
            Logging.logd("FirmwareManager",
                    "Debug for " + TYPES[firmware.getType()]);
            return result;
        }

        // An empty check command returns 1 without running anything.
        if (TextUtils.isEmpty(cmd)) {
            return 1;
        }

        result = shellCmd(cmd);

        // Exit codes 0 and 4 are logged as needing an update, but the raw exit code is what the
        // caller receives.
        boolean needUpdate = (result == 0 || result == 4);

        Logging.logd("FirmwareManager",
                "Has newer firmware for " + getFirmwareTag(firmware.getType())
                        + "? " + needUpdate);
        return result;
    }

    static int updateFirmware(FirmwareData firmware, boolean force) {
        int ret = 1;
        String cmd = firmware.getCommandUpdate();

        // In flow mode no command runs; debug.firmware.flow.success, true when unset, chooses 0 or
        // 1.
        if (isDebugFlow()) {
            Logging.logd("FirmwareManager",
                    "Flow - update: " + cmd);

            boolean flow_success = SystemProperties.getBoolean("debug.firmware.flow.success", true);
            ret = (flow_success) ? 0 : 1;
        } else {
            if (TextUtils.isEmpty(cmd)) {
                Logging.logd("FirmwareManager",
                        "Command is empty");
                // This is the same -1000 that shellCmd returns for a failed launch.
                ret = -1000;
            } else {
                ret = shellCmd(cmd);
            }
        }

        return ret;
    }

    static int getUpdatingProgress(String progressPath) {
        int progress = 0;
        // Only the first 512 chars are read; the file is expected to hold one integer, such as
        // "42\n", which trims and parses to 42.
        char[] buf = new char[512];
        try {
            FileReader file = new FileReader(progressPath);
            int len = file.read(buf, 0, buf.length);
            file.close();
            // An empty file leaves 0; non-numeric text throws NumberFormatException, which is
            // caught below and also gives 0.
            if (len > 0) {
                String progString = new String(buf, 0, len);
                progress = Integer.valueOf(progString.trim());
            }
        } catch (FileNotFoundException e) {
            Logging.logw("FirmwareManager",
                    "getUpdateProgress file not fould");
        } catch (Exception e) {
            Logging.loge("FirmwareManager",
                    e.getMessage());
        }

        return progress;
    }

    /**
     * Each debug switch below is false when its property is unset.
     */
    static boolean isDebugPreBoot() {
        return SystemProperties.getBoolean("debug.firmware.preboot", false);
    }

    static boolean isDebugBoot() {
        return SystemProperties.getBoolean("debug.firmware.boot", false);
    }

    static boolean isDebugFlow() {
        return SystemProperties.getBoolean("debug.firmware.flow", false);
    }

    /**
     * For example, type 5 reads debug.firmware.pfs_pad_ec.
     */
    static boolean debugForType(int type) {
        return SystemProperties.getBoolean("debug.firmware." + TYPES[type], false);
    }

    static boolean isDebugOnAioBase() {
        return SystemProperties.getBoolean("debug.firmware.on_aio", false);
    }

    static boolean isDeviceOwner(Context context) {
        return UserHandle.getCallingUserId() == UserHandle.USER_OWNER;
    }

}
