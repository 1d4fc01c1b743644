/*
 * Checks the pre-boot flash: PRE_BOOT_COMPLETED makes the app update each type whose hardware
 * feature is present, and the boot messages shown are read back from FirmwareManager log lines.
 * service.fw.update.error_type holds a bit per type that is set before flashing and cleared after
 * success, so a bit still set on the next boot makes that type be skipped. The scalar type also
 * sets a status property, reboots after success and is tried three times when it fails.
 */
package com.teltario.services.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.teltario.services.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** PRE_BOOT_COMPLETED flashes each supported type with boot messages. */
@RunWith(RobolectricTestRunner.class)
public class PreBootUpdateManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void removeUpdaters() {
        Updaters.removeAll();
    }

    /** Delivers PRE_BOOT_COMPLETED and returns the boot messages shown. */
    private List<String> preBoot() {
        // The log is cleared first so only this boot's messages are returned; each message is the
        // text after the showBootMessage prefix.
        ShadowLog.clear();
        app.sendBroadcast(new Intent("android.intent.action.PRE_BOOT_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirmwareManager")) {
            if (item.msg.startsWith("PreBootUpdateCallback showBootMessage: ")) {
                messages.add(item.msg.substring("PreBootUpdateCallback showBootMessage: ".length()));
            }
        }
        return messages;
    }

    @Test
    public void supportedTypeIsFlashedWithItsErrorBitSetThenCleared() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.fw.pad_ec", true);
        Updaters.install("pad_fw_update");

        List<String> messages = preBoot();
        assertTrue(messages.contains(app.getString(R.string.info_updating_pad_ec)));
        assertTrue(messages.contains(app.getString(R.string.info_update_success)));
        // The log shows the pad EC bit, value 1, set before flashing, and the property reads "0"
        // after the success.
        assertTrue(ShadowLog.getLogsForTag("FirmwareManager").stream()
                .anyMatch(log -> log.msg.endsWith("start update to set mPreBootUpdateErrorType : 1")));
        assertEquals("0", SystemProperties.get("service.fw.update.error_type"));
    }

    @Test
    public void typeWithItsErrorBitLeftSetIsSkipped() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.fw.pad_ec", true);
        Updaters.install("pad_fw_update");
        // With the bit already 1 no message is shown and the property stays "1", so a type that
        // failed mid-flash is not retried.
        SystemProperties.set("service.fw.update.error_type", "1");

        assertTrue(preBoot().isEmpty());
        assertEquals("1", SystemProperties.get("service.fw.update.error_type"));
    }

    @Test
    public void scalarSetsItsStatusAndRebootsAfterSuccess() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.fw.scalar", true);
        Updaters.install("scalar_fw_update");

        preBoot();
        // A successful scalar flash sets its status property to "1" and starts the REBOOT
        // activity.
        assertEquals("1", SystemProperties.get("persist.sys.fw.scalar.status"));
        assertEquals(Intent.ACTION_REBOOT, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void failingScalarIsTriedThreeTimes() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("asus.hardware.fw.scalar", true);
        File tries = File.createTempFile("scalar", ".tries");
        // The script answers -c with 0, and otherwise appends a line to the temp file and exits 1,
        // so the file's line count is the number of flash attempts.
        Updaters.install("scalar_fw_update",
                "#!/bin/sh\n[ \"$1\" = -c ] && exit 0\necho u >> " + tries + "\nexit 1\n");

        List<String> messages = preBoot();
        // Three lines mean three attempts; the failure message shows, the status stays "0" and no
        // reboot starts.
        assertEquals(3, Files.readAllLines(tries.toPath()).size());
        assertTrue(messages.contains(app.getString(R.string.info_update_failed)));
        assertEquals("0", SystemProperties.get("persist.sys.fw.scalar.status"));
        assertNull(shadowOf(app).getNextStartedActivity());
        tries.delete();
    }
}
