/*
 * Runnable that flashes one firmware image, wrapped in begin and done callbacks; the result code
 * from updateFirmware is passed to onTaskDone.
 */
package com.teltario.services.firmware;

import com.teltario.services.firmware.data.FirmwareData;
import com.teltario.servicescommon.Logging;

public class UpdateFirmwareTask implements Runnable {

    private static final String TAG = "FirmwareManager";

    FirmwareData mFirmwareData;
    IUpdateTaskCallback mCallback;
    boolean mForceUpdate = false;

    UpdateFirmwareTask(FirmwareData firmwareData, IUpdateTaskCallback callback, boolean forceUpdate)
    {
        mFirmwareData = firmwareData;
        // Forcing also applies when debug mode is on for this firmware's type, even if the caller
        // passed false.
        mForceUpdate = forceUpdate || FirmwareUtils.debugForType(firmwareData.getType());
        mCallback = callback;

    }

    @Override
    public void run() {
        mCallback.onTaskBegin(mFirmwareData);

        int ret = FirmwareUtils.updateFirmware(mFirmwareData, mForceUpdate);

        Logging.logd(TAG, "onTaskDone, ret = " + ret);
        mCallback.onTaskDone(mFirmwareData, ret);
    }

    int getType()
    {
        return mFirmwareData.getType();
    }


}
