/*
 * Binds FirmwareData to type code 2 with fixed progress, updater and feature names.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

public class CameraISP extends FirmwareData {
    
    public CameraISP(String fw) {
        super(2, fw);
    }
    
    public CameraISP(Intent intent) {
        super(2, intent);
    }
    
    @Override
    public String getProgressFilePath() {
        return "/data/isp_fw_update_progress";
    }
    
    /**
     * Resolves to /system/bin/isp_fw_update, so getCommandCheck gives "/system/bin/isp_fw_update
     * -c" and getCommandUpdate ends in -u.
     */
    @Override
    public String getUpdateExecutableName() {
        return "isp_fw_update";
    }
    
    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.camera_isp";
    }
}
