/*
 * Looks up the version string recorded for one firmware type, building the property key from the
 * tag FirmwareUtils gives for that type.
 */
package com.teltario.servicescommon.firmware;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.teltario.services.firmware.FirmwareUtils;

public final class FirmwareManager {

    /**
     * The installed firmware version of the type, as the device records it in
     * persist.sys.fw.<tag>.version beside the status property; null when none is recorded.
     */
    public static String getFirmwareVersion(int type) {
        String version = SystemProperties.get(
                String.format("persist.sys.fw.%s.version", FirmwareUtils.getFirmwareTag(type)));
        // SystemProperties.get returns an empty string for a key that was never set, so an unset
        // key and an empty value both come back as null.
        return TextUtils.isEmpty(version) ? null : version;
    }
}
