/*
 * Binds FirmwareData to type code 8 with fixed updater, progress and feature names.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

public class PadGIC extends FirmwareData {
    
    public PadGIC(String fw) {
        super(8, fw);
    }
    
    /**
     * Only the "rom" extra is read; type and updater path come from this class.
     */
    public PadGIC(Intent intent) {
        super(8, intent);
    }
    
    @Override
    public String getProgressFilePath() {
        return "/data/pad_gic_update_progress";
    }
    
    @Override
    public String getUpdateExecutableName() {
        return "pad_gic_fw_update";
    }
    
    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.pad_gaugel_ic";
    }
}
