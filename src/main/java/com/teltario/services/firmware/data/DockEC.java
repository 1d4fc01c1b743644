/*
 * Binds FirmwareData to type code 1, naming the dock_fw_update tool, its progress file and the
 * system feature checked for support.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

/**
 * Dock's embedded controller firmware
 */
public class DockEC extends FirmwareData {
    
    public DockEC(String fw) {
        super(1, fw);
    }
    
    /**
     * Takes the firmware path from the intent's "rom" extra.
     */
    public DockEC(Intent intent) {
        super(1, intent);
    }
    
    @Override
    public String getProgressFilePath() {
        return "/data/dock_update_progress";
    }
    
    @Override
    public String getUpdateExecutableName() {
        return "dock_fw_update";
    }
    
    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.dock_ec";
    }
}
