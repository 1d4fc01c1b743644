/*
 * Binds FirmwareData to type code 9 with constant progress, updater and feature names.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

public class DockGIC extends FirmwareData {
    public DockGIC(String fw) {
        super(9, fw);
    }
    
    public DockGIC(Intent intent) {
        super(9, intent);
    }

    @Override
    public String getProgressFilePath() {
        return "/data/dock_gic_update_progress";
    }

    /**
     * The base constructor calls this before the subclass is initialized, so it must return a
     * constant.
     */
    @Override
    public String getUpdateExecutableName() {
        return "dock_gic_fw_update";
    }

    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.dock_gaugel_ic";
    }
    
}
