/*
 * Drives the manual update screen: a spinner position picks the firmware type, a folder-selection
 * activity supplies the image path, and the update button runs the update on the activity's
 * mThreadLooper worker. The worker posts progress and the result to the main thread, so tests
 * advance the worker first and then drain the main looper. The worker looper outlives a recreated
 * screen and keeps running after the screen is destroyed. Updaters installed by a test are removed
 * after each test so no later test finds one.
 */
package com.teltario.services.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.services.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The manual update screen. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateActivityTest {

    @After
    public void removeUpdaters() {
        Updaters.removeAll();
    }

    private static FirmwareUpdateActivity launch(int position) {
        return launchController(position).get();
    }

    /**
     * setup() runs the activity to resumed; the spinner selection reaches the activity only after
     * the main looper is drained, so the helper idles before returning. Position 1 is the Dock EC
     * entry and 2 the camera entry, as the title and toast checks show.
     */
    private static ActivityController<FirmwareUpdateActivity> launchController(int position) {
        ActivityController<FirmwareUpdateActivity> controller =
                Robolectric.buildActivity(FirmwareUpdateActivity.class).setup();
        ((Spinner) controller.get().findViewById(R.id.settings_firmware_type_spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void pickedTypeAndPathAreUpdatedWithProgressThenSuccess() throws Exception {
        Updaters.install("dock_fw_update");
        FirmwareUpdateActivity activity = launch(1);

        activity.findViewById(R.id.fw_path_button).performClick();
        // The path button starts FolderSelection for a result, and the chosen path comes back in
        // the FILE_PATH extra and is shown in the path text view.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.teltario.filemanager.dialog.FolderSelection", pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("FILE_PATH", "/sdcard/dock_ec.bin"));
        assertEquals("/sdcard/dock_ec.bin",
                ((TextView) activity.findViewById(R.id.fw_path_textview)).getText().toString());

        activity.findViewById(R.id.fw_update_button).performClick();
        // The worker looper is private to the activity; advancing it 1000 ms lets the update
        // finish, and draining the main looper then shows what the worker posted.
        Looper worker = ReflectionHelpers.getField(activity, "mThreadLooper");
        shadowOf(worker).idleFor(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idle();

        // The first dialog shown is the progress dialog titled with the type name, while the
        // latest alert carries the result; the update button is enabled again once the result is
        // in.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        assertEquals(activity.getString(R.string.firmware_dialog_title, "Dock EC"),
                shadowOf(progress).getTitle().toString());
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        assertEquals(activity.getString(R.string.firmware_update_result_success),
                shadowOf(result).getMessage().toString());
        assertTrue(activity.findViewById(R.id.fw_update_button).isEnabled());
    }

    /** Starts a Dock EC update from a new screen. */
    private static ActivityController<FirmwareUpdateActivity> startDockUpdate() throws Exception {
        Updaters.install("dock_fw_update");
        ActivityController<FirmwareUpdateActivity> controller = launchController(1);
        controller.get().findViewById(R.id.fw_update_button).performClick();
        return controller;
    }

    @Test
    public void updateRunningWhenTheScreenRotatesEndsOnTheNewScreen() throws Exception {
        ActivityController<FirmwareUpdateActivity> controller = startDockUpdate();
        Looper worker = ReflectionHelpers.getField(controller.get(), "mThreadLooper");

        // recreate() destroys and rebuilds the activity as a rotation does; the new instance holds
        // the same worker looper, so the running update finishes and reports on the new screen.
        FirmwareUpdateActivity activity = controller.recreate().get();
        assertSame(worker, ReflectionHelpers.getField(activity, "mThreadLooper"));
        shadowOf(worker).idleFor(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.firmware_update_result_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.fw_update_button).isEnabled());
    }

    @Test
    public void updateLeftRunningStillRecordsItsResult() throws Exception {
        ActivityController<FirmwareUpdateActivity> controller = startDockUpdate();
        Looper worker = ReflectionHelpers.getField(controller.get(), "mThreadLooper");

        // Destroying the screen does not stop the update: after time passes on both loopers the
        // status property for type 1 reads "1".
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(worker).idleFor(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", SystemProperties.get(FirmwareUtils.getStatusProperty(1)));
    }

    @Test
    public void missingUpdaterGivesAToastAndEnablesUpdateAgain() {
        // Position 2 has no installed updater, so the click gives a toast naming the camera type
        // and leaves the button enabled, with no worker task queued.
        FirmwareUpdateActivity activity = launch(2);

        activity.findViewById(R.id.fw_update_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No available firmware for Type: camera"));
        assertTrue(activity.findViewById(R.id.fw_update_button).isEnabled());
    }
}
