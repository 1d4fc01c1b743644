/*
 * Binds FirmwareData to type code 6 with fixed updater, progress file and feature names.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

public class PFSTouch extends FirmwareData {
    
    public PFSTouch(String fw) {
        super(6, fw);
    }

    public PFSTouch(Intent intent) {
        super(6, intent);
    }

    /**
     * Declared in FirmwareData as an absolute file whose content indicates update progress.
     */
    @Override
    public String getProgressFilePath() {
        return "/data/pfs_touch_update_progress";
    }

    @Override
    public String getUpdateExecutableName() {
        return "pfs_touch_update";
    }

    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.pfs_touch";
    }

}
