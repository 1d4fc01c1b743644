/*
 * Binds FirmwareData to type code 5 with fixed updater, progress and feature names.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

public class PFSPadEC extends FirmwareData {
    /**
     * Stores fw unchanged as the firmware path, later written to intents under "rom".
     */
    public PFSPadEC(String fw) {
        super(5, fw);
    }

    public PFSPadEC(Intent intent) {
        super(5, intent);
    }

    @Override
    public String getProgressFilePath() {
        return "/data/pfs_pad_ec_update_progress";
    }

    @Override
    public String getUpdateExecutableName() {
        return "pfs_pad_ec_update";
    }

    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.pfs_pad_ec";
    }
}
