/*
 * Shows the launch screen, picks the screen to open next and starts app-wide services once per
 * process. onResume registers with DeviceManager and, after 500 ms, either shows the system prompt
 * to turn Bluetooth on or calls startApp. startApp chooses startMode from the settings, runs a
 * progress countdown (15 s when a saved device exists, otherwise 0.5 s) and posts initAppServices
 * 500 ms later. When the countdown ends, navigateNext maps startMode to FirstRunActivity or
 * MainActivity. A connected device can cut the wait short: onLoginDone cancels the countdown and
 * navigates 3 s later, and onDisconnect navigates at once.
 */
package com.cysario.smartactive;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysario.smartactive.helpers.AppGlobals;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceCallback;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.settings.DeviceManagerListener;
import com.cysario.smartactive.settings.LogPacket;
import com.cysario.smartactive.chairdata.ChairLog;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.ui.push.AlarmScheduler;
import com.cysario.smartactive.ui.push.BootReceiver;
import com.cysario.smartactive.ui.push.LevelChangePrompt;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SplashActivity extends Activity implements DeviceCallback, DeviceManagerListener {

    /**
     * Set once the enable-Bluetooth prompt has been launched. It is kept across recreation through
     * the saved state so the prompt is not shown twice, and startApp reads it to choose mode 5
     * over mode 4.
     */
    protected boolean bluetoothRequested = false;
    /**
     * Target chosen in navigateNext: 1 first-run screen, 2 saved device (long wait for a
     * connection), 3 later instances in the same process, 4 no saved device, 5 no saved device
     * after the Bluetooth prompt.
     */
    protected int startMode = 2;
    /**
     * Static, so it is shared by every instance for the life of the process; only the first
     * startApp call runs the boot sequence.
     */
    protected static boolean firstStart = true;
    /**
     * Sent to MainActivity as the "leveling" extra.
     */
    protected int leveling = 0;

    /**
     * Assigned only when onConnected reports a connection; onPause detaches this activity from it.
     */
    protected ChairController device;
    protected ProgressBar progressBar;
    protected CountDownTimer countDownTimer;
    /** Runs the navigation that onLoginDone schedules. */
    protected final Handler connectingHandler = new Handler();

    /**
     * Returns true only when it has just launched the system enable prompt. It returns false when
     * the prompt was already requested, BLE is missing, there is no manager or adapter, or the
     * adapter is already on; in each of those cases onResume goes on to startApp.
     */
    private boolean requestBluetoothEnable() {

        if (bluetoothRequested) {
            return false;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Bluetooth LE is not available
            return false;
        } else {
            // Android device is fully compatible with Android BLE implementation and hence initializing the Bluetooth manager
            BluetoothManager  bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // Check for Bluetooth adapter and validate it's state. Prompt user to turn on bluetooth in case it is disabled.
                if (bluetoothAdapter != null) {
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        enableAdapter.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        startActivityForResult(enableAdapter, 1);
                        // Set after the launch, so the onResume that follows the user's answer
                        // skips the prompt and runs startApp.
                        bluetoothRequested = true;

                        try { Thread.sleep(1500); } catch (InterruptedException e) { e.printStackTrace(); }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes the same checks as requestBluetoothEnable without prompting; it reports false when
     * BLE, the manager or the adapter is missing.
     */
    private boolean isBluetoothEnabled() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Bluetooth LE is not available
            return false;
        } else {
            // Android device is fully compatible with Android BLE implementation and hence initializing the Bluetooth manager
            BluetoothManager  bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // Check for Bluetooth adapter and validate it's state.
                if (bluetoothAdapter != null) {
                    return bluetoothAdapter.isEnabled();
                }
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The "dontAskForPermissions" key holds the Bluetooth-prompt flag, not a permissions
        // state.
        outState.putBoolean("dontAskForPermissions", bluetoothRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance){
        super.onRestoreInstanceState(savedInstance);
        // Defaults to false, so a bundle without the key allows the prompt again.
        bluetoothRequested = savedInstance.getBoolean("dontAskForPermissions", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Notifications from DailyStatistics are switched off while the launch screen runs.
        DailyStatistics.setNotificationsEnabled(false);
        initLanguage(getApplicationContext());

        setContentView(R.layout.activity_splash);

        TextView payoff = (TextView) findViewById(R.id.txtPayoff);
        if (payoff != null) {
            Resources appResources = getApplicationContext().getResources();

            Typeface regularFont = FontManager.getInstance().getRegularFont(getApplicationContext());
            payoff.setTypeface(regularFont);
            payoff.setText(appResources.getString(R.string.app_name_header));
        }

        // Later instances in the same process use mode 3, which opens MainActivity in its setup
        // phase.
        if (!firstStart) {
            startMode = 3;
        }
    }

    /**
     * Keeps the stored language unless it is null or empty or the boot count is still 0. In that
     * case it uses the OS language if supported, else "en"; for example, an unsupported OS
     * language on first boot gives "en". The result is always saved and applied.
     */
    protected void initLanguage(Context applicationContext) {
        if (applicationContext == null) { applicationContext = getApplicationContext(); }
        AppSettings appSettings = AppSettings.getInstance(applicationContext);

        String language = appSettings.getLanguage();
        String os_language = Locale.getDefault().getLanguage().toLowerCase();

        if (language == null || language.isEmpty() || appSettings.getBootCount() == 0) {
            language = appSettings.isSupportedLanguage(os_language) ?
                    os_language : "en";
        }
        appSettings.setLanguage(language);
        appSettings.save();
        appSettings.applyLocale();
    }

    /**
     * Runs the boot sequence only once per process and only while the app services have not
     * started; otherwise it moves on at once.
     */
    public void startApp() {

        // Runs only on the first call in the process and only while the services have not been
        // started elsewhere; otherwise navigation happens at once.
        if (firstStart && !BMAApplication.appServicesStarted) {
            Thread.currentThread().setName("UI Thread");
            final Context applicationContext = getApplicationContext();
            final AppSettings appSettings = AppSettings.getInstance(applicationContext);

            // Increment boot counter
            appSettings.setBootCount(appSettings.getBootCount() + 1);
            // The first-run day is recorded only once, while it is still 0.
            if (appSettings.getFirstRunDay() == 0) {
                appSettings.setFirstRunDay(DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START));
            }
            appSettings.save();

            // Launch
            if (!appSettings.isFeatureSeen()) {
                // Until the feature screens have been seen, the first-run screen takes priority
                // over any device state.
                startMode = 1;
            } else {
                DeviceManager deviceManager = DeviceManager.getInstance();
                if (deviceManager.hasSavedDevice(applicationContext)) {
                    startMode = 2;
                } else {
                    startMode = bluetoothRequested ? 5 : 4;
                }
            }

            // The tick interval is durationMs / 200 in integer division: 75 ms for 15000 and 2 ms
            // for 500. The bar's maximum equals the duration, so it fills in step with elapsed
            // time.
            final int durationMs = startMode == 2 ? 15000 : 500;
            progressBar = (ProgressBar) findViewById(R.id.pgSplashStart);
            progressBar.setMax(durationMs);
            progressBar.setProgress(0);

            countDownTimer = new CountDownTimer(durationMs, durationMs / 200) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Elapsed time; for example, 12000 ms remaining of 15000 gives 3000.
                    int progress = durationMs - (int)millisUntilFinished;

                    progressBar.setProgress((int) Math.ceil(progress));
                }

                @Override
                public void onFinish() {
                    // Runs only if onLoginDone has not cancelled the timer first.
                    navigateNext();
                }
            };
            countDownTimer.start();

            // Post steps to do on UI thread
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Starts services 500 ms after the countdown begins, with scanning
                        // allowed. Exceptions are only logged, so the countdown still navigates.
                        initAppServices(applicationContext, true);

                    } catch (Exception e) {
                        Log.e("BOOT", "Exception trown: ", e);
                    }
                }
            }, 500);

            // Cleared after the boot work is scheduled, so later instances skip it.
            firstStart = false;

        } else {
            navigateNext();
        }
    }

    /**
     * Returns false and does nothing once the app services have started. It sets that flag at the
     * end, so these services start once.
     */
    public boolean initAppServices(Context applicationContext, boolean startScan) {
        boolean res = true;

        if (BMAApplication.appServicesStarted) { return false; }

        AppSettings appSettings = AppSettings.getInstance(applicationContext);

        // Store app context
        AppGlobals.appContext = applicationContext;

        // Housekeeping runs before statistics are recomputed and before the level record is
        // applied.
        ChairLog.deleteOldLogs(applicationContext);

        AlarmScheduler.scheduleAll(applicationContext);

        // Re-enable the boot receiver when push notifications are enabled
        if (appSettings.isPushEnabled()) {
            BootReceiver.enableBootReceiver(applicationContext);
        }

        initLanguage(applicationContext);
        // Statistics for the previous day are finished before the current level record is applied
        // to the settings.
        recomputeLastDayStatistics(applicationContext, appSettings);

        LevelRecord currentRecord = LevelRecord.getCurrentLevel(applicationContext);
        currentRecord.applyToSettings(applicationContext);

        // Color the status bar (only when this splash is a started activity: MainActivity calls
        // this method on an instance that was never attached)
        if (Build.VERSION.SDK_INT >= 21 && getBaseContext() != null && getWindow() != null) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.BMAPriDark));
        }

        // Start bluetooth discovery of support devices
        if (startScan && startMode == 2) {
            // Scans only in mode 2. An instance that never ran startApp keeps the default of 2 and
            // therefore scans whenever startScan is true.
            DeviceManager.getInstance().startScan(applicationContext);
        }

        // Set last, so an exception thrown earlier leaves the flag false and a later call tries
        // again.
        BMAApplication.appServicesStarted = true;

        return res;
    }

    /**
     * The last compile day is stored in seconds. It runs only when that day is known (above 0) and
     * is not today. For example, a value for yesterday computes yesterday's statistics from its
     * sessions at the current level, and a non-zero streak change triggers the level-change check.
     */
    public void recomputeLastDayStatistics(Context applicationContext, AppSettings appSettings) {
        int today = DateUtils.dayBoundaryToday(DateUtils.BOUNDARY_START);

        if (appSettings.getLastCompileDay() > 0 && !DateUtils.isSameDay(today, appSettings.getLastCompileDay())) {

            Date startDate = new Date();
            // The L suffix keeps the multiplication in long arithmetic; seconds times 1000 would
            // overflow an int.
            startDate.setTime(appSettings.getLastCompileDay() * 1000L);

            DailyStatistics stats = new DailyStatistics();
            ChairSitSessions sessions = new ChairSitSessions();

            stats.computeStatistics(applicationContext, startDate,
                    sessions.getSessions(applicationContext, startDate), appSettings.getLevel()
            );
            if (stats.recalculateStreak(applicationContext) != 0) {
                LevelChangePrompt.checkLevelChange(applicationContext);
            }
        }
    }

    /**
     * Reached from the timer's end, 3 s after onLoginDone, or from onDisconnect.
     */
    protected void navigateNext() {

        if (progressBar != null && progressBar instanceof ProgressBar) {
            // Fills the bar to the same maximum that startApp set for this mode.
            progressBar.setProgress(startMode == 2 ? 15000 : 500);
        }

        switch (startMode) {
            case 1:
                openFirstRun();
                break;

            case 2:
                // With no active device, or one that is unavailable, MainActivity opens in its
                // setup phase.
                ChairController device = DeviceManager.getInstance().getActiveDevice();
                if (device == null || !device.isAvailable()) {
                    openMainActivity(true);
                } else {
                    openMainActivity(false);
                }
                break;

            case 3:
                openMainActivity(true);
                break;

            case 4:
                openMainActivity(true);
                break;

            case 5:
                // If Bluetooth is on after the prompt, the default user mode decides the setup
                // phase; otherwise MainActivity opens without it.
                if (bluetoothRequested && isBluetoothEnabled()) {
                    if (AppSettings.getInstance(getApplicationContext()).isDefaultUserMode()) {
                        openMainActivity(true);
                    } else {
                        openMainActivity(false);
                    }
                } else {
                    openMainActivity(false);
                }
                break;
        }
    }

    protected void openMainActivity(boolean setupPhase) {
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.putExtra("leveling", leveling);
        // 0 asks MainActivity to start at its setup fragment, and -1 asks for no particular
        // fragment.
        mainActivity.putExtra("INTENT_START_FRAGMENT", setupPhase ? 0 : -1);
        startActivity(mainActivity);
    }

    protected void openFirstRun() {
        Intent firstRunIntent = new Intent(this, FirstRunActivity.class);
        startActivity(firstRunIntent);
    }

    @Override
    public void onResume() {
        super.onResume();

        BMAApplication.isAppInForeground = true;
        // Registered on each resume and removed in onPause, so callbacks only arrive while the
        // screen is visible.
        DeviceManager.getInstance().addListener(this);

        // Ask to enable Bluetooth, otherwise start the app
        Handler handler = new Handler();
        // The 500 ms delay lets the resume finish before the prompt or the boot sequence starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!requestBluetoothEnable()) {
                    startApp();
                }
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        DeviceManager.getInstance().removeListener(this);
        if (device != null) {
            device.removeListener(this);
        }
    }

    @Override
    public void onConnected(boolean connected, ChairController device) {
        if (connected) {
            this.device = device;
            // Listening to the connected device is what delivers onLoginDone to this activity.
            device.addListener(this);
        }
    }

    @Override
    public void onLoginDone() {
        if (countDownTimer != null) {
            // Cancelling the timer stops onFinish from navigating as well.
            countDownTimer.cancel();
        }

        // Posted on connectingHandler so that onDisconnect can remove it before it runs.
        connectingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateNext();
            }
        }, 3000);
    }

    @Override
    public void onDisconnect() {
        // Navigates at once, in place of the navigation that onLoginDone scheduled.
        connectingHandler.removeCallbacksAndMessages(null);
        navigateNext();
    }

    /**
     * The remaining callbacks are not needed on this screen and do nothing.
     */
    @Override public void onBatterySupported(boolean supported) { }
    @Override public void onDeviceChanged(ChairController activeDevice) { }
    @Override public void onDownloadSkipped() { }
    @Override public void onDownloadStarted() { }
    @Override public void onLoginFailed() { }
    @Override public void onDisconnected() { }
    @Override public void onStatistics(DailyStatistics statistics) { }
    @Override public void onLevelChange(int change, int level) { }
    @Override public void onLongSeatTimeout(int longSeatTimeout) { }
    @Override public void onLongSeatTime(int longSeatTime) { }
    @Override public void onVibrateIntensity(int intensity) { }
    @Override public void onConnectionChanged(boolean connected) { }
    @Override public void onRssi(int rssi, int status) { }
    @Override public void onValueChanged(UUID CHARACTERISTIC_UUID, byte[] value) { }
    @Override public void onValueRead(UUID CHARACTERISTIC_UUID, byte[] value) { }
    @Override public void onHistory(LogPacket logPacket) { }
}
