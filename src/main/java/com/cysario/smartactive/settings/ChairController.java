/*
 * Manages one Bluetooth LE chair connection: it opens GATT, bonds if needed, runs a staged login,
 * aligns the chair's settings with AppSettings and then downloads sitting logs. GATT callbacks run
 * off the handler's thread and mostly forward Message codes to messageHandler, which changes state
 * and notifies the DeviceCallback listeners. readCharacteristic and writeCharacteristic enqueue
 * into CommandQueue, which calls execute() to issue the real GATT call; codes 1005, 1008 and 1011
 * tell the queue to move on. The stage field orders login from NOT_YET through SENDING_USER,
 * SENDING_LOGIN, CHECKING_LOGIN, SETTING_USER_MODE and PUSHING_SETTINGS to DONE. Three
 * CountDownTimers share this state: the login timeout retries a stalled login, the disconnect
 * timer drops an idle link, and the session timer clears sessionActive.
 */
package com.cysario.smartactive.settings;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.chairdata.ChairLog;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.ViewRunnable;
import com.cysario.smartactive.tips.TipNotifier;
import com.cysario.smartactive.ui.popup.UserIdChangeNotifier;
import com.cysario.smartactive.ui.push.BeginningOfDayPrompt;
import com.cysario.smartactive.ui.push.ChairConnectionErrorPrompt;
import com.cysario.smartactive.ui.push.LevelChangePrompt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements CommandQueue.CommandCallback so the queue can hand each queued read or write back to
 * execute(), one at a time.
 */
public class ChairController implements CommandQueue.CommandCallback {

    /**
     * All chair characteristics share one base UUID with chairServiceUuid and differ only in the
     * first field; each is looked up under chairServiceUuid.
     */
    public static final UUID loginCharacteristicUuid        = UUID.fromString("49040002-7e27-cb9b-2f42-d58b770d891b");
    public static final UUID dataCharacteristicUuid         = UUID.fromString("49040003-7e27-cb9b-2f42-d58b770d891b");
    public static final UUID resetCharacteristicUuid        = UUID.fromString("49040004-7e27-cb9b-2f42-d58b770d891b");
    public static final UUID vibrateIntensityCharacteristicUuid = UUID.fromString("49040005-7e27-cb9b-2f42-d58b770d891b");
    public static final UUID longSeatTimeCharacteristicUuid = UUID.fromString("49040006-7e27-cb9b-2f42-d58b770d891b");
    public static final UUID longSeatTimeoutCharacteristicUuid = UUID.fromString("49040007-7e27-cb9b-2f42-d58b770d891b");
    public static final UUID userModeCharacteristicUuid     = UUID.fromString("49040008-7e27-cb9b-2f42-d58b770d891b");
    public static final UUID userIdCharacteristicUuid       = UUID.fromString("49040009-7e27-cb9b-2f42-d58b770d891b");
    /**
     * These four are the standard Bluetooth SIG 16-bit UUIDs for Battery Level, Battery Service,
     * Device Information and Firmware Revision String, expanded onto the SIG base UUID.
     */
    public static final UUID batteryLevelUuid               = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID batteryServiceUuid             = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID deviceInfoServiceUuid          = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareRevisionUuid           = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    private static final UUID chairServiceUuid   = UUID.fromString("49040001-7e27-cb9b-2f42-d58b770d891b");

    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    protected Context context;
    protected CommandQueue gattQueue;
    protected ConnectionState connectionState;
    List<Object> pendingTasks;
    /**
     * Fires eight seconds after its last start and then disconnects; restartDisconnectTimer only
     * restarts it while disconnectTimerRunning is set, so traffic before login keeps it idle.
     */
    CountDownTimer disconnectTimer;
    /**
     * Runs for up to fifteen minutes, clearing sessionActive when it finishes or as soon as a tick
     * finds the chair connected.
     */
    protected CountDownTimer sessionTimer;
    /**
     * Restarted in full on message 1007; if it finishes before stage reaches DONE, scheduleRetry
     * tears down and reconnects.
     */
    CountDownTimer loginTimeoutTimer;
    List<DeviceCallback> listeners;

    /**
     * One-shot flag: showPendingPush shows ChairConnectionErrorPrompt only while it is set and
     * clears it, and a completed login clears it too.
     */
    protected boolean pushPending = false;
    /**
     * Gates BeginningOfDayPrompt: downloadIfDue sets it from DailyStatistics.hasSeatedOn,
     * showPushNotification sets it after showing the prompt, and disconnect clears it.
     */
    protected boolean dataPending = false;
    /**
     * Set when login writes the user id without reading it first; onUserIdWritten logs and clears
     * it.
     */
    protected boolean forceUserIdWrite = false;
    /**
     * Set during login when the chair's firmware version is at most 0.18; together with
     * attemptCount and retryAllowed it decides whether login is repeated without the user-id read.
     */
    protected boolean lowPower = false;
    protected boolean unusedFlag = false;
    protected boolean retryAllowed = false;
    /**
     * Counts completed settings passes since resetDiscoverCount. Example with lowPower and
     * retryAllowed: the first onSettingsDone sees 1 and retries with useDirectWrite false,
     * openGatt also forces false at 1, and the second pass sees 2 and finishes; openGatt turns
     * direct writes back on at 3 or more.
     */
    protected int attemptCount = 0;

    /**
     * The settings read during PUSHING_SETTINGS; its length becomes settingsTotal, and
     * onSettingRead counts only reads whose UUID is in this array.
     */
    private UUID[] settingCharacteristics = {
        vibrateIntensityCharacteristicUuid,
        longSeatTimeCharacteristicUuid,
        longSeatTimeoutCharacteristicUuid
    };

    /**
     * Guards unregisterBondReceiver, because Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    protected boolean receiverRegistered = false;
    boolean disconnectTimerRunning = false;
    protected boolean sessionActive = false;
    /**
     * Seconds from DateUtils.nowSeconds when the last download began; 0 means none since openGatt,
     * which makes the next download due at once.
     */
    protected int lastDownloadTime = 0;

    /**
     * Cleared by fail and set again by openGatt; isAvailable reads it to decide whether the chair
     * can be offered.
     */
    protected boolean connectable = true;
    /**
     * Runnable passed to connect; runPendingAction posts it once, one second after login finishes
     * or at once when already connected, and then drops it.
     */
    Runnable pendingAction = null;

    // Variables for retry mechanics
    int bondRetries = 0;
    /**
     * Incremented by each scheduleRetry that reconnects and by each failed user-id write;
     * attemptsExhausted compares it with maxAttempts, and a finished login resets it to 0.
     */
    int failureCount = 0;
    /**
     * Retry limit for scheduleRetry; disconnect restores 3 whenever it has been set to 0.
     */
    int maxAttempts = 3;

    protected boolean connectInProgress = false;
    /**
     * settingsTotal is the number of setting reads expected in the current pass and settingsRead
     * the number handled so far; onSettingRead finishes login when they match.
     */
    protected int settingsTotal = 0;
    protected int settingsRead = 0;
    protected LoginStage stage = LoginStage.NOT_YET;
    /**
     * When true and the firmware version is at least 0.15, login reads the chair's user id and
     * verifies it before writing; when false the id is written straight away.
     */
    protected boolean useDirectWrite = true;
    /**
     * WRITING from execute until a read, write or reliable-write callback sets NONE; while
     * WRITING, isReadyForWrite is false, so findCharacteristic returns null and any new read or
     * write returns false without being queued.
     */
    protected WriteState writeState = WriteState.NONE;

    /**
     * Built without a Looper, so it uses the looper of the thread that constructs the controller;
     * every Message code posted from callbacks and timers is handled on that thread.
     */
    private Handler messageHandler = new Handler() {

        // Decodes a two-byte little-endian signed short, e.g. bytes 0xF4 0x01 give 500; any other
        // length yields -1. While settings are being pushed the value goes to onSettingRead
        // instead of the listeners.
        public void dispatchVibrateIntensity(BluetoothGattCharacteristic characteristic) {
            short sh = -1;
            if (characteristic.getValue().length == 2) {
                ByteBuffer buffer = ByteBuffer.allocate(2);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.put(characteristic.getValue());
                sh = buffer.getShort(0);
            }

            if (stage == LoginStage.PUSHING_SETTINGS) {
                onSettingRead(characteristic, sh);
            } else {
                for (DeviceCallback callback : listeners) {
                    callback.onVibrateIntensity(sh);
                }
            }
        }

        // Reads the first byte as 0 to 255, or 0 for an empty value, e.g. 0xC8 gives 200; routed
        // like the vibrate intensity.
        public void dispatchLongSeatTime(BluetoothGattCharacteristic characteristic) {
            // The byte is unsigned, so settings above 127 compare right.
            int b = 0;
            if (characteristic.getValue().length >= 1) {
                b = characteristic.getValue()[0] & 0xFF;
            }
            if (stage == LoginStage.PUSHING_SETTINGS) {
                onSettingRead(characteristic, b);
            } else {
                for (DeviceCallback callback : listeners) {
                    callback.onLongSeatTime(b);
                }
            }
        }

        // Same decoding and routing as the long seat time, for the timeout setting.
        public void dispatchLongSeatTimeout(BluetoothGattCharacteristic characteristic) {
            int b = 0;
            if (characteristic.getValue().length >= 1) {
                b = characteristic.getValue()[0] & 0xFF;
            }
            if (stage == LoginStage.PUSHING_SETTINGS) {
                onSettingRead(characteristic, b);
            } else {
                for (DeviceCallback callback : listeners) {
                    callback.onLongSeatTimeout(b);
                }
            }
        }

        // Decodes the value as a string from offset 0; saveFirmware ignores a null result.
        public void dispatchFirmware(BluetoothGattCharacteristic characteristic) {
            saveFirmware(characteristic.getStringValue(0));
        }

        // FORMAT_UINT8 at offset 0 gives a percentage from 0 to 255 as stored by the chair.
        public void dispatchBatteryLevel(BluetoothGattCharacteristic characteristic) {
            saveBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        }

        // Only codes 1005, 1008, 1011 and 1030 rely on msg.obj being a characteristic; 1012 and
        // 1022 carry other objects, so the cast is guarded.
        @Override
        public void handleMessage(Message msg) {
            BluetoothGattCharacteristic characteristic;

            if (msg.obj instanceof BluetoothGattCharacteristic) {
                characteristic = (BluetoothGattCharacteristic)msg.obj;
            } else {
                characteristic = null;
            }

            switch (msg.what) {
                case 1001:
                    // Posted when the GATT link reports connected; login has not started yet, so
                    // this only marks the link as up.
                    connectionState = ConnectionState.CONNECTED;
                    for (DeviceCallback callback : listeners) {
                        callback.onConnectionChanged(true);
                    }
                    break;
                case 1002:
                    connectionState = ConnectionState.DISCONNECTED;
                    // disconnect also closes the GATT object after 200 ms and resets stage, so
                    // listeners learn of the drop only after cleanup has begun.
                    disconnect(null);
                    for (DeviceCallback callback : listeners) {
                        callback.onConnectionChanged(false);
                    }
                    break;
                case 1004:
                    for (DeviceCallback callback : listeners) {
                        // arg1 holds the RSSI and arg2 the status, as packed by onReadRemoteRssi.
                        callback.onRssi(msg.arg1, msg.arg2);
                    }
                    break;
                // 1005 follows a successful read, 1008 a reliable write and 1011 a successful
                // write; all three end the command in flight.
                case 1005:
                case 1008:
                case 1011:
                    // Only read results carry values that are dispatched to the listeners
                    if (msg.what == 1005 && characteristic != null) {
                        if (characteristic.getUuid().compareTo(vibrateIntensityCharacteristicUuid) == 0) {
                            dispatchVibrateIntensity(characteristic);
                        } else if (characteristic.getUuid().compareTo(longSeatTimeCharacteristicUuid) == 0) {
                            dispatchLongSeatTime(characteristic);
                        } else if (characteristic.getUuid().compareTo(longSeatTimeoutCharacteristicUuid) == 0) {
                            dispatchLongSeatTimeout(characteristic);
                        } else if (characteristic.getUuid().compareTo(firmwareRevisionUuid) == 0) {
                            dispatchFirmware(characteristic);
                        } else if (characteristic.getUuid().compareTo(batteryLevelUuid) == 0) {
                            dispatchBatteryLevel(characteristic);
                        }
                    }

                    // writeState is cleared before processNext, because processNext may call
                    // execute, which sets WRITING for the next command; in the other order the new
                    // command would look idle.
                    writeState = WriteState.NONE;
                    gattQueue.onCharacteristicDone(characteristic);
                    gattQueue.processNext();
                    for (DeviceCallback callback : listeners) {
                        callback.onValueRead(characteristic.getUuid(), characteristic.getValue());
                    }
                    break;
                case 1006:
                    // Posted both when bonding succeeds and when the device was already bonded;
                    // BONDED makes isBusy true and isConnected false until 1007 follows.
                    connectionState = ConnectionState.BONDED;
                    unregisterBondReceiver();
                    receiverRegistered = false;
                    break;
                case 1007:
                    // The login timeout restarts from its full eight seconds here; connectionState
                    // passes through READY to LOGIN because startLogin throws unless the state is
                    // LOGIN.
                    loginTimeoutTimer.cancel();
                    loginTimeoutTimer.start();
                    connectionState = ConnectionState.READY;
                    unregisterBondReceiver();
                    connectionState = ConnectionState.LOGIN;
                    try {
                        startLogin();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1012:
                    for (DeviceCallback callback : listeners) {
                        callback.onHistory((LogPacket) msg.obj);
                    }
                    break;
                case 1020:
                    // Stops data transfer by writing 3 to the data characteristic.
                    sendStop();
                    break;
                case 1022:
                    // Posted by compileData after logs are saved and sessions rebuilt; the object
                    // may be null.
                    DailyStatistics statistics = (DailyStatistics)msg.obj;
                    if (statistics != null) {
                        // A level change of 0 is not reported. onStatistics is still sent even when
                        // statistics is null.
                        if (statistics.getLastLevelChange() != 0) {
                            for (DeviceCallback callback : listeners) {
                                callback.onLevelChange(statistics.getLastLevelChange(), AppSettings.getInstance(context).getLevel());
                            }
                        }
                    }

                    for (DeviceCallback callback : listeners) {
                        callback.onStatistics(statistics);
                    }

                    // After the listeners, the order is level-change prompt, beginning-of-day
                    // prompt, default tip and a battery read, which queues a GATT read when the
                    // firmware supports it.
                    LevelChangePrompt.checkLevelChange(context);

                    showPushNotification();
                    TipNotifier.scheduleDefaultTip(context);
                    updateBattery();
                    break;
                case 1024:
                    // Starts a log download unless one began within the last ten seconds.
                    downloadIfDue();
                    break;
                case 1025:
                    // Posted after a failed user-id write; onBondFailed removes the bond and
                    // reconnects, or gives up once bondRetries reaches 4.
                    onBondFailed(device);
                    break;
                case 1026:
                    // Posted when retries or bond attempts are used up; bondRetries returns to 0
                    // before listeners hear of the disconnect.
                    resetRetryCount();
                    for (DeviceCallback callback : listeners) {
                        callback.onDisconnected();
                    }
                    break;
                case 1027:
                    // Posted by pushSettings when the chair's record is in admin mode, so login
                    // finishes without reading settings.
                    onSettingsDone();
                    break;
                case 1030:
                    // Runs user-id verification on the handler thread, because verifyUserId may
                    // disconnect and start UI notification.
                    verifyUserId(characteristic.getValue());
                    break;
                default:
                    break;
            }
        }
    };

    // BluetoothGattCallback is implemented using Android's Bluetooth APIs
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        private ConnectionState pendingConnectionState;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                pendingConnectionState = ConnectionState.CONNECTED;
                messageHandler.sendMessage(Message.obtain(null, 1001, null));
                gatt.discoverServices();
            } else if ((status == 133) || (status == BluetoothGatt.GATT_FAILURE) || !(newState != BluetoothProfile.STATE_DISCONNECTED && newState != BluetoothProfile.STATE_DISCONNECTING))  {
                // A disconnect is reported as such unless login was under way. Example: status 0,
                // newState DISCONNECTED and stage CHECKING_LOGIN fails every part of this test, so
                // the else branch retries the login instead of posting 1002.
                if (status != 133 && (stage == LoginStage.DONE || stage == LoginStage.NOT_YET || newState != BluetoothProfile.STATE_DISCONNECTED)) {
                    pendingConnectionState = ConnectionState.DISCONNECTED;
                    messageHandler.sendMessage(Message.obtain(null, 1002, null));
                } else {
                    (new Handler(context.getMainLooper())).post(new Runnable() {
                        public void run() {
                            loginTimeoutTimer.cancel();
                            scheduleRetry();
                        }
                    });
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Code 1003 falls to the default case in handleMessage and changes nothing.
            messageHandler.sendMessage(Message.obtain(null, 1003, status));
            // An unbonded chair is bonded first, and bondStateReceiver posts 1006 and 1007 once
            // bonding completes; a bonded chair posts them at once.
            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                bondIfNeeded(gatt);
            } else {
                completeWithoutBond();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int status, int rssi) {
            // Message.obtain(handler, what, arg1, arg2, ...) form: the RSSI goes in arg1 and the
            // status in arg2, matching case 1004.
            messageHandler.sendMessage(Message.obtain(null, 1004, rssi, status));

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications on the data characteristic are parsed by a LogTask on a new thread,
            // which continues from the last stored log second.
            if (characteristic != null && characteristic.getUuid().compareTo(dataCharacteristicUuid) == 0) {
                LogTask logTask = new LogTask();
                logTask.setListener(ChairController.this);
                logTask.setSeconds(ChairLog.getLastSecond(context));
                logTask.setData(characteristic.getValue());
                new Thread(logTask).start();
            }
            // Any notification keeps an idle-timer-protected connection open while data streams
            // in.
            restartDisconnectTimer();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Cleared on success and failure alike, so a failed write does not leave the
            // controller looking busy.
            writeState = WriteState.NONE;
            // A successful write moves login forward by stage and characteristic: user id leads to
            // the login request, the login write to reading its response, and the user-mode write
            // to pushing settings.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (stage == LoginStage.SENDING_USER && characteristic.getUuid().compareTo(userIdCharacteristicUuid) == 0) {
                    onUserIdWritten();
                } else if (stage == LoginStage.SENDING_LOGIN && characteristic.getUuid().compareTo(loginCharacteristicUuid) == 0) {
                    checkLoginResponse();
                } else if (stage == LoginStage.SETTING_USER_MODE && characteristic.getUuid().compareTo(userModeCharacteristicUuid) == 0) {
                    stage = LoginStage.PUSHING_SETTINGS;
                    pushSettings();
                } else if (characteristic.getUuid().compareTo(dataCharacteristicUuid) == 0) {
                    // A successful write to the data characteristic starts DelayTask, which reads
                    // the data characteristic after 1.5 s.
                    new DelayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                messageHandler.sendMessage(Message.obtain(null, 1011, status, 0, characteristic));
            } else {
                // For these statuses only a failed user-id write during SENDING_USER counts as a
                // bond failure and posts 1025; every other failed write only restarts the idle
                // timer and returns without posting 1011.
                if (status == 1 || status == 133 || status == 257 || status == 3 || status == 5) {
                    if (stage != LoginStage.SENDING_USER || characteristic.getUuid().compareTo(userIdCharacteristicUuid) != 0) {
                        restartDisconnectTimer();
                        return;
                    }
                    failureCount++;
                    bondRetries++;
                    sendMessage(1025, null);
                    return;
                } else {
                    restartDisconnectTimer();
                    return;
                }
            }
            restartDisconnectTimer();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeState = WriteState.NONE;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The data characteristic is parsed like a notification; the other branches
                // continue login and depend on both stage and UUID.
                if (characteristic.getUuid().compareTo(dataCharacteristicUuid) == 0) {
                    LogTask logTask = new LogTask();
                    logTask.setListener(ChairController.this);
                    logTask.setSeconds(ChairLog.getLastSecond(context));
                    logTask.setData(characteristic.getValue());
                    new Thread(logTask).start();
                } else if (stage == LoginStage.SETTING_USER_MODE && characteristic.getUuid().compareTo(userModeCharacteristicUuid) == 0) {
                    onUserModeRead(characteristic.getValue());
                } else if (stage == LoginStage.SENDING_USER && characteristic.getUuid().compareTo(userIdCharacteristicUuid) == 0) {
                    // The user-id result is sent to the handler as 1030, while the login result
                    // and user mode are handled here on the callback thread.
                    messageHandler.sendMessage(Message.obtain(null, 1030, status, 0, characteristic));
                } else if (stage == LoginStage.CHECKING_LOGIN && characteristic.getUuid().compareTo(loginCharacteristicUuid) == 0) {
                    onLoginResult(characteristic.getValue());
                }
                // Posted for every successful read so the queue advances and listeners get
                // onValueRead; a failed read posts nothing.
                messageHandler.sendMessage(Message.obtain(null, 1005, status, 0, characteristic));
            }
            restartDisconnectTimer();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            writeState = WriteState.NONE;
            // The GATT object is attached instead of a characteristic; case 1008 then works with
            // no characteristic in msg.obj.
            messageHandler.sendMessage(Message.obtain(null, 1008, status, 0, gatt));
        }

        // Starts bonding when the device is not bonded yet
        private void bondIfNeeded(BluetoothGatt gatt) {
            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                pendingConnectionState = ConnectionState.CONNECTED;
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                context.registerReceiver(bondStateReceiver, filter);
                if (!gatt.getDevice().createBond()) {
                    fail(true);
                }
            }
        }

        // Posts 1006 and then 1007, the same pair bondStateReceiver sends after bonding, so both
        // paths enter login the same way.
        private void completeWithoutBond() {
            messageHandler.sendMessage(Message.obtain(null, 1006));
            pendingConnectionState = ConnectionState.READY;
            messageHandler.sendMessage(Message.obtain(null, 1007, null));
        }
    };

    // BroadcastReceiver is implemented using Android's Bluetooth Broadcast Receivers API
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device.equals(btDevice) && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE) == BluetoothDevice.BOND_BONDED) {
                messageHandler.sendMessage(Message.obtain(null, 1006));
                messageHandler.sendMessage(Message.obtain(null, 1007));
            }
        }
    };

    /**
     * initialize stores the application context and registers this controller with DeviceManager
     * as the active device.
     */
    public ChairController(Context context, BluetoothDevice device) {
        this.device = device;
        initialize(context);
    }

    /**
     * Clears all listeners and pending work and cancels the timers.
     */
    public void resetState() {
        if (listeners != null) {
            listeners.clear();
        }

        if (pendingTasks != null) {
            pendingTasks.clear();
        }

        pendingAction = null;

        if (disconnectTimer != null) {
            disconnectTimer.cancel();
        }

        if (sessionTimer != null) {
            sessionTimer.cancel();
        }

        if (loginTimeoutTimer != null) {
            loginTimeoutTimer.cancel();
        }
    }

    public void setUseDirectWrite(boolean flag) {
        useDirectWrite = flag;
    }

    public void setMaxAttempts(int maxAttemptCount) {
        maxAttempts = maxAttemptCount;
    }

    public void setRetryAllowed(boolean flag) {
        this.retryAllowed = flag;
    }

    public CommandQueue getGattQueue() {
        return gattQueue;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Keeps the first non-null context; a later call never replaces it.
     */
    public ChairController attachContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }

        return this;
    }

    public String getDeviceName() {
        // Fallback label shown when no device is set.
        return device == null ? "(Onbekend)" : device.getName();
    }

    /**
     * Posts ChairConnectionErrorPrompt on the main looper and clears pushPending first, so each
     * setPushPending(true) shows the prompt at most once.
     */
    protected void showPendingPush() {
        if (pushPending) {
            pushPending = false;
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                final Context ctx = context;
                public void run() {
                    if (ctx != null) {
                        ChairConnectionErrorPrompt.show(ctx);
                    }
                }
            });
        }
    }

    public void setPushPending(boolean flag) {
        pushPending = flag;
    }

    /**
     * Sets up the timers, the command queue and the listener lists.
     * @param context Context
     */
    private void initialize(Context context) {
        // Eight-second login timeout checked every two seconds; a tick cancels it once login is
        // DONE or the link is gone, so onFinish only retries a login that stalled while connected.
        loginTimeoutTimer = new CountDownTimer(8000L, 2000L) {
            public void onTick(long tillFinished) {
                if (stage == LoginStage.DONE || !isConnected()) {
                    cancel();
                }
            }

            public void onFinish() {
                if (stage != LoginStage.DONE) {
                    scheduleRetry();
                }
            }
        };

        // Fifteen-minute timer with five-second ticks; it stops early the first time a tick finds
        // the chair connected.
        sessionTimer = new CountDownTimer(900000L, 5000L) {
            public void onTick(long tillFinished) {
                if (isConnected()) {
                    sessionActive = false;
                    cancel();
                }
            }

            public void onFinish() {
                sessionActive = false;
            }
        };

        // Idle timer: eight seconds after its last start it disconnects a connected chair; a tick
        // that finds no connection stops it instead.
        disconnectTimer = new CountDownTimer(8000L, 8000L) {
            public void onTick(long tillFinished) {
                if (!isConnected()) {
                    disconnectTimerRunning = false;
                    cancel();
                }
            }

            public void onFinish() {
                disconnectTimerRunning = false;
                Log.d("CHAIR", "DISCONNECT TIMER CALLED!");
                if (isConnected()) {
                    disconnect(null);
                }
            }
        };

        // The queue is given this controller as its callback; openGatt sets it again on each
        // connection.
        gattQueue = new CommandQueue();
        gattQueue.setCallback(this);
        connectionState = ConnectionState.DISCONNECTED;
        receiverRegistered = false;
        // CopyOnWriteArrayList lets callbacks add or remove listeners while a loop over the list
        // is running.
        listeners = new CopyOnWriteArrayList<>();
        pendingTasks = new CopyOnWriteArrayList<>();
        DeviceManager.getInstance().setActiveDevice(this);
        this.context = context.getApplicationContext();
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public void cancelSessionTimer() {
        sessionTimer.cancel();
        sessionActive = false;
    }

    /**
     * When not connected it resets bond retries and opens GATT; if openGatt refuses, because a
     * GATT object exists or device or context is missing, listeners get onDisconnected. When
     * already connected it runs the pending action.
     */
    public void reconnect() {
        if (!isConnected()) {
            resetRetryCount();
            restartDisconnectTimer();
            if (!openGatt()) {
                for (DeviceCallback callback : listeners) {
                    callback.onDisconnected();
                }
            }
        } else {
            runPendingAction();
        }
    }

    /**
     * With no device the active device is cleared and the runnable is not kept.
     */
    public void connect(Runnable runnable) {
        if (device == null) {
            DeviceManager.getInstance().setActiveDevice(null);
        } else {
            pendingAction = runnable;
            reconnect();
        }
    }

    /**
     * Posted with a one-second delay on messageHandler and then cleared, so the action runs once
     * per connect.
     */
    protected void runPendingAction() {
        restartDisconnectTimer();
        if (pendingAction != null) {
            messageHandler.postDelayed(pendingAction, 1000L);
            pendingAction = null;
        }
    }

    /**
     * Only restarts a running timer; starting it is left to startDisconnectTimer, which login
     * completion calls.
     */
    protected void restartDisconnectTimer() {
        if (disconnectTimerRunning) {
            disconnectTimer.cancel();
            disconnectTimer.start();
        }
    }

    /**
     * Always starts the timer and marks it running, cancelling a previous run first.
     */
    protected void startDisconnectTimer() {
        if (disconnectTimerRunning) {
            disconnectTimer.cancel();
        }
        disconnectTimerRunning = true;
        disconnectTimer.start();
    }

    public void addListener(DeviceCallback listener) {
        // A listener already in the list is not added twice, so it never receives a callback
        // twice.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceCallback listener) {
        listeners.remove(listener);
    }

    /**
     * Clears only bondRetries; failureCount is reset elsewhere.
     */
    public void resetRetryCount() {
        bondRetries = 0;
    }

    /**
     * Opens GATT only when no GATT object exists; it resets the download stamp, registers the bond
     * receiver, restarts login at NOT_YET and connects with autoConnect false. Returns false when
     * nothing was opened.
     */
    public boolean openGatt() {
        boolean ok = true;
        cancelSessionTimer();
        restartDisconnectTimer();
        lastDownloadTime = 0;
        if (gatt == null && device != null && context != null) {
            DeviceManager.getInstance().setActiveDevice(this);
            connectable = true;
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(bondStateReceiver, filter);
            receiverRegistered = true;
            stage = LoginStage.NOT_YET;
            gattQueue.setCallback(this);
            // For low-power chairs the first retry (attemptCount 1, retries allowed) skips the
            // user-id read, and from the third attempt on direct writes are turned back on.
            if (lowPower) {
                if (attemptCount == 1 && retryAllowed) {
                    setUseDirectWrite(false);
                }
                if (attemptCount >= 3 && useDirectWrite == false) {
                    setUseDirectWrite(true);
                }
            }
            gatt = device.connectGatt(context, false, gattCallback);
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Marks the chair's record as disconnected by the user and saves it before disconnecting.
     */
    public void disconnectAndForget(Runnable doneCallback) {
        ChairRecord record = getChairStore();
        if (record != null) {
            record.setUserDisconnect(true);
            record.save(context);
        }
        disconnect(doneCallback);
    }

    /**
     * Calls gatt.disconnect at once but closes and clears the GATT object 200 ms later on the main
     * looper, then posts doneCallback; with no GATT object the callback is posted straight away.
     * Stage, write state and connection state are reset here in all cases.
     */
    public void disconnect(final Runnable doneCallback) {
        boolean disconnected = false;
        disconnectTimer.cancel();
        disconnectTimerRunning = false;
        loginTimeoutTimer.cancel();
        connectInProgress = false;
        dataPending = false;
        unregisterBondReceiver();
        if (gatt != null) {
            gatt.disconnect();
            disconnected = true;
            Handler handler = new Handler(Looper.getMainLooper());
            final Runnable finishRunnable = doneCallback;
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                    if (finishRunnable != null) {
                        new Handler().post(finishRunnable);
                    }
                }
            }, 200L);
        }

        // Detaches the command queue so queued commands are not sent to the closing connection.
        gattQueue.detach();
        connectionState = ConnectionState.DISCONNECTED;
        stage = LoginStage.NOT_YET;
        writeState = WriteState.NONE;
        if (maxAttempts == 0) {
            maxAttempts = 3;
        }

        if (!disconnected && doneCallback != null) {
            new Handler().post(doneCallback);
        }
    }

    public boolean isReadyForWrite() {
        return isConnected() && writeState == WriteState.NONE;
    }

    public boolean isConnected() {
        // BONDED and DISCONNECTED count as not connected; a null device is never connected.
        return device != null && (connectionState == ConnectionState.READY || connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.LOGIN);
    }

    public boolean isBusy() {
        boolean busy = true;
        // Busy while sending user id or login, setting user mode or pushing settings, and while
        // the connection is BONDED or LOGIN; CHECKING_LOGIN alone does not make it busy.
        if (stage != LoginStage.SENDING_LOGIN && stage != LoginStage.PUSHING_SETTINGS && stage != LoginStage.SENDING_USER && stage != LoginStage.SETTING_USER_MODE && connectionState != ConnectionState.BONDED && connectionState != ConnectionState.LOGIN) {
            busy = false;
        }
        return busy;
    }

    public boolean isAvailable() {
        boolean available = true;
        // By operator precedence this is device == null || ((not active in DeviceManager || not
        // connectable) && (not connected || stage NOT_YET || stage FAILED)). Example: after fail,
        // connectable is false and disconnect reset stage to NOT_YET, so the chair is unavailable.
        if (device == null || (!DeviceManager.getInstance().isConnectedTo(this) || !connectable) && (!isConnected() || stage == LoginStage.NOT_YET || stage == LoginStage.FAILED)) {
            available = false;
        }

        return available;
    }

    public void unregisterBondReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(bondStateReceiver);
            receiverRegistered = false;
        }
    }

    public boolean sendReset() {
        // Writes a single byte 1 to the reset characteristic with a write that expects a response.
        return writeCharacteristic(chairServiceUuid, resetCharacteristicUuid, new byte[]{1}, true);
    }

    public boolean supportsBatteryLevel() {
        boolean supported = false;

        ChairRecord record = getChairStore();
        if (record != null) {
            // Battery level is read only from firmware version 0.18 on.
            if (record.firmwareVersion() >= 0.18f) {
                supported = true;
            }
        }

        return supported;
    }

    /**
     * Queues a battery read on supported firmware; on older firmware it records -1 as the battery
     * value, saving only when it changes. Returns whether the read was queued.
     */
    public boolean updateBattery() {
        boolean ok = false;

        ChairRecord record = getChairStore();
        if (record != null) {

            if (record.firmwareVersion() >= 0.18f) {
                DeviceManager.getInstance().setBatterySupported(true);
                ok = readCharacteristic(batteryServiceUuid, batteryLevelUuid);
            } else {
                DeviceManager.getInstance().setBatterySupported(false);
                if (record.getBattery() != -1) {
                    record.setBattery(-1);
                    record.save(context);
                }
            }
        }

        return ok;
    }

    public boolean readDeviceInfo() {
        return readCharacteristic(deviceInfoServiceUuid, firmwareRevisionUuid);
    }

    public void saveFirmware(String firmware) {
        ChairRecord record = getChairStore();
        if (record != null && firmware != null) {
            record.setFirmware(firmware);
            record.save(context);
        }
    }

    public void saveBatteryLevel(int batteryLevel) {
        ChairRecord record = getChairStore();
        if (record != null) {
            record.setBattery(batteryLevel);
            record.save(context);
        }
    }

    public void setUserMode(int mode) {
        // The queue is locked around the write and record update and unlocked in finally, so an
        // exception cannot leave it locked.
        gattQueue.lock();
        try {
            // DeviceInfo.roleToCode turns the app's mode into the byte the chair expects; the
            // record's mode is saved even when the write is not queued.
            writeCharacteristic(chairServiceUuid, userModeCharacteristicUuid, new byte[]{new DeviceInfo().roleToCode(mode)}, true);
            ChairRecord record = getChairStore();
            if (record != null) {
                record.setMode(mode);
                record.save(context);
            }
        } finally {
            gattQueue.unlock();
        }
    }

    public boolean setVibrateIntensity(int intensity, boolean ignoreBuzzerSetting) {
        // Values outside 0 to 1000 are replaced by 500 before the buzzer check.
        if (intensity < 0 || intensity > 1000) {
            intensity = 500;
        }

        // Unless ignoreBuzzerSetting is set, a non-zero intensity is forced to 0 when the current
        // level has the buzzer disabled.
        if (intensity != 0 && !ignoreBuzzerSetting) {
            LevelRecord level = LevelRecord.getCurrentLevel(context);
            if (level != null && !level.isBuzzerEnabled()) {
                intensity = 0;
            }
        }

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Encoded as two little-endian bytes, e.g. 300 becomes 0x2C then 0x01.
        buffer.putShort((short)intensity);

        return writeCharacteristic(chairServiceUuid, vibrateIntensityCharacteristicUuid, new byte[]{buffer.get(0), buffer.get(1)}, true);
    }

    public boolean setLongSeatTime(int longSeatTime) {
        // Out-of-range values become 120; only the low byte of the little-endian short is sent,
        // e.g. 200 is sent as 0xC8.
        if (longSeatTime < 0 || longSeatTime > 255) {
            longSeatTime = 120;
        }

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short)longSeatTime);

        return writeCharacteristic(chairServiceUuid, longSeatTimeCharacteristicUuid, new byte[]{buffer.get(0)}, true);
    }

    public boolean setLongSeatTimeout(int longSeatTimeout) {
        // Out-of-range values become 2, and as with the long seat time only one byte is written.
        if (longSeatTimeout < 0 || longSeatTimeout > 255) {
            longSeatTimeout = 2;
        }

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short)longSeatTimeout);

        return writeCharacteristic(chairServiceUuid, longSeatTimeoutCharacteristicUuid, new byte[]{buffer.get(0)}, true);
    }

    /**
     * Returns false when the characteristic is missing or the controller is not ready for a
     * command; otherwise returns what processNext reports.
     */
    private boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        boolean bool;
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid, null, true);
        if (characteristic == null) {
            bool = false;
        } else {
            gattQueue.enqueueRead(characteristic);
            bool = gattQueue.processNext();
        }
        return bool;
    }

    private boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data, boolean isBlocking) {
        boolean bool;
        final BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid, data, isBlocking);
        if (characteristic == null) {
            bool = false;
        } else {
            // Listeners are told of the new value when the write is queued, before the chair
            // confirms it.
            for (DeviceCallback callback : listeners) {
                callback.onValueChanged(characteristicUuid, data);
            }

            gattQueue.enqueueWrite(characteristic);
            bool = gattQueue.processNext();
        }
        return bool;
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data, boolean isBlocking) {
        BluetoothGattCharacteristic characteristic = null;
        // getService returns null when the service is absent, and the resulting
        // NullPointerException is caught and turned into a disconnect.
        if (gatt != null && isReadyForWrite()) {
            try {
                characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
            } catch (NullPointerException e) {
                disconnect(null);
            }

            if (characteristic != null) {
                if (data != null) {
                    characteristic.setValue(data);
                }

                // Blocking writes use WRITE_TYPE_DEFAULT and get an onCharacteristicWrite
                // confirmation; others use WRITE_TYPE_NO_RESPONSE.
                characteristic.setWriteType(isBlocking ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
        }
        return characteristic;
    }

    @Override
    public void execute(BluetoothGattCharacteristic characteristic, int command) {
        // WRITING is set for reads as well, so one command of either kind is in flight at a time.
        writeState = WriteState.WRITING;
        if (command == 1) {
            gatt.writeCharacteristic(characteristic);
        } else if (command == 2) {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Repeats login without the user-id read by disconnecting and reconnecting through
     * scheduleRetry.
     */
    public void retryWithoutDirectWrite() {
        setUseDirectWrite(false);
        scheduleRetry();
    }

    /**
     * Throws unless connectionState is LOGIN; case 1007 sets LOGIN just before calling this and
     * catches the exception.
     */
    public void startLogin() throws Exception {
        if (connectionState != ConnectionState.LOGIN) {
            throw new Exception("Cannot perform login procedure when the connection is not ready");
        }
        beginLoginSequence();
    }

    public void beginLoginSequence() {
        // Runs only from NOT_YET, so a second 1007 during login does not restart it.
        if (stage == LoginStage.NOT_YET) {
            ChairRecord record = getChairStore();
            // Without a stored record for this chair there is no user id to send, so login fails
            // and listeners are told.
            if (record == null) {
                fail(true);
                return;
            }

            int userId = 0;
            if (record != null) {
                userId = record.getUserId();
                // The login count is stored before the user id is sent.
                record.incrementLogins();
                record.save(context);
            }

            stage = LoginStage.SENDING_USER;
            lowPower = record.firmwareVersion() <= 0.18f;

            if (useDirectWrite && record.firmwareVersion() >= 0.15f) {
                readUserId();
            } else {
                forceUserIdWrite = true;
                sendUserId(userId);
            }
        }
    }

    public void sendUserId(int userId) {
        // Four bytes big-endian, e.g. user id 258 is sent as 0x00 0x00 0x01 0x02.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(userId);
        writeCharacteristic(chairServiceUuid, userIdCharacteristicUuid, buffer.array(), true);
    }

    public void readUserId() {
        readCharacteristic(chairServiceUuid, userIdCharacteristicUuid);
    }

    /**
     * Fails when there is no record, the stored id is 0 or fewer than four bytes came back.
     * ByteBuffer.wrap reads big-endian by default, matching sendUserId.
     */
    protected void verifyUserId(byte[] value) {
        ChairRecord record = getChairStore();
        if (record == null || record.getUserId() == 0 || value.length < 4) {
            fail(true);
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(value);
        int expectedId;
        try {
            expectedId = buffer.getInt(0);
        } catch (IndexOutOfBoundsException e) {
            Log.i("LOGIN", "USERID - FAIL Cannot check userid, buffer is empty!");
            sendUserId(record.getUserId());
            return;
        }

        // A zero id is only logged; since a stored id of 0 already failed above, a zero here never
        // matches and leads to the mismatch branch.
        if (expectedId == 0) {
            Log.d("LOGIN", "STAGE 1 ------ UserID IS NULL");
        }

        // A matching id is written back, and its write confirmation continues login through
        // onUserIdWritten.
        if (expectedId == record.getUserId()) {
            sendUserId(record.getUserId());
        } else {
            final ChairController self = this;
            // A chair holding another user's id is forgotten; after disconnect the active device
            // is cleared and the user is notified.
            disconnectAndForget(new ViewRunnable() {
                public void run() {
                    DeviceManager.getInstance().setActiveDevice(null);
                    UserIdChangeNotifier.notifyChange(context, self);
                }
            });
        }
    }

    /**
     * Bond retries are reset once the user id is accepted; if sending the login request throws,
     * login is marked failed and the link dropped.
     */
    protected void onUserIdWritten() {
        try {
            if (forceUserIdWrite) {
                Log.d("STAGE 1", "trySecondLoginStage > didForceWriteUserID = true");
                forceUserIdWrite = false;
            }
            resetRetryCount();
            sendLoginRequest();
        } catch(Exception e) {
            e.printStackTrace();
            stage = LoginStage.FAILED;
            disconnect(null);
        }
    }

    public void sendLoginRequest() {
        // The login byte is written only right after the user id; called in any other stage, the
        // login is retried.
        if (stage == LoginStage.SENDING_USER) {
            stage = LoginStage.SENDING_LOGIN;
            writeCharacteristic(chairServiceUuid, loginCharacteristicUuid, new byte[]{(byte)186}, true);
        } else {
            scheduleRetry();
        }
    }

    public void checkLoginResponse() {
        if (stage == LoginStage.SENDING_LOGIN) {
            // Moves to CHECKING_LOGIN before the read, so onCharacteristicRead routes the response
            // to onLoginResult.
            stage = LoginStage.CHECKING_LOGIN;
            readCharacteristic(chairServiceUuid, loginCharacteristicUuid);
        } else {
            scheduleRetry();
        }
    }

    public void onLoginResult(byte[] value) {
        if (stage == LoginStage.CHECKING_LOGIN) {
            // Direct writes are re-enabled once a login response arrives, so a retry without them
            // lasts one attempt.
            useDirectWrite = true;
            // Login succeeds only when the first byte is -1 (0xFF); an empty value fails.
            if (value.length < 1 || value[0] != -1) {
                fail(true);
            } else {
                stage = LoginStage.SETTING_USER_MODE;
                gattQueue.lock();
                readCharacteristic(chairServiceUuid, userModeCharacteristicUuid);
                gattQueue.unlock();
            }
        } else {
            scheduleRetry();
        }
    }

    public void onUserModeRead(byte[] value) {
        // Only single-byte values are handled; other lengths leave the stage unchanged.
        if (value.length == 1) {
            ChairRecord record = getChairStore();
            int rawMode;

            // 2 is the chair's admin mode
            if (value[0] == 0) {
                rawMode = 0;
            } else if (value[0] == 1) {
                rawMode = 1;
            } else {
                rawMode = 2;
            }

            int appMode = AppSettings.getInstance(context).getUserMode();
            if (rawMode == 2) {
                Log.d("STAGE 4", "Admin mode: no chair mode update!");
            }

            // When the chair already matches the app's mode, or is in admin mode, settings are
            // pushed without writing the mode.
            if (rawMode == appMode || rawMode == 2) {
                stage = LoginStage.PUSHING_SETTINGS;
                pushSettings();
            } else {
                byte[] mode = new byte[]{0};
                // App modes 1 and 2 are both sent as byte 1 and every other mode as 0. Example:
                // chair reports 1, app mode 0, so 0 is written and the write callback then starts
                // pushSettings.
                switch (appMode) {
                    case 1:
                        mode = new byte[]{1};
                        break;
                    case 2:
                        mode = new byte[]{1};
                        break;
                    default:
                        break;
                }

                stage = LoginStage.SETTING_USER_MODE;
                if (record != null && context != null) {
                    try {
                        record.setMode(appMode);
                        record.save(context);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                gattQueue.lock();
                writeCharacteristic(chairServiceUuid, userModeCharacteristicUuid, mode, true);
                gattQueue.unlock();
            }
        }
    }

    /**
     * Clears both retry counters and the login timeout after a login attempt is given up.
     */
    protected void resetCounters() {
        failureCount = 0;
        bondRetries = 0;
        loginTimeoutTimer.cancel();
    }

    protected boolean attemptsExhausted() {
        return failureCount >= maxAttempts;
    }

    /**
     * Example with maxAttempts 3: scheduleRetry raises failureCount from 0 to 3 over three calls
     * and this stays false, so each reconnects; the fourth call finds attemptsExhausted true and
     * gives up.
     */
    protected boolean isFinalAttempt() {
        return failureCount - 1 >= maxAttempts;
    }

    /**
     * When attempts are exhausted it disconnects, posts 1026, tells listeners, shows a pending
     * push and resets counters. Otherwise it counts the failure and, after 200 ms, resets the
     * queue, disconnects and reopens GATT with a fresh login timeout.
     */
    protected void scheduleRetry() {
        loginTimeoutTimer.cancel();
        if (attemptsExhausted()) {
            loginTimeoutTimer.cancel();
            disconnect(new Runnable() {
                public void run() {
                    sendMessage(1026, null);
                    for (DeviceCallback callback : listeners) {
                        callback.onConnectionChanged(false);
                    }

                    showPendingPush();
                    resetCounters();
                    loginTimeoutTimer.cancel();
                }
            });
            return;
        }
        failureCount++;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loginTimeoutTimer.cancel();
                gattQueue.reset();
                disconnect(new Runnable() {
                    public void run() {
                        if (!isFinalAttempt()) {
                            loginTimeoutTimer.start();
                            openGatt();
                        }
                    }
                });
            }
        }, 200L);
    }

    /**
     * Marks the chair not connectable; disconnect then resets stage from FAILED to NOT_YET, so
     * FAILED is visible only while the listeners run.
     */
    protected void fail(boolean notifyListeners) {
        loginTimeoutTimer.cancel();
        stage = LoginStage.FAILED;
        connectable = false;
        if (notifyListeners) {
            for (DeviceCallback callback : listeners) {
                callback.onLoginFailed();
            }
        }

        showPendingPush();
        disconnect(null);
    }

    public void pushSettings() {
        // Called in any other stage it fails quietly, without onLoginFailed.
        if (stage == LoginStage.PUSHING_SETTINGS) {
            settingsRead = 0;
            ChairRecord record = getChairStore();
            // Settings are not pushed to a chair in admin mode (2)
            if (record == null || record.getMode() != 2) {
                gattQueue.lock();
                try {
                    // settingsRead was reset above, so the count starts fresh for each pass.
                    settingsTotal = settingCharacteristics.length;
                    for (int i = 0; i < settingsTotal; i++) {
                        readCharacteristic(chairServiceUuid, settingCharacteristics[i]);
                    }
                } finally {
                    gattQueue.unlock();
                }
            } else {
                settingsTotal = 0;
                // Finishing goes through message 1027 so onSettingsDone runs on the handler
                // thread.
                sendMessage(1027, null);
            }
        } else {
            fail(false);
        }
    }

    public void onSettingRead(BluetoothGattCharacteristic characteristic, int value) {
        // Each read of a listed setting counts once; when the count reaches settingsTotal, login
        // finishes. Example: three reads arrive, settingsRead reaches 3 of 3 and onSettingsDone
        // runs while any writes issued here may still be queued.
        UUID uuid = characteristic.getUuid();
        for (int i = 0; i < settingCharacteristics.length; i++) {
            if (settingCharacteristics[i].equals(uuid)) {
                AppSettings settings = AppSettings.getInstance(context);

                // The current setting values are read first, and long seat time and timeout are
                // written only when the chair's value differs from AppSettings. Vibrate intensity is
                // always rewritten, because the buzzer check in setVibrateIntensity may change it.
                if (uuid.compareTo(longSeatTimeCharacteristicUuid) == 0 && value != settings.getLongSeatTime()) {
                    setLongSeatTime(settings.getLongSeatTime());
                } else if (uuid.compareTo(longSeatTimeoutCharacteristicUuid) == 0 && value != settings.getLongSeatTimeout()) {
                    setLongSeatTimeout(settings.getLongSeatTimeout());
                } else if (uuid.compareTo(vibrateIntensityCharacteristicUuid) == 0) {
                    // The intensity written is the app's value when vibration is enabled and
                    // positive, otherwise 0.
                    setVibrateIntensity(settings.isVibrateEnabled() && settings.getVibrateIntensity() > 0 ? settings.getVibrateIntensity() : 0, false);
                }

                settingsRead = settingsRead + 1;
            }
        }

        if (settingsTotal == settingsRead) {
            onSettingsDone();
        }
    }

    public void resetDiscoverCount() {
        attemptCount = 0;
    }

    /**
     * A first low-power pass with retries allowed repeats login without the user-id read;
     * otherwise login is DONE, the idle timer starts, failures reset and listeners get
     * onLoginDone.
     */
    protected void onSettingsDone() {
        attemptCount++;
        if (attemptCount == 1 && lowPower && retryAllowed) {
            retryWithoutDirectWrite();
        } else {
            setPushPending(false);
            stage = LoginStage.DONE;
            connectionState = ConnectionState.READY;
            restartDisconnectTimer();
            startDisconnectTimer();
            loginTimeoutTimer.cancel();
            failureCount = 0;

            for (DeviceCallback callback : listeners) {
                callback.onLoginDone();
            }
            finishSession();
        }
    }

    /**
     * Sleeps 200 ms on the calling thread before queuing the firmware read, starts a download 800
     * ms later and runs the pending action after one second.
     */
    protected void finishSession() {
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        readDeviceInfo();

        messageHandler.postDelayed(new Runnable() {
            public void run() {
                downloadIfDue();
            }
        }, 800L);

        runPendingAction();
    }

    /**
     * Writes both break settings under one queue lock, released in finally.
     */
    public void writeBreakSettings(int longSeatTime, int longSeatTimeout) {
        gattQueue.lock();
        try {
            setLongSeatTime(longSeatTime);
            setLongSeatTimeout(longSeatTimeout);
        } finally {
            gattQueue.unlock();
        }
    }

    /**
     * Writes vibrate intensity, long seat time and timeout in that order under one queue lock; the
     * buzzer check may still turn the intensity to 0.
     */
    public void writeSettings(int longSeatTime, int longSeatTimeout, int vibrateIntensity, boolean vibrateEnabled) {
        gattQueue.lock();
        try {
            setVibrateIntensity(vibrateIntensity, false);
            setLongSeatTime(longSeatTime);
            setLongSeatTimeout(longSeatTimeout);
        } finally {
            gattQueue.unlock();
        }
    }

    public String getDeviceAddress() {
        return device == null ? null : device.getAddress();
    }

    /**
     * Fetches the ChairRecord for the current chair.
     * @return ChairRecord associated with the current chair
     */
    public ChairRecord getChairStore() {
        // Looks the record up by MAC address on each call; null when no device is set.
        String addr = getDeviceAddress();
        return addr == null ? null : ChairRecord.findByMac(context, addr);
    }

    /**
     * Saves parsed logs; when the flag is set it also rebuilds all sit sessions up to now,
     * analyses today's statistics and posts them as 1022 for the handler to report.
     */
    public void compileData(ArrayList<ChairLog.PendingLog> pendingLogs, boolean flag) {
        ChairLog.saveLogs(context, this, pendingLogs);
        if (flag) {
            Date now = new Date();
            Log.d("COMPILER", "Packets: " + new ChairSitSessions().rebuildSessions(context, 0L, now, true));
            DailyStatistics statistics = new DailyStatistics().analyze(context, now, new ChairSitSessions().getSessions(context, now));
            Log.d("CMD", "MSG_COMPILED_DATA");
            sendMessage(1022, statistics);
        }
    }

    /**
     * Refreshes dataPending, then either reports a skipped download or stamps the start time and
     * writes 2 to the data characteristic, whose confirmation leads to a delayed read of the data.
     */
    public boolean downloadIfDue() {
        boolean result = true;
        if (context != null) {
            dataPending = DailyStatistics.hasSeatedOn(context, new Date());
        }
        if (!isDownloadDue()) {
            Log.d("DOWNLOAD", "Timer hit!");
            result = false;
            for (DeviceCallback callback : listeners) {
                callback.onDownloadSkipped();
            }
        } else {
            lastDownloadTime = DateUtils.nowSeconds();
            for (DeviceCallback callback : listeners) {
                callback.onDownloadStarted();
            }
            result = writeCharacteristic(chairServiceUuid, dataCharacteristicUuid, new byte[]{2}, true);
        }
        return result;
    }

    // Returns true if the last download was more than 10 seconds ago
    public boolean isDownloadDue() {
        // Example: last download at 100 s, now 108 s gives 8, not due; at 111 s it gives 11, due.
        return (lastDownloadTime == 0 || DateUtils.nowSeconds() - lastDownloadTime > 10) ? true : false;
    }

    public boolean sendSync() {
        boolean result;
        // The read result is parsed by LogTask in onCharacteristicRead.
        result = readCharacteristic(chairServiceUuid, dataCharacteristicUuid);
        return result;
    }

    public boolean sendStop() {
        return writeCharacteristic(chairServiceUuid, dataCharacteristicUuid, new byte[]{3}, true);
    }

    @Override
    public String toString() {
        return "CHAIR | connectionState: " + connectionState.toString() + " | chairWriteState: " + writeState.toString();
    }

    /**
     * Shows the beginning-of-day prompt once while dataPending is false and the user has sat
     * today, attaching the main activity when it still exists.
     */
    protected void showPushNotification() {
        BeginningOfDayPrompt notification;

        if (!dataPending && DailyStatistics.hasSeatedOn(context, new Date())) {
            notification = new BeginningOfDayPrompt(context);
            if (BMAApplication.mainActivityRef != null && BMAApplication.mainActivityRef.get() != null) {
                notification.withActivity(BMAApplication.mainActivityRef.get());
            }
            notification.show();
            dataPending = true;
        }
    }

    protected void onBondFailed(BluetoothDevice device) {
        // bondRetries is raised by each failed user-id write and reset by reconnect and by a
        // written user id; at 4 the controller disconnects and posts 1026 instead of retrying.
        if (bondRetries == 4) {
            disconnect(new Runnable() {
                public void run() {
                    sendMessage(1026, null);
                }
            });
        } else {
            // After removing the bond it waits two seconds, disconnects, resets the queue and
            // reopens GATT, which bonds again.
            removeBond(device);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    disconnect(new Runnable() {
                        public void run() {
                            gattQueue.reset();
                            openGatt();
                        }
                    });
                }
            }, 2000L);
        }
    }

    protected void removeBond(BluetoothDevice device) {
        try {
            // BluetoothDevice.removeBond is not in the public SDK, so it is invoked by reflection
            // and any failure is ignored.
            device.getClass().getMethod("removeBond").invoke(device);
        } catch(Exception e) {
        }
    }

    /**
     * Sends a message with an object to the handler.
     * @param msg message code
     * @param obj message object
     */
    public void sendMessage(int msg, Object obj) {
        messageHandler.sendMessage(Message.obtain(null, msg, obj));
    }

    /**
     * Sleeps 1.5 s off the main thread, then onPostExecute, which AsyncTask runs on the main
     * thread, reads the data characteristic.
     */
    private class DelayTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return runDelay(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDelayDone(result);
        }

        protected Void runDelay(Void... unused) {
            try {
                Thread.sleep(1500L, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onDelayDone(Void result) {
            sendSync();
        }
    }

    /**
     * Declared in login order; FAILED is set only by fail and onUserIdWritten, and disconnect
     * returns stage to NOT_YET.
     */
    public enum LoginStage {
        NOT_YET,
        SENDING_USER,
        SENDING_LOGIN,
        CHECKING_LOGIN,
        SETTING_USER_MODE,
        PUSHING_SETTINGS,
        FAILED,
        DONE,
    }

    public enum WriteState {
        NONE,
        WRITING,
    }

    /**
     * BONDED and LOGIN are transient login states; isConnected counts CONNECTED, LOGIN and READY,
     * but not BONDED.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTED,
        BONDED,
        LOGIN,
        READY,
    }
}
