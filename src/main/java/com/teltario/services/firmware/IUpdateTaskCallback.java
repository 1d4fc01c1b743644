/*
 * Lets an update task report its start and its result code.
 */
package com.teltario.services.firmware;

import com.teltario.services.firmware.data.FirmwareData;

public interface IUpdateTaskCallback {
    void onTaskBegin(FirmwareData data);
    void onTaskDone(FirmwareData data, int result);
}
