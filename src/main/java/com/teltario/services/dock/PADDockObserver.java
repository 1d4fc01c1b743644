/*
 * Watches kernel uevents for two switch devices, one reporting whether the pad is docked and one
 * reporting pad notifications. The constructor reads the initial dock state and name from sysfs,
 * then starts observing both devices. onUEvent records new states under the observer's lock and
 * posts messages to mHandler. mHandler either sends a sticky dock broadcast or, for notify state
 * 3, shows a system-alert warning dialog. That dialog starts a repeating vibration, plus a looping
 * sound on non-user builds, on a separate HandlerThread; the alert stops after a timeout or when
 * the dialog is dismissed. Uevents cause no broadcast until systemReady() has run.
 */
package com.teltario.services.dock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.Slog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.services.R;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

class PADDockObserver extends UEventObserver {
    /**
     * Verbose uevent logging is enabled only when ro.debuggable is 1.
     */
    private static final boolean DEBUG = (SystemProperties.getInt("ro.debuggable", 0) == 1);
    /**
     * Created inside onLooperPrepared on the crash thread, so it stays null until that thread's
     * looper is running; users check for null.
     */
    Handler mPadCrashThreadHandler;
    HandlerThread mPadCrashThread;
    PadDockDeadSound mPlayDockDeadSound;
    PadCrashRunnable mPadCrashRunnable = new PadCrashRunnable();
    PadCrashStopRunnable mPadCrashStopRunnable = new PadCrashStopRunnable();

    private class PadCrashRunnable implements Runnable
    {
        /**
         * Runs on the crash thread. It first stops any earlier alert, so repeated warnings do not
         * stack vibrations or players.
         */
        public void run(){
        	stopPadWarningSound();
			mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
			// Repeat index 0 loops the whole vibratePattern until stopPadWarningSound cancels it.
			mVibrator.vibrate(vibratePattern, 0);

            // The sound plays only when ro.build.type is not "user", or when the property is
            // unset, since it then defaults to "eng"; user builds only vibrate.
            if(!SystemProperties.get("ro.build.type", "eng").equals("user")){
                mPlayDockDeadSound = new PadDockDeadSound(mContext);
                mPlayDockDeadSound.playSound();
            }
        }
     };

    class PadCrashStopRunnable implements Runnable
    {
        public void run(){
        	// Posted with a delay by playPadWarningSound and immediately by the dialog's dismiss
        	// listener, so the alert is stopped on the same thread that started it.
        	stopPadWarningSound();
        }
     };
    private static final String TAG = PADDockObserver.class.getSimpleName();

    /**
     * Creates its player lazily on the first playSound(); release() discards it, so the next
     * playSound() builds a fresh one.
     */
    private static class PadDockDeadSound {
        private PadDockDeadSoundPlayer mPadDockDeadSoundPlayer;

        Context mContext;

        public PadDockDeadSound(Context ctx) {
            mContext = ctx;
        }

        public void playSound() {
            if (mPadDockDeadSoundPlayer == null) {
                mPadDockDeadSoundPlayer = new PadDockDeadSoundPlayer(mContext);
            }
            mPadDockDeadSoundPlayer.play();
        }

        public void release() {
            if (mPadDockDeadSoundPlayer != null) {
                mPadDockDeadSoundPlayer.release();
                mPadDockDeadSoundPlayer = null;
            }
        }

        /**
         * Plays the sound on its own thread, which holds the MediaPlayer until release() sets
         * mExit. mExit is never cleared, so an instance cannot be restarted after release.
         */
        private static class PadDockDeadSoundPlayer implements Runnable {
            private Thread mThread;
            private MediaPlayer mPlayer;
            private boolean mExit;
            private int mAudioStreamType = AudioManager.STREAM_NOTIFICATION;
            private Context mContext;

            public PadDockDeadSoundPlayer(Context ctx) {
                mContext = ctx;
            }

            public void play() {
                // A second play() while the thread exists does nothing.
                if (mThread == null) {
                    mThread = new Thread(this);
                    mThread.start();
                }
            }

            public void release() {
                if (mThread != null) {
                    // Setting mExit and calling notifyAll under the lock wakes the wait() in
                    // run(), so the thread can leave its loop before join().
                    synchronized (this) {
                        mExit = true;
                        notifyAll();
                    }
                    try {
                        mThread.join();
                    } catch (InterruptedException ex) {}
                    mThread = null;
                }
                // The MediaPlayer is released only after join(), so it is never freed while run()
                // is still using it. This also frees a player left behind when prepare() failed.
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
            }

            public void run() {
                mPlayer = new MediaPlayer();
                try {
                    mPlayer.setAudioStreamType(mAudioStreamType);

                    mPlayer.setDataSource("/system/media/audio/ui/PadNotify.ogg");
                    mPlayer.setLooping(true);
                    mPlayer.prepare();
                } catch (IOException e) {
                    Log.e("PadDockDeadSound",
                          "Error setting up sound: " + "/system/media/audio/ui/PadNotify.ogg", e);
                    return;
                }
                // Starts looping playback, then blocks until release(). If start() throws, it is
                // logged and retried a second later, until release().
                while (true) {
                    try {
                        mPlayer.start();
                        synchronized (this) {
                            while (!mExit) {
                                wait();
                            }
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("PadDockDeadSound",
                              "Error playing sound " + "/system/media/audio/ui/PadNotify.ogg", e);
                        synchronized (this) {
                            // Checked under the lock before each one-second retry, so a release()
                            // during the retry wait ends the loop.
                            if (mExit) {
                                break;
                            }
                            try {
                                wait(1000);
                            } catch (InterruptedException ex) {}
                        }
                    }
                }
            }
        }
    }

    private final Context mContext;
    private PowerManager mPowerManager;
    /**
     * Defaults to undocked and stays there if init() cannot read sysfs.
     */
    private int mPadDockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
    private int mPreviousPadDockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
    /**
     * -1 until the first notify uevent; only the value 3 triggers the warning dialog.
     */
    private int mPadDockNotifyState = -1;
    private boolean mSystemReady;
    private String mPadDockName;
    private AlertDialog mPadWarningDialog;
    private Vibrator mVibrator;

    public PADDockObserver(Context context) {
        mContext = context;
        mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // Both dock-state fields are set to the same value, so no change appears at startup;
        // observing starts only after this read.
        init();  // set initial status
        startObserving("DEVPATH=/devices/virtual/switch/pfs_pad_ec");
        startObserving("DEVPATH=/devices/virtual/switch/pad_notify");
        // The no-argument Handler created in onLooperPrepared binds to this thread's looper, so
        // alert runnables run off the caller's thread.
        mPadCrashThread = new HandlerThread("PadDockObserver.mPadCrashThread"){
            @Override
            protected void onLooperPrepared() {
                mPadCrashThreadHandler = new Handler();
            }
        };
        mPadCrashThread.start();
    }
    /**
     * Java runs field initializers before the constructor body, so this handler already exists
     * when observing starts. It binds to the constructing thread's looper, and the warning dialog
     * is built on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    synchronized (this) {
                        Slog.i(TAG, "P01 state changed: " + mPadDockState + " name: "
                                    + mPadDockName);
                        // Pack up the values and broadcast them to everyone
                        if (Settings.Secure.getInt(mContext.getContentResolver(),
                                Settings.Secure.DEVICE_PROVISIONED, 0) == 0) {
                            Slog.i(TAG, "Device not provisioned, skipping p01 broadcast");
                            mHandler.sendEmptyMessageDelayed(0, 10000);
                            break;
                        }

                        // Docking, meaning state 1, closes any open warning, and its dismiss
                        // listener stops the vibration and sound.
                        if (mPadDockState == 1) {
                            dismissPadWarning();
                        }

                        Intent intent = new Intent("android.intent.action.PADDOCK_EVENT");
                        // Replaces any dock intent that is still waiting to be delivered, so
                        // receivers see the latest state rather than a queue of them.
                        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                        intent.putExtra("android.intent.extra.PADDOCK_STATE", mPadDockState);
                        intent.putExtra("android.intent.extra.PADDOCK_NAME", mPadDockName);

                        mContext.removeStickyBroadcast(new Intent("com.teltario.paddock.action.VERSION"));
                        mContext.sendStickyBroadcast(intent);
                    }
                    break;
                case 1:
                    // The notify state is read when the message is handled, so a later uevent can
                    // change the outcome; values other than 3 are ignored.
                    if(mPadDockNotifyState == 3) {
                        showPadWarning(mPadDockNotifyState);
                    }
                    break;
            }
        }
    };

    public void onUEvent(UEventObserver.UEvent event) {
        if (DEBUG) {
            Slog.v(TAG, "PAD UEVENT: " + event.toString());
        }
        Slog.v(TAG, "PAD UEVENT: " + event.toString());
        synchronized (this) {
            String strDev = event.get("DEVPATH");
            // Matches when the event's DEVPATH value appears inside the string passed to
            // startObserving for that device.
            if("DEVPATH=/devices/virtual/switch/pfs_pad_ec".contains(strDev)) {
                try {
                    int newState = Integer.parseInt(event.get("SWITCH_STATE"));
                    // Repeated uevents with an unchanged state are ignored. mPreviousPadDockState
                    // keeps the state before the change.
                    if (newState != mPadDockState) {
                        mPreviousPadDockState = mPadDockState;
                        mPadDockState = newState;
                        // Before systemReady() the state is still recorded, and systemReady()
                        // broadcasts it later.
                        if (mSystemReady) {
                            // Wake up immediately when docking pad device.
                            if (mPadDockState == 1) {
                                // The second argument to userActivity is true, the noChangeLights
                                // flag.
                                mPowerManager.userActivity(SystemClock.uptimeMillis(), true);
                            }
                            // Drops any queued broadcast or provisioning retry, so only one
                            // pending broadcast remains; it reads the newest state when handled.
                            mHandler.removeMessages(0);
                            // Pack up the values and broadcast them to everyone
                            update(0);
                        }
                    }
                } catch (NumberFormatException e) {
                    Slog.e(TAG, "Could not parse switch state from event " + event);
                }
            }
            else if("DEVPATH=/devices/virtual/switch/pad_notify".contains(strDev)) {
                try {
                    Slog.v(TAG, "PAD NOTIFY UEVENT: mPadDockNotifyState="
                           +mPadDockNotifyState+", mSystemReady="+mSystemReady);
                    // Integer.parseInt throws NumberFormatException for a missing or non-numeric
                    // SWITCH_STATE, which leaves the state unchanged.
                    int newState = Integer.parseInt(event.get("SWITCH_STATE"));
                    Slog.v(TAG, "PAD NOTIFY UEVENT: newState="+newState
                           +", mPadDockNotifyState="+mPadDockNotifyState+", mSystemReady="+mSystemReady);
                    // Stored even before systemReady(), but the warning is only posted afterwards.
                    mPadDockNotifyState = newState;
                    if (mSystemReady) {
                        update(1);
                    }
                } catch (NumberFormatException e) {
                    Slog.e(TAG, "Could not parse switch state from event " + event);
                }
            }
        }
    }
    private final void init() {
        // Each sysfs read takes at most 1024 chars from a single read() call.
        char[] buffer = new char[1024];

        // Read current P01 state
        try {
            FileReader file = new FileReader("/sys/class/switch/pfs_pad_ec/state");
            int len = file.read(buffer, 0, 1024);
            file.close();
            // An empty file makes read() return -1, so new String throws; that, or a non-numeric
            // value, is logged by the generic catch and leaves the defaults.
            mPadDockState = mPreviousPadDockState = Integer.valueOf((new String(buffer, 0, len)).trim());

            file = new FileReader("/sys/class/switch/pfs_pad_ec/name");
            len = file.read(buffer, 0, 1024);
            file.close();
            // If reading the name fails after the state was read, the state is kept and the name
            // stays null.
            mPadDockName = (new String(buffer, 0, len)).trim();
        } catch (FileNotFoundException e) {
            Slog.w(TAG, "This kernel does not have pad station support");
        } catch (Exception e) {
            Slog.e(TAG, "", e);
        }
    }
    void systemReady() {
        // Both steps run under the lock that onUEvent also takes, so no uevent falls between the
        // first broadcast request and enabling updates.
        synchronized (this) {
            // Pack up the values and broadcast them to everyone
            update(0);
            mSystemReady = true;
        }
    }

    /**
     * Maps type 0 to the broadcast message and type 1 to the warning message; any other value is
     * only logged.
     */
    private final void update(int type) {
        switch (type){

        case 0:
            mHandler.sendEmptyMessage(0);
            break;

        case 1:
            mHandler.sendEmptyMessage(1);
            break;

        default:
            Slog.e(TAG, "update unknown");
        }
    }
    /**
     * Create and launch the dialog
     */
   void showPadWarning(int status) {
        Log.i(TAG, "showPadWarning: " + status);

        // Starts the alert before the dialog is built, so vibration and sound begin even if
        // building the dialog fails.
        playPadWarningSound();

        CharSequence warningText = mContext.getString(R.string.pad_warning_message);

        View v = View.inflate(mContext, R.layout.pad_warning, null);
        TextView padWarningTextView = (TextView) v.findViewById(R.id.pad_warning_text);
        padWarningTextView.setTextSize(30);
        padWarningTextView.setText(warningText);

        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        // Not cancelable, so only the OK button, which dismisses by default with its null
        // listener, or dismissPadWarning closes it.
        b.setCancelable(false);
        b.setTitle(R.string.pad_warning_title);
        b.setView(v);
        b.setPositiveButton(android.R.string.ok, null);

        AlertDialog d = b.create();
        d.setOnDismissListener (
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (DEBUG ) Log.d(TAG, "onDismiss()");
                        // Cancels the pending timed stop and posts a stop that runs right away, so
                        // the alert ends when the dialog is closed.
                        mPadCrashThreadHandler.removeCallbacks(mPadCrashStopRunnable);
                        mPadCrashThreadHandler.post(mPadCrashStopRunnable);
                        mPadWarningDialog = null;
                    }
                });
        // The system-alert window type lets the dialog appear from a non-activity context.
        d.getWindow ().setType (WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        d.show ();
        // The buttons and title are looked up after show(), once the dialog's views exist; the
        // null checks skip any view the layout lacks.
        Button btn1 = (Button) d.findViewById(android.R.id.button1);
        if (btn1 != null) {
             btn1.setTextSize(30);
        }
        TextView title = (TextView) d.findViewById(16908913);
        if (title != null) {
             title.setTextSize(30);
        }
        mPadWarningDialog = d;
    }
    /**
     * Starts immediately, vibrates for 600 ms, then pauses for 3000 ms, so each cycle lasts 3.6 s.
     */
    static final long[] vibratePattern = {0, 600, 3000};
    /**
     * Called only from the crash-thread runnables, so the sound and vibrator fields are changed on
     * that one thread.
     */
    void stopPadWarningSound() {
        if (mPlayDockDeadSound != null) {
            mPlayDockDeadSound.release();
            mPlayDockDeadSound = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    void playPadWarningSound(){
        if (mPadCrashThreadHandler != null) {
            mPadCrashThreadHandler.post(mPadCrashRunnable);
            // The automatic stop comes after 60 s on non-user builds and after 3*7*1000 = 21000 ms
            // on user builds.
            if(!SystemProperties.get("ro.build.type", "eng").equals("user"))
                mPadCrashThreadHandler.postDelayed(mPadCrashStopRunnable, 60 * 1000);
            else
                mPadCrashThreadHandler.postDelayed(mPadCrashStopRunnable, 3 * 7 * 1000);
        } else {
            Log.d(TAG, "mPadCrashThreadHandler is null");
        }
    }

    /**
     * Dismissing triggers the dismiss listener, which clears mPadWarningDialog, so a later call
     * does nothing.
     */
    void dismissPadWarning() {
        if (mPadWarningDialog != null) {
            Log.i(TAG, "closing pad warning dialog");
            mPadWarningDialog.dismiss();
        }
    }
}
