/*
 * Binds FirmwareData to type code 4 with fixed updater, progress and feature names.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

public class Scalar extends FirmwareData {

    /**
     * Type 4 is also passed to FirmwareUtils.getFirmwareTag for the label in logs and toString.
     */
    public Scalar(String fw) {
        super(4, fw);
    }
    
    public Scalar(Intent intent) {
        super(4, intent);
    }
    
    @Override
    public String getProgressFilePath() {
        return "/data/scalar_update_progress";
    }
    
    @Override
    public String getUpdateExecutableName() {
        return "scalar_fw_update";
    }
    
    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.scalar";
    }
}
