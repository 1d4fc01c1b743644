/*
 * Binds FirmwareData to type code 0, naming the pad_fw_update tool, its progress file and support
 * feature.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

/**
 * Pad's embedded controller 
 */
public class PadEC extends FirmwareData {

    public PadEC(String fw) {
        super(0, fw);
    }
    
    public PadEC(Intent intent) {
        super(0, intent);
    }
    
    @Override
    public String getProgressFilePath() {
        return "/data/pad_update_progress";
    }
    
    /**
     * isDataPrepared checks that /system/bin/pad_fw_update exists and is executable.
     */
    @Override
    public String getUpdateExecutableName() {
        return "pad_fw_update";
    }
    
    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.pad_ec";
    }
}
