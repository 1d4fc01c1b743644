/*
 * Binds FirmwareData to type code 7 and the pfs_camera_isp_update tool, progress file and feature.
 */
package com.teltario.services.firmware.data;

import android.content.Intent;

public class PFSCameraISP  extends FirmwareData {
    public PFSCameraISP(String fw) {
        super(7, fw);
    }

    public PFSCameraISP(Intent intent) {
        super(7, intent);
    }

    @Override
    public String getProgressFilePath() {
        return "/data/pfs_camera_isp_update_progress";
    }

    @Override
    public String getUpdateExecutableName() {
        return "pfs_camera_isp_update";
    }

    /**
     * isDeviceSupported reports false unless PackageManager lists this system feature on the
     * device.
     */
    @Override
    public String getHardwareFeatureName() {
        return "asus.hardware.fw.pfs_camera_isp";
    }
}
