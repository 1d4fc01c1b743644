/*
 * Binds FirmwareData to type code 3 with fixed updater, progress and feature names.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

public class Touch extends FirmwareData {

    public Touch(String fw) {
        super(3, fw);
    }

    public Touch(Intent intent) {
        super(3, intent);
    }

    @Override
    public String getProgressFilePath() {
        return "/data/touch_update_progress";
    }

    /**
     * An empty name here would leave the updater path null in the base class.
     */
    @Override
    public String getUpdateExecutableName() {
        return "touch_fw_update";
    }

    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.touch";
    }
}
