/*
 * Lets the user pick a firmware type and folder, then runs a forced update and shows its progress.
 * startForceUpdate builds the FirmwareData, posts an UpdateFirmwareTask on a shared background
 * looper and starts polling. The task reports through IUpdateTaskCallback, which takes a wake
 * lock, writes a status property and drives mHandler. Message codes are 0 to show the progress
 * dialog, 1 to poll the progress file every three seconds, and 2 or 3 for success or failure; the
 * same numbers serve as dialog ids. mIsWorking, the saved bundle and the retained task carry a
 * running update across recreation.
 */
package com.teltario.services.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.services.R;
import com.teltario.services.firmware.data.FirmwareData;
import com.teltario.servicescommon.Logging;

public class FirmwareUpdateActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener, IUpdateTaskCallback {

    private Spinner mFWSpinner;
    private ImageButton mFWPathFolderBtn;
    private TextView mFWPathTextView;
    private Button mUpdateButton;
    /**
     * Display names from firmware_type_array, indexed by spinner position; used in every dialog
     * title.
     */
    private String[] mFWItems;
    /**
     * Type codes matched by position to mFWItems; mFWTypes[mSelectedFWtype] is what
     * startForceUpdate passes to FirmwareUtils.newFirmwareData.
     */
    private int[] mFWTypes;
    /**
     * A spinner position, not a type code; it indexes both mFWItems and mFWTypes.
     */
    private int mSelectedFWtype = 0;
    /**
     * True from startForceUpdate until the result message is handled; while it is set, onDestroy
     * keeps the wake lock and dialog, and onResume keeps the button disabled.
     */
    private boolean mIsWorking = false;
    /**
     * Folder handed to newFirmwareData; starts at file_select_default_path and is replaced by the
     * folder picker result.
     */
    private String mFWPathSelected;

    /**
     * These are static, so the dialog, wake lock and update looper outlive one activity instance.
     * onDestroy clears the dialog so the next onCreate builds it again for the new activity.
     */
    static ProgressDialog mProgressDialog;
    static PowerManager.WakeLock mUpdateWakeLock;

    /**
     * Runs UpdateFirmwareTask on mThreadLooper; created together with the looper in the first
     * onCreate.
     */
    private static Handler mUpdateHandler;
    private static Looper mThreadLooper;
    /**
     * Task of the current update; passed to the next instance through
     * onRetainNonConfigurationInstance.
     */
    private UpdateFirmwareTask mUpdateTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fw_update_activity);

        // Update tasks run on this looper so the shell command does not block the main thread.
        // The first instance starts it, and later ones share it.
        if (mThreadLooper == null) {
            HandlerThread updateThread = new HandlerThread("FirmwareUpdateService.UpdateThread");
            updateThread.start();
            mThreadLooper = updateThread.getLooper();
            mUpdateHandler = new Handler(mThreadLooper);
        }

        // Both arrays are read by position, so entry i of the names and entry i of the values
        // describe the same firmware.
        mFWItems = getResources().getStringArray(R.array.firmware_type_array);
        mFWTypes = getResources().getIntArray(R.array.firmware_type_value_array);

        mFWSpinner = (Spinner) findViewById(R.id.settings_firmware_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.firmware_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFWSpinner.setAdapter(adapter);
        mFWSpinner.setOnItemSelectedListener(this);

        mFWPathTextView = (TextView) findViewById(R.id.fw_path_textview);
        mFWPathFolderBtn = (ImageButton) findViewById(R.id.fw_path_button);
        mFWPathFolderBtn.setOnClickListener(this);

        mUpdateButton = (Button) findViewById(R.id.fw_update_button);
        mUpdateButton.setOnClickListener(this);

        // A dialog that already exists is reused, so the styling is applied only when it is first
        // built.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIconAttribute(android.R.attr.alertDialogIcon);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        if (savedInstanceState != null) {
            // The flag and the path survive recreation through the bundle written in
            // onSaveInstanceState; the task itself comes back through the retained instance.
            mIsWorking = savedInstanceState.getBoolean("fwupdate.isworking", false);
            mFWPathSelected = savedInstanceState.getString("fwupdate.selected_path");
            // An update that the replaced instance started reports to this one, which polls its
            // progress from now on.
            mUpdateTask = (UpdateFirmwareTask) getLastNonConfigurationInstance();
            if (mIsWorking && mUpdateTask != null) {
                mUpdateTask.mCallback = this;
                // Polls at once rather than after the three second delay, so the new screen shows
                // the current progress right away.
                sendUpdateProgressMessage(mUpdateTask.getType(),
                        mUpdateTask.mFirmwareData.getProgressFilePath(), false);
            }
        } else {
            // A fresh start uses the default folder; a restored one keeps the folder chosen
            // before.
            mFWPathSelected = getString(R.string.file_select_default_path);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFWPathTextView.setText(mFWPathSelected);

        // Button state follows mIsWorking, so a screen recreated mid-update cannot start a second
        // one.
        if (mIsWorking) {
            mUpdateButton.setEnabled(false);
        } else {
            mUpdateButton.setEnabled(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // While an update runs, the wake lock and dialog are left for the recreated activity to
        // keep using.
        if (!mIsWorking) {
            releaseWakelock();
            dismissProgress();
        }
        mProgressDialog = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fwupdate.isworking", mIsWorking);
        outState.putString("fwupdate.selected_path", mFWPathSelected);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null when this instance neither started nor restored an update.
        return mUpdateTask;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the folder picker (request 0) is handled; a cancelled pick or a null FILE_PATH
        // keeps the previous path.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case 0:
                {
                    String path = data.getStringExtra("FILE_PATH");
                    if (path != null) {
                        mFWPathTextView.setText(path);
                        mFWPathSelected = path;
                    }
                }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert;

        switch (id) {
        case 0:
            // Progress read from the progress file is shown out of 100.
            mProgressDialog.setMax(100);
            mProgressDialog.setTitle(getResources()
                    .getString(R.string.firmware_dialog_title, mFWItems[mSelectedFWtype]));
            alert = mProgressDialog;
            break;
        case 2:
            // The success and failure dialogs differ only in their message; the empty OK listener
            // leaves the dialog to the button's default dismissal.
            alert = new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getResources()
                            .getString(R.string.firmware_dialog_title, mFWItems[mSelectedFWtype]))
                    .setMessage(getString(R.string.firmware_update_result_success))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            alert.setCanceledOnTouchOutside(false);
            break;
        case 3:
            alert = new AlertDialog.Builder(this)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(getResources()
                            .getString(R.string.firmware_dialog_title, mFWItems[mSelectedFWtype]))
                    .setMessage(getString(R.string.firmware_update_result_fail))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            alert.setCanceledOnTouchOutside(false);
            break;
        default:
            // Any other id yields no dialog.
            alert = null;
        }
        return alert;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each dialog is built once, so its title is set again for the type being updated now.
        dialog.setTitle(getResources()
                .getString(R.string.firmware_dialog_title, mFWItems[mSelectedFWtype]));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.fw_path_button:
            selectFirmwarePath();
            break;
        case R.id.fw_update_button:
            startForceUpdate();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the position; the type code is looked up only when an update starts.
        mSelectedFWtype = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    //************************************************************************
    // IUpdateTaskCallback
    //************************************************************************

    @Override
    public void onTaskBegin(FirmwareData firmware) {
        // Status 2 marks the type as updating, and message 0 brings up the progress dialog on
        // mHandler's thread. Example: type 3 sets persist.sys.fw.touch.status to "2".
        final int type = firmware.getType();
        acquireWakelock();
        SystemProperties.set(FirmwareUtils.getStatusProperty(type),
                Integer.toString(2));

        Message msg = mHandler.obtainMessage(0);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onTaskDone(FirmwareData firmware, int result) {
        final int type = firmware.getType();

        Logging.logd("FirmwareManager",
                "onTaskDone, result = " + result);

        // Only 0 counts as success; any other result is treated as a failure.
        if (result == 0) {
            onUpdateSuccess(type);
        } else {
            onUpdateFailed(type);
        }
    }

    //************************************************************************

    private void selectFirmwarePath() {
        Intent intent = new Intent();
        // Extras for the external folder picker; request code 0 matches the case handled in
        // onActivityResult.
        intent.putExtra("ONLY_MP_SUPPORT", false);
        intent.putExtra("NEED_INPUT_DIALOG", false);
        intent.putExtra("DEFAULT_PATH", mFWPathTextView.getText().toString());
        intent.setClassName("com.teltario.filemanager", "com.teltario.filemanager.dialog.FolderSelection");
        startActivityForResult(intent, 0);
    }

    private void startForceUpdate() {
        // The UI is disabled before the data is prepared so a second tap cannot start another
        // update; it is enabled again when no firmware is found.
        enableUI(false);

        final int type = mFWTypes[mSelectedFWtype];
        FirmwareData firmware = FirmwareUtils.newFirmwareData(type, mFWPathSelected);
        if (firmware.isDataPrepared()) {
            mUpdateTask = new UpdateFirmwareTask(firmware, this, true);
            // The task runs one second later on the update looper, while polling starts now and
            // reads 0 until the progress file has a value.
            mUpdateHandler.postDelayed(mUpdateTask, 1000);

            sendUpdateProgressMessage(firmware.getType(),
                    firmware.getProgressFilePath(), false);
        } else {
            // No need to show the dialog to notify the end user
            // just leave a toast message here
            Toast.makeText(this, "No available firmware for " + firmware, Toast.LENGTH_SHORT).show();
            enableUI(true);
        }
    }

    /**
     * Pending poll messages are removed before the result is queued so the dismissed dialog is not
     * updated again; the result code (2 or 3) is also the message code, and the wake lock is
     * released last.
     */
    private void finishForceUpdate(int result) {
        dismissProgress();
        mHandler.removeMessages(1);

        Message msg = mHandler.obtainMessage(result);
        mHandler.sendMessage(msg);

        releaseWakelock();
    }

    private void enableUI(boolean enable) {
        // The working flag is always the inverse of the button state.
        mIsWorking = !enable;
        mUpdateButton.setEnabled(enable);
    }

    /**
     * Resets to 0 so the dialog starts empty the next time it is shown.
     */
    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(0);
            mProgressDialog.dismiss();
        }
    }

    private void acquireWakelock() {
        // A new lock is made only when none is held, so repeated begins do not stack locks;
        // FULL_WAKE_LOCK keeps the screen and CPU on, and ON_AFTER_RELEASE keeps the screen on a
        // little longer after release.
        if (mUpdateWakeLock == null || !mUpdateWakeLock.isHeld()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mUpdateWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE,
                    "FirmwareManager");
            mUpdateWakeLock.acquire();
            Log.d("FirmwareManager", "acquire wakelock!! " + mUpdateWakeLock);
        }
    }

    private void releaseWakelock() {
        // The isHeld check turns a second release, such as onDestroy after finishForceUpdate, into
        // a no-op.
        if (mUpdateWakeLock != null && mUpdateWakeLock.isHeld()) {
            mUpdateWakeLock.release();
            Log.d("FirmwareManager", "release wakelock!! " + mUpdateWakeLock);
        }
    }

    //************************************************************************
    // Update
    //************************************************************************

    private void onUpdateSuccess(int type) {
        Logging.logd("FirmwareManager",
                "Success to update type: " + type);

        // Set to 100 in case the last poll read a lower value. There is no dialog once the
        // screen is gone.
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(100);
        }
        // Result 2 becomes message 2 and then dialog 2; the status property for the type becomes 1
        // afterwards.
        finishForceUpdate(2);

        onUpdateFirmwareStatus(type, 1);
    }

    private void handleUpdateSuccess() {
        // A poll that was running when finishForceUpdate removed message 1 has sent it again, so
        // it is removed here too, on the thread that polls.
        mHandler.removeMessages(1);
        enableUI(true);
        showDialog(2);
    }

    private void onUpdateFailed(int type) {
        Logging.logd("FirmwareManager",
                "Failed to update type: " + type);

        // Failure records status 0; for example, type 9 writes "0" to
        // persist.sys.fw.dock_gic.status.
        finishForceUpdate(3);
        onUpdateFirmwareStatus(type, 0);
    }

    /**
     * Status values written here and in onTaskBegin are 2 while updating, 1 after success and 0
     * after failure.
     */
    private void onUpdateFirmwareStatus(int type, int fwState) {
        Logging.logd("FirmwareManager",
                "Booted result-> " + FirmwareUtils.getStatusProperty(type) + "=" + fwState);

        SystemProperties.set(FirmwareUtils.getStatusProperty(type),
                Integer.toString(fwState));
    }

    private void handleUpdateFailed() {
        // Same sequence as the success handler, ending in dialog 3.
        mHandler.removeMessages(1);
        enableUI(true);
        showDialog(3);
    }

    private void sendUpdateProgressMessage(int type, String progressPath, boolean withDelay) {
        // arg1 carries the type and obj the progress file path, so each poll message holds
        // everything it needs to schedule the next one.
        Message msg = mHandler.obtainMessage(1,
                type, -1, progressPath);
        if (withDelay) {
            mHandler.sendMessageDelayed(msg, 3000);
        } else {
            mHandler.sendMessage(msg);
        }
    }

    private void handleUpdateProgress(int type, String progressPath) {
        // A missing or unparsable progress file reads as 0, so the bar can fall back to 0 on such
        // a read.
        int progress = FirmwareUtils.getUpdatingProgress(progressPath);

        Logging.logd("FirmwareManager",
                "Update type:" + type + " progress: " + progress);

        mProgressDialog.setProgress(progress);

        // Reschedules itself every 3000 ms until the update ends and message 1 is removed.
        sendUpdateProgressMessage(type, progressPath, true);
    }

    //************************************************************************
    // Handler
    //************************************************************************

    private final Handler mHandler = new Handler() {
        // The handler binds to the thread that constructs the activity, so these cases run on the
        // main thread. Once the activity is destroyed there is no screen to show them on, and the
        // progress polling stops.
        @Override
        public void handleMessage(Message msg) {
            if (isDestroyed()) {
                return;
            }

            // Codes 2 and 3 arrive from finishForceUpdate, code 0 from onTaskBegin, and code 1
            // from sendUpdateProgressMessage.
            switch (msg.what) {
            case 0:
                showDialog(0);
                break;
            case 2:
                handleUpdateSuccess();
                break;
            case 3:
                handleUpdateFailed();
                break;
            case 1:
                handleUpdateProgress(msg.arg1, (String)msg.obj);
                break;
            }
        }
    };

}
