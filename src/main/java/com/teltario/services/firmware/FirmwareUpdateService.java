/*
 * Runs firmware checks and updates for ten firmware types, numbered 0 to 9, and shows their state
 * to the user through notifications, system dialogs and broadcasts. Start intents post messages to
 * mMsgHandler on the main thread, which checks firmware, asks for confirmation and polls progress.
 * Accepted updates go into mWaitingUpdates and are run one at a time on a worker HandlerThread.
 * UpdateFirmwareTask reports back through onTaskBegin and onTaskDone, which start and stop the
 * progress polling and post the result. Every per-type table and notification tag is looked up by
 * the type number, so a type must be in range 0 to 9.
 */
package com.teltario.services.firmware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.WindowManager;

import com.teltario.services.R;
import com.teltario.services.firmware.data.FirmwareData;
import com.teltario.servicescommon.Logging;
import com.teltario.servicescommon.firmware.FirmwareManager;

import java.util.Iterator;
import java.util.Vector;

/**
 * The service is started only, never bound. It receives task callbacks through
 * IUpdateTaskCallback, and each update task holds a reference to it.
 */
public class FirmwareUpdateService extends Service implements IUpdateTaskCallback {

	private final static String TAG = "FirmwareManager";
	
    /**
     * Indexed by firmware type. Each entry is the notification tag for its type, so each type's
     * notifications can be replaced or cancelled without touching other types. All five tables
     * here must keep the same length and order.
     */
    private final static String[] FW_TAGS = {
    	"TAG_FW_PAD",
    	"TAG_FW_DOCK",
    	"TAG_FW_CAMERA",
    	"TAG_FW_TOUCH",
    	"TAG_FW_SCALAR",
    	"TAG_FW_PFS_PAD_EC",
    	"TAG_FW_PFS_TOUCH",
    	"TAG_FW_PFS_CAMERA",
    	"TAG_FW_PAD_GIC",
    	"TAG_FW_DOCK_GIC"
    };
    
    /**
     * Text of the "new firmware available" notification, indexed by type.
     */
    private final static int[] AVAILABLE_STRING = {
    	R.string.fw_pad_ec_available,
    	R.string.fw_dock_ec_available,
    	R.string.fw_camera_available,
    	R.string.fw_touch_available,
    	R.string.fw_scalar_available,
    	R.string.fw_pfs_pad_ec_available,
    	R.string.fw_pfs_touch_available,
    	R.string.fw_pfs_camera_available,
    	R.string.fw_pad_gic_available,
    	R.string.fw_dock_gic_available,
    };
    
    /**
     * Title of the progress notification or progress-dialog message, indexed by type.
     */
    private final static int[] UPDATING_STRING = {
    	R.string.fw_pad_ec_updating,
    	R.string.fw_dock_ec_updating,
    	R.string.fw_camera_updating,
    	R.string.fw_touch_updating,
    	R.string.fw_scalar_updating,
    	R.string.fw_pfs_pad_ec_updating,
    	R.string.fw_pfs_touch_updating,
    	R.string.fw_pfs_camera_updating,
    	R.string.fw_pad_gic_updating,
    	R.string.fw_dock_gic_updating,
    };
    
    /**
     * Dialog message used when a finished update failed, indexed by type.
     */
    private final static int[] FAIL_STRING = {
    	R.string.fw_pad_ec_failed,
    	R.string.fw_dock_ec_failed,
    	R.string.fw_camera_failed,
    	R.string.fw_touch_failed,
    	R.string.fw_scalar_failed,
    	R.string.fw_pfs_pad_ec_failed,
    	R.string.fw_pfs_touch_failed,
    	R.string.fw_pfs_camera_failed,
    	R.string.fw_pad_gic_failed,
    	R.string.fw_dock_gic_failed,
    };
    
    /**
     * Confirmation message, indexed by type. Types 5, 6 and 7 share a single string.
     */
    private final static int[] DIALOG_STRING = {
    	R.string.fw_pad_ec_confirm,
    	R.string.fw_dock_ec_confirm,
    	R.string.fw_camera_confirm,
    	R.string.fw_touch_confirm,
    	R.string.fw_scalar_confirm,
    	R.string.fw_pfs_confirm,
    	R.string.fw_pfs_confirm,
    	R.string.fw_pfs_confirm,
    	R.string.fw_pad_gic_confirm,
    	R.string.fw_dock_gic_confirm,
    };
    
    /**
     * Fetched lazily by each notify method, which all check for null before using it.
     */
    private NotificationManager mNotificationManager;
    private Context mContext;
    
    /**
     * Bound to the worker looper. It handles only ACTION_CHECK_UPDATE and runs the posted
     * UpdateFirmwareTask runnables one after another.
     */
    private Handler mUpdateHandler;
    private Looper mThreadLooper;
    
    // protect by mWaitingUpdates, lock it before change
    private Vector<UpdateFirmwareTask> mWaitingUpdates = new Vector<UpdateFirmwareTask>();
    
    /**
     * Built at field initialisation with no looper argument, so it runs on the thread that creates
     * the service, the main thread. Dialogs and notifications are therefore driven from one
     * thread.
     */
    private Handler mMsgHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		// low byte is the message id, higher bits carry the firmware type
    		int subtype = msg.what & 0xff;
    		// For example, a progress message for type 3 has what = (3 << 8) + 4 = 772, and 772 &
    		// 0xff = 4, so it reaches handleUpdateProgress with arg1 = 3.
    		Logging.logd(TAG, "handleMessage for "+subtype);
    		switch(subtype) {
	    		case 1: // check firmware
	    			handleCheckFirmware((int[])msg.obj);
	    			break;
	    		case 2: // confirm update
	    			handleConfirm((FirmwareData)msg.obj);
	    			break;
	    		case 5: // confirm after failure
	    			handleConfirmFailed((FirmwareData)msg.obj);
	    			break;	                
	    		// ACTION_STOP is 99, which fits in the low byte, so masking leaves it unchanged.
	    		case ACTION_STOP:
	    			handleStopService();
	    			break;
	    		case 4: // update progress
	    			handleUpdateProgress(msg.arg1, (String)msg.obj);
    		}
    	}
    };
    
    // update task handle
    private static final int ACTION_CHECK_UPDATE = 3;
    /**
     * Used with both handlers but never as a progress id. Progress ids always end in 4 in the low
     * byte.
     */
    private static final int ACTION_STOP = 99;
    
    /**
     * Refreshed on every onStartCommand. When true, every checked firmware gets an available
     * notification whatever the check result, and the version broadcast may take a property value.
     */
    boolean mDebugBooted = false;
    /**
     * Bitmask read once at creation, one bit per type. A value of 36 (binary 100100) makes
     * handleCheckFirmware skip types 2 and 5.
     */
    private int mPreBootUpdateErrorType = 0;
    
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // Defaults to 0 when the property is unset, so no type is skipped.
        mPreBootUpdateErrorType = SystemProperties.getInt("service.fw.update.error_type", 0);
		Logging.logd(TAG, "FirmwareUpdateService : mPreBootUpdateErrorType - "+Integer.toBinaryString(mPreBootUpdateErrorType));
        
		//Setup UpdateThread
        HandlerThread workerThread = new HandlerThread("FirmwareUpdateService.UpdateThread");
        workerThread.start();
        mThreadLooper = workerThread.getLooper();
        // One thread serves every update, so two firmware updates never run at the same time.
        mUpdateHandler = new Handler(mThreadLooper){
        	@Override
        	public void handleMessage(Message msg) {
        		switch(msg.what) {
	        		case ACTION_CHECK_UPDATE:
	        			handleUpdateFirmware();
	        			break;

	        		default:
	        			super.handleMessage(msg);
        		}
        	}
        };
        
        //Get WakeLock
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
    	// Acquired in onTaskBegin and released in onTaskDone, so the screen stays on for the
    	// length of one task.
    	mUpdateWakeLock = pm.newWakeLock(
    			PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
    			PowerManager.FULL_WAKE_LOCK|
    			PowerManager.ON_AFTER_RELEASE,
    			"FirmwareManager.FirmwareUpdateService.WakeLock"
    	);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reads the debug flag before any message is posted, so the handlers see the value for
		// this start.
		mDebugBooted = FirmwareUtils.isDebugBoot();
		String action = intent == null ? null : intent.getAction();
		// The int-array "type" extra names the firmware types to check. These intents come from
		// external senders and from the failure notification built in notifyOrCancelUpdateResult.
		if("com.teltario.services.firmware.action.CHECK_FIRMWARE".equals(action)) {
			int[] types = intent.getIntArrayExtra("type");
			if(types.length > 0) {
				sendCheckFirmwareMessage(types);
			} else {
				Logging.logw(TAG, "No reqest to check");
			}
		}
		else if("com.teltario.services.firmware.action.CONFIRM_UPDATE".equals(action)) {
			int type = intent.getIntExtra("type", -1);
			if(type > -1) {
				FirmwareData data = FirmwareUtils.newFirmwareData(intent);
				if(data != null) {
					sendConfirmMessage(data);
				} else {
					Logging.logw(TAG, "Cannot restore FirmwareData");
				}
			} else {
				Logging.logw(TAG, "Cannot restore Firmware Type");
			}
		}
		else if("com.teltario.services.firmware.action.CANCEL".equals(action))
		{
			int[] types = intent.getIntArrayExtra("type");
			// When true, the PadFone Station reset dialog is dismissed before the cancel is
			// processed.
			boolean isCloseDialogs = intent.getBooleanExtra("dismiss_dialog", false);
			if (isCloseDialogs) {
				if (mPFSFWUpdateDialog == null) {
					Log.d(TAG, "mPFSFWUpdateDialog == null");
				} else {
					Log.d(TAG, "Call mPFSFWUpdateDialog.dismiss()");
					mPFSFWUpdateDialog.dismiss();
				}
			}
			if(types.length > 0) {
				onActionCancel(types);
			} else {
				Logging.logw(TAG, "Nothing to cancel but receive the action");
			}
		}
		// The super implementation's return value decides how the system restarts the service.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the worker thread. Tasks still queued or delayed on mUpdateHandler are dropped.
		mThreadLooper.quit();
	}
	
	@Override
	public void onTaskBegin(FirmwareData data) {
		int type = data.getType();
		// Types 2 and 4 record their state in a system property. It is set to 2 here, and
		// onUpdateFirmwareStatus later writes 1 on success or 0 on failure.
		if(type == 2 || type == 4) {
			SystemProperties.set(FirmwareUtils.getStatusProperty(type), Integer.toString(2));
		}
		mUpdateWakeLock.acquire();
		// Starts the progress polling loop at once. handleUpdateProgress then re-posts itself
		// every 3 seconds until the messages for this type are removed.
		sendUpdateProgressMessage(data.getType(), data.getProgressFilePath(), true);
	}

	@Override
	public void onTaskDone(FirmwareData data, int result) {
		// Releases the lock taken in onTaskBegin before the result is handled. A result of 0 is
		// the only success value.
		mUpdateWakeLock.release();
		Logging.logd(TAG, "onTaskDone, result = "+result);
		if(result == 0) {
			onUpdateSuccess(data);
		} else {
			onUpdateFailed(data);
		}
	}
	
	/**
	 * Cancelling a type removes its waiting tasks, its "available" notification, any open confirm
	 * dialogs and its progress display. The CLOSE_DIALOG broadcast is caught by every registered
	 * CloseDialogReceiver, so open dialogs of every type close, not only this type's.
	 */
	private void onActionCancel(int[] types) {
		for(int i=0; i<types.length; i++) {
			int type = types[i];
			Logging.logd(TAG, "Cancel notification for "+FW_TAGS[type]);
			cancelWaitingTask(type);
			notifyOrCancelForNewFirmware(null, type);
			mContext.sendBroadcast(new Intent("com.teltario.services.firmware.action.CLOSE_DIALOG"));
			// Same id scheme as sendUpdateProgressMessage. Removing it stops the polling loop for
			// this type.
			int whatId = (type << 8) + 4;
			mMsgHandler.removeMessages(whatId);
			notifyUpdateProgress(true, type, 0);
		}
	}
	
	private void cancelWaitingTask(int type) {
		// Locks the list so removal cannot overlap addUpdateTask on the main thread or
		// handleUpdateFirmware on the worker thread. A task that already left the list and was
		// posted to the worker still runs.
		synchronized(mWaitingUpdates) {
			if(mWaitingUpdates.size() > 0) {
				Iterator<UpdateFirmwareTask> it = mWaitingUpdates.iterator();
				while(it.hasNext()) {
					UpdateFirmwareTask task = it.next();
					if(task.getType() == type) {
						it.remove();
					}
				}
			}
		}
	}
	
	private void sendCheckFirmwareMessage(int[] types) {
		// what = 1 selects handleCheckFirmware. arg1 = 1 is carried but never read by the handler.
		Message msg = mMsgHandler.obtainMessage(1, 1, 0, types);
		boolean hasPadFoneStationTypes = false;
        for(int type : types) {
        	if( (type == 5) ||
        		(type == 6) ||
        		(type == 7) )
        	{
        		hasPadFoneStationTypes = true;
        		break;
        	}
        }
        
        // If any of types 5, 6 or 7 is requested, the whole batch waits 5 seconds, including any
        // other types in the same array.
        if(hasPadFoneStationTypes) {
			long timeDelayed = 5000;
			Logging.logd(TAG, "Delayed "+timeDelayed+"ms for loading PadFone Setation driver info");
	        mMsgHandler.sendMessageDelayed(msg, timeDelayed);
        } else {
        	mMsgHandler.sendMessage(msg);
        }
	}
	
	private void sendConfirmMessage(FirmwareData data) {		
		//Remove the pending stop self message
		mMsgHandler.removeMessages(ACTION_STOP);
		// what = 2 leads to handleConfirm, which shows the confirm dialog without the failure
		// text.
		Message msg = mMsgHandler.obtainMessage(2, data);
		mMsgHandler.sendMessage(msg);
	}
	
	private void sendConfirmFailedMessage(FirmwareData data) {
		//Remove the pending stop self message
		mMsgHandler.removeMessages(ACTION_STOP);
		// what = 5 shows the confirm dialog with FAIL_STRING, which offers a retry.
		Message msg = mMsgHandler.obtainMessage(5, data);
		mMsgHandler.sendMessage(msg);
	}
	
	// Schedules a progress poll: at once for the start, otherwise after 3 seconds
	private void sendUpdateProgressMessage(int type, String progressFilePath, boolean forStart) {
		// The type goes in the high bits so that each type's polling messages can be removed
		// alone. arg1 repeats the type for the handler.
		int whatId = (type << 8) + 4;
		Message msg = mMsgHandler.obtainMessage(whatId, type, -1, progressFilePath);
		long delayMillis = forStart ? 0 : 3000;
		mMsgHandler.sendMessageDelayed(msg, delayMillis);
	}
	
	/**
	 * For each type, the order is: the pre-boot skip bit, then device support, then whether the
	 * data is prepared, then the check itself. Types that fail the support or prepared test are
	 * skipped silently, and the rest of the batch still runs.
	 */
	private void handleCheckFirmware(int[] types) {
		for(int i=0; i<types.length; ++i) {
			final int type = types[i];

			if (((mPreBootUpdateErrorType >> type) & 1) == 1) {
				Logging.logw(TAG, "FirmwareUpdateService : forece skip the firmware update flow: " + FirmwareUtils.TYPES[type]);
			} else {
				Logging.logd(TAG, "handleCheckFirmware type:"+type);
				FirmwareData data = FirmwareUtils.newFirmwareData(type);

				if (!data.isDeviceSupported(mContext)) {
					Logging.logv(TAG, "Device not support " + FirmwareUtils.TYPES[type] + " firmware update");
					continue;
				}

				Logging.logd(TAG, "Firmware: " + data.toString());
				if(!data.isDataPrepared()) {
					Logging.logw(TAG, "Fimrware is not ready.");
					continue;
				}

				Logging.logd(TAG, "Fimrware prepared, start check");
				int result = FirmwareUtils.checkFirmware(data);

				// A result of 0, or any result on a debug boot, posts the "available" notification
				// so the user can confirm. A result of 4 starts the update without asking. Any
				// other result does nothing.
				if(result == 0 || mDebugBooted) {
					notifyOrCancelForNewFirmware(data, type);
				}
				else if(result == 4) {
					// The FIRMWARE_UPDATING broadcast goes out before the task is queued, as it
					// also does on the confirm path.
					broadcastFirmwareUpdating(type);
					addUpdateTask(data);
				}
			}

		}
	}
	
	private void handleConfirm(FirmwareData data) {
		Logging.logd(TAG,"handleConfirmUpdate for type:"+data.getType() + " path:"+data.getFirmware());
		createAlertDialog(data, false);
	}
	
	private void handleConfirmFailed(FirmwareData data) {
		Logging.logd(TAG,"handleConfirmFailed for type:"+data.getType() + " path:"+data.getFirmware());
		createAlertDialog(data, true);
	}
	
	/**
	 * Runs on the worker thread. Each ACTION_CHECK_UPDATE message takes at most one task, because
	 * addUpdateTask sends one message per added task. If a cancel emptied the list first, the
	 * message finds nothing to do.
	 */
	private void handleUpdateFirmware() {
		synchronized(mWaitingUpdates) {
			if(mWaitingUpdates.size() > 0) {
				UpdateFirmwareTask task = mWaitingUpdates.firstElement();
				Logging.logd(TAG,"Task put to run for type:"+task.getType());
				FirmwareData data = task.mFirmwareData;
				//Show that update is processing, then update job will execute
				sendUpdateProgressMessage(data.getType(), data.getProgressFilePath(), true);
				// The task runs 200 ms later on the same worker thread. Removing it from the list
				// inside the lock means a cancel arriving after this point no longer affects it.
				mUpdateHandler.postDelayed(task, 200);
				mWaitingUpdates.remove(task);
			}
		}
	}
	/**
	 * Reads the current percentage from the task's progress file, shows it, and schedules the next
	 * read in 3 seconds. The loop only ends when something removes the messages for this type.
	 */
	private void handleUpdateProgress(int type,String path) {
		int progress = FirmwareUtils.getUpdatingProgress(path);
		notifyUpdateProgress(false, type, progress);
		sendUpdateProgressMessage(type,path,false);
	}
	
	private void handleStopService() {
		Logging.logd(TAG, "Seems no other works to do, stop self");
		stopSelf();
	}
	
	/**
	 * Removes the pending progress messages of the type, ahead of
	 * anything else queued on the handler.
	 */
	private void cleanUpdateProgressMessage(final int type) {
  		// The removal itself runs on the main handler ahead of anything already queued. This means
  		// a progress message that is already pending cannot redraw the progress after the final
  		// state is shown.
  		mMsgHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				int whatId = (type << 8) + 4;
		  		mMsgHandler.removeMessages(whatId);
			}
  		});
	}
	
	/**
	 * Success broadcasts the new version, stops polling, clears the progress display, and posts
	 * the success notification, or for types 5 to 7 the reset dialog.
	 */
	private void onUpdateSuccess(FirmwareData data) {
		int type = data.getType();
		Logging.logd(TAG,"Success to update type: "+FirmwareUtils.getFirmwareTag(type));
		sendVersionChangeIntent(type);
		cleanUpdateProgressMessage(type);
		notifyUpdateProgress(true, type, 100);
		// visible = true posts the success notification or reset dialog, not a cancel.
		notifyOrCancelUpdateResult(true, true, type);		
		if(type == 2 || type == 4) {
			onUpdateFirmwareStatus(type, 1);
		}
	}
	
	/**
	 * Failure clears progress, posts the failure notification, and then opens the retry dialog
	 * through message 5.
	 */
	private void onUpdateFailed(FirmwareData data) {
		int type = data.getType();
		Logging.logd(TAG,"Failed to update type: "+FirmwareUtils.getFirmwareTag(type));
		cleanUpdateProgressMessage(type);
		notifyUpdateProgress(true, type, 100);
		notifyOrCancelUpdateResult(false, true, type);
		sendConfirmFailedMessage(data);
		if(type == 2 || type == 4) {
			onUpdateFirmwareStatus(type, 0);
		}
	}
	
	private void onUpdateFirmwareStatus(int type, int fwState) {
		Logging.logd(TAG, "Booted result-> " + FirmwareUtils.getStatusProperty(type) + "=" + fwState);
		SystemProperties.set(FirmwareUtils.getStatusProperty(type), Integer.toString(fwState));
	}
	
	/**
	 * A non-null data posts the "available" notification, whose tap sends CONFIRM_UPDATE carrying
	 * the data. A null data only cancels that notification.
	 */
	private void notifyOrCancelForNewFirmware(FirmwareData data, int type) {
		Logging.logd(TAG,"notificationForNewFirmware, fw:"+data+" tags:"+FW_TAGS[type]);
		if(mNotificationManager == null) {
			mNotificationManager = (NotificationManager) 
	        		mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		if(mNotificationManager != null) {
			if(data != null) {
				// Cancel last result before notification for reminding msg.
				notifyOrCancelUpdateResult(true, false, type);
				notifyOrCancelUpdateResult(false, false, type);

				int iconId = 17303660;
				Intent intent = new Intent(mContext, FirmwareUpdateService.class);
				intent.setAction("com.teltario.services.firmware.action.CONFIRM_UPDATE");
				data.writeToIntent(intent);
				Notification notification = createNotification(iconId, R.string.fw_title, 
						AVAILABLE_STRING[type], intent, type);
				// The tag and id pair must match the cancel call below, or the notification stays.
				mNotificationManager.notify(FW_TAGS[type], iconId, notification);
			} else {
				mNotificationManager.cancel(FW_TAGS[type], 17303660);
			}
		}
	}
        /**
         * Only one reset dialog exists at a time. onStartCommand can dismiss it through the
         * dismiss_dialog extra.
         */
        private AlertDialog mPFSFWUpdateDialog;
        private void createDialogForReset(int titleId, int msgId) {
                // Dismisses any earlier reset dialog first, so a second success replaces the first
                // dialog instead of stacking on it.
                if (mPFSFWUpdateDialog != null) {
                        mPFSFWUpdateDialog.dismiss();
                }
               mPFSFWUpdateDialog = new AlertDialog.Builder(mContext)
               .setIconAttribute(android.R.attr.alertDialogIcon)
               .setTitle(titleId)
               .setMessage(msgId)
               .setCancelable(false)
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                       // Does nothing. The button press dismisses the dialog by itself.
                       public void onClick(DialogInterface dialog, int which) {
                       }
               }).create();
               // A service has no activity window, so the dialog is given a system window type in
               // order to be shown at all.
               mPFSFWUpdateDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
               mPFSFWUpdateDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                       | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
               mPFSFWUpdateDialog.show();
        }
	/**
	 * visible = false cancels the result notification of the given outcome. For example, (true,
	 * false, 5) cancels and does not show the reset dialog, because that branch needs both success
	 * and visible.
	 */
	private void notifyOrCancelUpdateResult(boolean success,boolean visible, int type) {
		Logging.logd(TAG,"notificationForUpdateResult visible:"+visible
				+" tags:"+FW_TAGS[type]+" ,success : " + success);
		// On success, types 5, 6 and 7 show a modal reset dialog instead of a notification.
		if ((success) && (visible)) {
			if (type == 5) {
				createDialogForReset(R.string.fw_pfs_pad_ec_done, R.string.fw_pfs_reset_message);
				return;
			}
			if (type == 6) {
				createDialogForReset(R.string.fw_pfs_touch_done, R.string.fw_pfs_reset_message);
				return;
			}
			if (type == 7) {
				createDialogForReset(R.string.fw_pfs_camera_done, R.string.fw_pfs_reset_message);
				return;
			}
		}
		if(mNotificationManager == null) {
			mNotificationManager = (NotificationManager) 
	        		mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		if(mNotificationManager != null) {
			int iconId = 0;
			int msg = 0;
			Intent intent = null;
			if(success) {
				iconId = 17303661;
				msg = R.string.fw_update_success;
			} else {
				iconId = 17303662;
				msg = R.string.fw_update_failed;
				// Tapping the failure notification sends CHECK_FIRMWARE for this one type again.
				// The success notification gets an empty Intent, so tapping it only dismisses it.
				intent = new Intent(mContext, FirmwareUpdateService.class);
				intent.setAction("com.teltario.services.firmware.action.CHECK_FIRMWARE");
				intent.putExtra("type",new int[]{type});
			}
			if(visible) {
				Notification notification = createNotification(iconId, R.string.fw_title, 
						msg, (intent == null ? new Intent() : intent), type);
				mNotificationManager.notify(FW_TAGS[type], iconId, notification);
			} else {
				mNotificationManager.cancel(FW_TAGS[type], iconId);
			}
		}
	}
	
	// cancel=true will cancel previously notification
	ProgressDialog mProgressDialog = null;
	/**
	 * cancel = true removes the progress display. Callers pass progress 0 or 100 with it, and the
	 * value is then ignored.
	 */
	private void notifyUpdateProgress(boolean cancel, int type, int progress) {
		Logging.logd(TAG,"updateProgressNotification, cancel:"+cancel
				+" type:"+type);
		if(mNotificationManager == null) {
			mNotificationManager = (NotificationManager) 
            		mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// PadFone Station types use a dialog to present progress
		if (type == 5
			|| type == 6
			|| type == 7) {
			// For these three types, the dialog text is the updating string followed by the
			// percentage, for example "... 42%".
			if (!cancel) {
		                String title = mContext.getString(R.string.fw_title);
				String msg = String.format("%s %d%%",mContext.getString(UPDATING_STRING[type]),progress);
				showProgress(title, msg);
			} else {
				hideProgress();
			}
			return;
		}
		
		if(mNotificationManager != null) {
			int iconId = 17303659;
			if(!cancel) {	
				Log.d(TAG, "updateProgressNotification, progress:"+progress);
				
				Notification.Builder builder = new Notification.Builder(mContext);
				builder.setSmallIcon(iconId);
				builder.setOngoing(true);

				builder.setContentTitle(mContext.getString(UPDATING_STRING[type]));
				builder.setWhen(0);
				// Types 8 and 9 show an indeterminate bar with no percentage. All other types show
				// progress out of 100.
				if(type!=8 && type!=9) {
					builder.setProgress(100, progress, false);	
					builder.setContentInfo(getUpdatingText(progress));
				} else {
					builder.setProgress(0, 0, true);
				}
				// Uses the same tag as the other notifications but its own icon id, so it never
				// replaces the "available" or result notifications.
				mNotificationManager.notify(FW_TAGS[type], iconId, builder.build());	
			} else {
				mNotificationManager.cancel(FW_TAGS[type], iconId);
			}
			
		}
	}
	
	/**
	 * The title is set only when the dialog is first created. Later calls change only the message,
	 * so reuse depends on hideProgress setting the field back to null.
	 */
	private void showProgress(String title, CharSequence msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		        mProgressDialog.setTitle(title);
		        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(false);
		        mProgressDialog.setCancelable(false);
			mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	        }
	
	        if (!mProgressDialog.isShowing()) {
			Logging.logv(TAG, "Display progress dialog");
 			mProgressDialog.show();
		}
		Logging.logv(TAG, "Update message: "+msg);
		mProgressDialog.setMessage(msg);
	}
	
	/**
	 * Setting the field to null makes the next showProgress build a fresh dialog.
	 */
	private void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Values are capped at 100, and with a minimum of 0 and a maximum of 100 the scaling leaves
	 * the number unchanged. An input of 150 gives "100%", 42 gives "42%", and a negative value
	 * stays negative.
	 */
	private String getUpdatingText(long progress) {
		long minValue = 0;
		long maxValue = 100;
		long textValue = Math.min(progress, maxValue);
		textValue=((textValue-minValue)*100)/(maxValue-minValue);
		return textValue+"%";
	}
	
	/**
	 * The request code is the type, so each type keeps its own PendingIntent. FLAG_UPDATE_CURRENT
	 * replaces the extras of an earlier intent for the same type.
	 */
	private Notification createNotification(int iconId,int titleId,int msgId,Intent intent,int type) {
		Notification.Builder builder = new Notification.Builder(mContext);
		builder.setSmallIcon(iconId);
		builder.setContentTitle(mContext.getString(titleId));
		builder.setContentText(mContext.getString(msgId));
		PendingIntent resultIntent = PendingIntent.getService(
				mContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultIntent);
		builder.setDefaults(Notification.DEFAULT_LIGHTS);
		builder.setAutoCancel(true);
		builder.setShowWhen(false);
		builder.setOngoing(false);
		return builder.build();
	}
	
	/**
	 * closer.check decides whether dismissing the dialog starts a new check for this type, which
	 * brings back the "available" notification. It starts as true and is cleared only when the
	 * update is actually queued, or on the non-fail path for types 8 and 9.
	 */
	private void createAlertDialog(final FirmwareData data, boolean fail) {	
		final int type = data.getType();
		
		int msgId = fail ? FAIL_STRING[type] : DIALOG_STRING[type];
		final CloseDialogReceiver closer = new CloseDialogReceiver(mContext, mMsgHandler);
		AlertDialog dialog = new AlertDialog.Builder(mContext)
	            .setIconAttribute(android.R.attr.alertDialogIcon)
	            .setTitle(R.string.fw_title)
	            .setMessage(msgId)
	            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	Logging.logd(TAG,"createAlertDialog: yes");
	                	boolean readyToUpdate = true;
	                	// Type 4 only proceeds when the device is off the AIO base and not on AC
	                	// power. For example, while on AC it shows the AC message, and check stays
	                	// true, so a new check follows.
	                	if(type == 4) {
	                		readyToUpdate = false;
	                		if(isOnAioBase()) {
	                			Logging.logw(TAG, "Scalar update cannot start when on AIO base");
	                			createCannotStartAlertDialog(R.string.fw_scalar_failed, type);
	                		} else if(isAcConnected()) {
	                			Logging.logw(TAG, "Scalar update cannot start when AC adapter connected");
	                			createCannotStartAlertDialog(R.string.fw_scalar_ac_connected, type);
	                		} else {
	                			readyToUpdate = true;
	                		}
	                	}
	                	
	                    // For types 8 and 9, pressing yes on the failure dialog does not retry. It
	                    // only asks for a new check. On the confirm dialog, a battery plugged
	                    // state blocks the start.
	                    if(type == 8 || type == 9) {
	                		if(fail){
	                			Logging.logd(TAG, "fail");
		                		readyToUpdate = false;
		                		closer.check = true;
	                		} else {
	    	                	Logging.logd(TAG, "not fail");
	                			closer.check = false;
	    	                    if(isPlugged()){
		                			readyToUpdate = false;
		                			createCannotStartAlertDialog(R.string.fw_gic_plugged, type);
	                			} else {
	                				readyToUpdate = true;	
	                        	}
	                		}
	                	}
	                    if(readyToUpdate) {
	                    	closer.check = false;
	                		broadcastFirmwareUpdating(type);
	                		addUpdateTask(data);
	                	}
	                }
	            })
	            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	Logging.logd(TAG,"createAlertDialog: no");
	                	closer.check = true;
	                }
	            })
	            .create();
		// The receiver's fields are set only after the dialog exists, because the receiver was
		// registered in its constructor before the dialog was built.
		closer.dialog = dialog;
		closer.type = type;
		closer.check= true;
		dialog.setOnDismissListener(closer);
		dialog.setCancelable(false);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.show();
	}
	
	/**
	 * Closes its dialog on ACTION_CLOSE_SYSTEM_DIALOGS or on this service's CLOSE_DIALOG
	 * broadcast. When the dialog is dismissed, it may ask for a new check and then unregisters
	 * itself.
	 */
	private static class CloseDialogReceiver extends BroadcastReceiver 
		implements DialogInterface.OnDismissListener {
		public Dialog dialog;
		public int type;
		public boolean check;
		private Handler mHandler;
		private Context mContext;
		CloseDialogReceiver(Context context, Handler handler) {
			mContext = context;
			mHandler = handler;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			filter.addAction("com.teltario.services.firmware.action.CLOSE_DIALOG");
			// Registered for the lifetime of the dialog. onDismiss is the only place it is
			// unregistered.
			context.registerReceiver(this, filter);			
		}
		
		@Override 
		public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "CloseDialogReceiver onReceive : " + intent.getAction());
			// cancel() also dismisses the dialog, so onDismiss still runs and unregisters the
			// receiver.
			dialog.cancel();			
		}

		@Override
		public void onDismiss(DialogInterface d) {
			Log.d(TAG, "onDismiss, type:"+type);
			if(check) {
				// ask for the firmware check again
				Message msg = mHandler.obtainMessage(
						1, 
						1, 0, new int[]{type});
				mHandler.sendMessage(msg);
			}
			mContext.unregisterReceiver(this);
		}
	}
	
	/**
	 * Passing a null receiver returns the last sticky dock broadcast without listening for new
	 * ones. With no sticky intent the state is treated as 0. The debug override forces a true
	 * result.
	 */
	private boolean isOnAioBase(){
		IntentFilter filter=new IntentFilter("android.intent.action.DOCK_EVENT");
		Intent intent = mContext.registerReceiver(null, filter);//Get sticky broadcat
        int dockState = 0;
        if( intent!=null ) {
        	dockState = intent.getIntExtra("android.intent.extra.DOCK_STATE", 0);       	
        }
        boolean onAioBase = false;
        if(FirmwareUtils.isDebugOnAioBase()){
        	onAioBase = true;
        } 
        else if(dockState==13) {
        	onAioBase = true;
        } 
        return onAioBase;
	}
	
	private boolean isAcConnected() {
		IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
		// With no sticky battery intent, the result is false, so the type 4 update is not blocked.
		Intent intent = mContext.registerReceiver(null, filter);//Get sticky broadcat
		if(intent == null){
			return false;
		}

		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return (plugged & BatteryManager.BATTERY_PLUGGED_AC) != 0;
	}
	
	/**
	 * Unlike isAcConnected, this defaults to true, so when no battery intent is available, types 8
	 * and 9 are blocked from starting. Any nonzero plug type counts, not only AC.
	 */
	private boolean isPlugged(){
		boolean isPlugged = true;
		IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
		Intent intent = mContext.registerReceiver(null, filter);
		if (intent != null) {
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			if(plugged != 0){ 
				Logging.logd(TAG, "BATTERY PLUGGED");
			}else{
				Logging.logd(TAG, "Not BATTERY PLUGGED");
				isPlugged = false;
			}
		}
		return isPlugged;
	}
	
	/**
	 * Shown when a confirmed update cannot start. Because check is true, closing it starts a new
	 * check for the type.
	 */
	private void createCannotStartAlertDialog(int msgId,int type) {
		final CloseDialogReceiver closer = new CloseDialogReceiver(mContext, mMsgHandler);
		AlertDialog dialog = new AlertDialog.Builder(mContext)
	            .setIconAttribute(android.R.attr.alertDialogIcon)
	            .setTitle(R.string.fw_title)
	            .setMessage(msgId)
	            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            })
	            .create();
		closer.dialog = dialog;
		closer.type = type;
		closer.check= true;
		dialog.setOnDismissListener(closer);
		dialog.setCancelable(false);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_BOOT_PROGRESS);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		dialog.show();
	}
	
	private void broadcastFirmwareUpdating(int type) {
		Logging.logd(TAG,"notifyFirmwareUpdating, type:"+type);
		Intent intent = new Intent("com.teltario.services.firmware.action.FIRMWARE_UPDATING");
		intent.putExtra("type", type);
		mContext.sendBroadcast(intent);
	}
	
	PowerManager.WakeLock mUpdateWakeLock;
	
	/**
	 * The task is added under the lock, then one check message is sent, so the worker takes tasks
	 * in the order they were added.
	 */
	private void addUpdateTask(FirmwareData data) {
		synchronized(mWaitingUpdates) {
			UpdateFirmwareTask task = new UpdateFirmwareTask(data, 
					FirmwareUpdateService.this, mDebugBooted);
			mWaitingUpdates.add(task);
		}
		// Removing the stop message keeps the service alive while the new task is waiting.
		mMsgHandler.removeMessages(ACTION_STOP); //Remove stop self message
		Message msg = mUpdateHandler.obtainMessage(ACTION_CHECK_UPDATE);
		mUpdateHandler.sendMessage(msg);
	}
	
	private void sendVersionChangeIntent(int type) {
		String version = FirmwareManager.getFirmwareVersion(type);
		// On a debug boot, a set debug.firmware.version property replaces the reported version
		// with the type's tag, an underscore and the property value.
		if(mDebugBooted) {
			String sysVersion = SystemProperties.get("debug.firmware.version", null);
			if(sysVersion != null) version = FW_TAGS[type]+"_"+sysVersion;
		}
		
		Logging.logd(TAG,"type:"+type+" version:"+version);
		// No broadcast is sent when no version is known.
		if(version != null) {
			Intent intent = new Intent("com.teltario.services.firmware.action.VERSION_CHANGE");
			intent.putExtra("type", type);
			intent.putExtra("version", version);
			mContext.sendBroadcast(intent);
		}
	}
}
