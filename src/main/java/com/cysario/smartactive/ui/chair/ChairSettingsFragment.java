/*
 * Builds the chair settings screen and keeps it in step with both the local settings and the
 * active chair. Each control writes its new value into the shared AppSettings instance and saves
 * it. Where the chair needs the value, the control asks a ChairController to connect and writes
 * the value inside that connect callback. Between onResume and onPause the fragment listens to
 * DeviceManager and the active chair, and those callbacks mostly show or hide the progress
 * spinner, which an 18-second timer also hides. A PIN-guarded admin panel adds a user-mode switch,
 * a star level picker and a push-all button, and its visibility rules also decide which regular
 * controls are enabled.
 */
package com.cysario.smartactive.ui.chair;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cysario.smartactive.MainActivity;
import com.cysario.smartactive.R;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceCallback;
import com.cysario.smartactive.settings.DeviceInfo;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.settings.DeviceManagerListener;
import com.cysario.smartactive.settings.LogPacket;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.chairdata.ChairSitSessions;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.helpers.StringUtils;
import com.cysario.smartactive.ui.controls.custom3dparty.SelectSpinner;
import com.cysario.smartactive.ui.push.AlarmScheduler;
import com.cysario.smartactive.ui.push.BootReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Added as a listener to DeviceManager and to the active chair in onResume and removed in onPause.
 * onConnectionChanged, onDeviceChanged and onDisconnect add it again to whichever chair is active
 * at that moment.
 */
public class ChairSettingsFragment extends Fragment implements DeviceCallback, DeviceManagerListener {
    protected Switch flexSwitch;
    protected Switch pushSwitch;
    protected SeekBar intensitySeekBar;

    protected ProgressBar settingsProgress;

    /**
     * Indexed by button: button i stands for intensity VIBRATION_LEVELS[i], and entry 0 means
     * vibration off. Entries 1 and 2 share 750, so an intensity cannot be mapped back to a single
     * button.
     */
    public static final int[] VIBRATION_LEVELS = {0, 750, 750, 1000};

    /**
     * Must have the same length as VIBRATION_LEVELS, because the click handler and
     * setVibrationLevel use the same index i for both arrays.
     */
    protected ToggleButton vibrationButtons[] = new ToggleButton[4];

    protected Button adminPushAllButton, adminModeButton;
    protected RelativeLayout adminLevelLayout, adminModeLayout;
    protected RelativeLayout adminToggleLayout, adminPushAllLayout;

    protected ImageView adminToggleImage;

    protected Spinner starsSpinner;

    protected Switch longSeatTimeSwitch, vibrateSwitch, adminSwitch;
    protected SeekBar longSeatTimeSeekBar,seatTimeoutSeekBar;
    protected ScrollView settingsScroll;
    protected TextView longSeatTimeLabel, needsConnectionText,seatTimeoutLabel;

    /**
     * adminActive tracks whether the admin panel is open. adminUnlocked is set by
     * setAdminMode(true) and then lets later opens skip the PIN dialog for the life of this
     * fragment. adminSwitchOn only seeds the admin switch in onCreateView.
     */
    protected boolean adminActive = false,adminSwitchOn=false,adminUnlocked=false;
    /**
     * setLanguage ignores every call while this is true, so the language spinner's initial
     * selection cannot restart the activity.
     */
    protected boolean initializing=true;

    /**
     * A single 18-second interval whose only tick is the finish. onFinish hides the spinner, so a
     * chair that never answers does not leave it showing.
     */
    protected CountDownTimer timeoutTimer =new CountDownTimer(18000,18000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            showProgress(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume, but the chair listener is removed only from
        // the device that is active now.
        DeviceManager.getInstance().removeListener(this);
        ChairController chairService = DeviceManager.getInstance().getActiveDevice();
        if (chairService == null) {
            return;
        }
        chairService.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceManager.getInstance().addListener(this);
        registerChairListener();
        // Posted rather than called directly, so the connect attempt runs on a later pass of the
        // main thread, after onResume has returned.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ensureConnected();
            }
        });
    }

    /**
     * Returns at once when there is no active chair or it is already connected. Otherwise it shows
     * the spinner, makes sure this fragment receives the callbacks of the reconnect, marks a push
     * as pending and asks the chair to reconnect.
     */
    public void ensureConnected() {
        ChairController chairService = DeviceManager.getInstance().getActiveDevice();
        if (chairService == null) return;
        if (!chairService.isConnected()) {
            showProgress(true);
            registerChairListener();
            if (!chairService.isConnected()) {
                chairService.setPushPending(true);
            }
            chairService.reconnect();
        }
    }

    /**
     * Finds every view, applies fonts and saved values, attaches the listeners, and clears
     * initializing at the end. In most controls the saved state is set before the listener is
     * attached, so restoring a value neither saves nor uploads it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        final ChairController chairController = DeviceManager.getInstance().getActiveDevice();
        // Being available, not merely connected, is what enables the chair-bound controls, both
        // here and in updateAdminVisibility.
        final boolean isConnected = chairController != null && chairController.isAvailable();

        flexSwitch = (Switch) rootView.findViewById(R.id.swFlex);
        pushSwitch = (Switch) rootView.findViewById(R.id.swPush);
        adminSwitch = (Switch) rootView.findViewById(R.id.swAdmin);

        starsSpinner = (Spinner) rootView.findViewById(R.id.spStars);

        vibrateSwitch = (Switch) rootView.findViewById(R.id.swViberate);
        intensitySeekBar = (SeekBar) rootView.findViewById(R.id.sbIntensity);
        settingsScroll = (ScrollView) rootView.findViewById(R.id.svSettings);
        settingsProgress = (ProgressBar) rootView.findViewById(R.id.pgSettings);

        adminModeButton = (Button) rootView.findViewById(R.id.txtAdminMode);
        longSeatTimeSeekBar = (SeekBar) rootView.findViewById(R.id.sbLongSeatTime);
        adminModeLayout=(RelativeLayout) rootView.findViewById(R.id.rlAdminMode);
        adminPushAllButton = (Button) rootView.findViewById(R.id.btnAdminPushAll);

        adminToggleImage = (ImageView) rootView.findViewById(R.id.imgAdminToggle);

        seatTimeoutSeekBar=(SeekBar) rootView.findViewById(R.id.sbSeattimeout);
        longSeatTimeLabel = (TextView) rootView.findViewById(R.id.txtSeatTimerinfo);
        needsConnectionText = (TextView) rootView.findViewById(R.id.txtNeedsConnection);
        seatTimeoutLabel = (TextView) rootView.findViewById(R.id.txtSeatTimeoutInfo);

        adminLevelLayout=(RelativeLayout) rootView.findViewById(R.id.rlAdminModeLevel);

        final SelectSpinner languageSpinner = (SelectSpinner) rootView.findViewById(R.id.spLanguage);

        adminToggleLayout = (RelativeLayout) rootView.findViewById(R.id.rlAdminModeToggler);
        adminPushAllLayout = (RelativeLayout) rootView.findViewById(R.id.rlAdminModePushAll);

        vibrationButtons[0] = (ToggleButton) rootView.findViewById(R.id.btnVib0);
        vibrationButtons[1] = (ToggleButton) rootView.findViewById(R.id.btnVib1);
        vibrationButtons[2] = (ToggleButton) rootView.findViewById(R.id.btnVib2);
        vibrationButtons[3] = (ToggleButton) rootView.findViewById(R.id.btnVib3);

        settingsProgress.setIndeterminate(true);

        showProgress(false);

        final AppSettings settings = AppSettings.getInstance(this.getActivity().getApplicationContext());

        final FontManager fm = FontManager.getInstance();

        final Context context = rootView.getContext();

        // Without an available chair, the flex, vibrate and intensity controls start disabled.
        // setViewEnabled also dims them to 40% opacity.
        if (!isConnected) {
            setViewEnabled(flexSwitch, false);
            setViewEnabled(vibrateSwitch, false);
            setViewEnabled(intensitySeekBar, false);

            this.needsConnectionText.setVisibility(View.VISIBLE);
            this.needsConnectionText.setTypeface(fm.getSemiboldFont(context));
        } else {
            this.needsConnectionText.setVisibility(View.GONE);
        }

        Typeface tf = fm.getLightFont(context);

        this.flexSwitch.setSwitchTypeface(tf);
        this.vibrateSwitch.setSwitchTypeface(tf);
        this.pushSwitch.setSwitchTypeface(tf);
        this.adminSwitch.setSwitchTypeface(tf);

        this.adminModeButton.setTypeface(tf);
        this.adminPushAllButton.setTypeface(tf);

        ((TextView) rootView.findViewById(R.id.txtAdminModeLevel)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.txtSettingsHeader)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.txtSettingsLabelFlex)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.txtSettingsLabelIntent)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.txtSettingsLabelLang)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.txtSettingsLabelViberate)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.txtAdminModeToggle)).setTypeface(tf);
        ((TextView) rootView.findViewById(R.id.txtSettingsPushMessages)).setTypeface(tf);

        this.flexSwitch.setTextOff(StringUtils.capitalize(getResources().getString(R.string.no)));
        this.flexSwitch.setTextOn(StringUtils.capitalize(getResources().getString(R.string.yes)));

        // The state is set before the listener is attached, so restoring the saved mode does not
        // upload it. Checked means the flex user mode, unchecked the regular one.
        flexSwitch.setChecked(settings.isDefaultUserMode());

        this.flexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // setUserMode must come first, because uploadSettings reads the mode back from
                // AppSettings inside its connect callback.
                settings.setUserMode((b ? DeviceInfo.ROLE_FLEX : DeviceInfo.ROLE_REGULAR));
                uploadSettings();
                settings.save();
            }
        });

        this.pushSwitch.setChecked(settings.isPushEnabled());

        this.pushSwitch.setTextOff(StringUtils.capitalize(getResources().getString(R.string.no)));
        this.pushSwitch.setTextOn(StringUtils.capitalize(getResources().getString(R.string.yes)));

        this.pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The boot receiver and the alarm rescheduling run for both switch states, after
                // the new flag has been saved.
                settings.setPushEnabled(b);
                settings.save();
                BootReceiver.enableBootReceiver(context);
                AlarmScheduler.scheduleAll(context);
            }
        });

        // Set initial vibration status
        setVibrationLevel(settings.getVibrateIntensity(), settings.isVibrateEnabled());

        // On level 5 the buzzers are only allowed when the settings permit it
        final boolean buzzersAllowed = chairController != null && settings.getLevel() == 5 ? settings.isL5Vibrate() : true;
        // By operator precedence the condition above reads as (chair present and level 5) ?
        // isL5Vibrate() : true. So without a chair, or below level 5, the buzzers stay allowed.
        // When they are not allowed, every button is disabled, and so unchecked, in this loop.
        for (ToggleButton btn : this.vibrationButtons) {
            btn.setTypeface(tf);

            if (!buzzersAllowed) {
                setViewEnabled(btn, false);
            }
        }

        // Click handling for the buzzer buttons
        for (ToggleButton btn : this.vibrationButtons) {
            // Each handler walks all four buttons. The clicked one is forced checked, so a second
            // click cannot clear it, and the rest are unchecked, so the row acts like radio
            // buttons. Example: clicking the last button stores intensity 1000 with vibration
            // enabled and sends 1000. Clicking the first button only disables vibration, keeps the
            // old intensity, and still sends 0.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < vibrationButtons.length; i++) {
                        ToggleButton btn = vibrationButtons[i];

                        if (btn.equals(view)) {
                            // buzzersAllowed was fixed when the view was created. If it is false,
                            // the clicked button is unchecked and nothing is saved or sent, while
                            // the other buttons are still unchecked by the else branch.
                            if (!buzzersAllowed) {
                                btn.setChecked(false);
                            } else {
                                if (!btn.isChecked()) {
                                    btn.setChecked(true);
                                }

                                int vibrationLevel = VIBRATION_LEVELS[i];

                                if (vibrationLevel == 0) {
                                    settings.setVibrateEnabled(false);
                                } else {
                                    settings.setVibrateEnabled(true);
                                    settings.setVibrateIntensity(vibrationLevel);
                                }
                                sendVibrationLevel(vibrationLevel);

                                settings.save();
                            }
                        } else {
                            btn.setChecked(false);
                        }
                    }
                }
            });
        }

        // Range 0..200. AppSettings keeps the same number that saveLongSeatTime sends to the
        // chair.
        longSeatTimeSeekBar.setMax(200);
        longSeatTimeSeekBar.setProgress(settings.getLongSeatTime());
        longSeatTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Dragging only refreshes the label. Saving and sending happen once, when the
                // finger lifts, in onStopTrackingTouch.
                updateLongSeatLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stores the value in AppSettings, then sends it to the chair and records it as
                // the sit-session tolerance, then saves the settings. Each step uses the same
                // final progress value.
                settings.setLongSeatTime(seekBar.getProgress());
                saveLongSeatTime();
                updateLongSeatLabel();
                settings.save();
            }
        });

        // Range 0..15. Same drag-then-release pattern as the long-seat bar, ending in
        // saveSeatTimeout.
        seatTimeoutSeekBar.setMax(15);
        seatTimeoutSeekBar.setProgress(settings.getLongSeatTimeout());
        seatTimeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateSeatTimeoutLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                settings.setLongSeatTimeout(seekBar.getProgress());
                saveSeatTimeout();
                updateSeatTimeoutLabel();
                settings.save();
            }
        });

        final LanguageAdapter languageAdapter = new LanguageAdapter();
        languageSpinner.setAdapter(languageAdapter);
        // A saved code that matches no entry falls back to position 0, English, through
        // indexOfLanguage.
        languageSpinner.setSelection(languageAdapter.indexOfLanguage(settings.getLanguage()));

        languageSpinner.addSelectionListener(new SelectSpinner.SelectionListener() {
            @Override
            public void onItemSelectedByClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Looks up the code at the clicked position and passes it to setLanguage.
                // setLanguage ignores it during initialization or when it equals the language in
                // effect.
                String language = ((LanguageAdapter.Language) languageAdapter.getItem(pos)).code;
                setLanguage(language);
            }

            @Override
            public void onBeforeClick() {

            }

        });

        updateLongSeatLabel();

        updateSeatTimeoutLabel();

        // Runs after the buzzer loop above, so it can re-enable buzzer buttons that the loop
        // disabled. The click handler's own buzzersAllowed check still keeps such buttons from
        // saving or sending.
        this.updateAdminVisibility();

        needsConnectionText.setTypeface(fm.getSemiboldFont(context));

        adminToggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The arrow toggles the panel. Closing needs no PIN, and opening goes through
                // showAdminPinDialog, which skips the dialog once unlocked.
                if (adminActive) {
                    setAdminMode(false);
                } else {
                    showAdminPinDialog();
                }
            }
        });

        adminModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the arrow, this button refuses to open or close the panel without an
                // available chair and shows the connect-first toast instead.
                ChairController device = DeviceManager.getInstance().getActiveDevice();

                if (device == null||!device.isAvailable()) {
                    showNotConnectedToast();
                } else {

                    if (adminActive) {
                        setAdminMode(false);
                    } else {
                        showAdminPinDialog();
                    }

                }
            }
        });

        // Set before the listener is attached, so the initial state is not uploaded. Later
        // setChecked calls from syncAdminSwitch do fire the listener whenever they change the
        // state.
        adminSwitch.setChecked(adminSwitchOn);
        adminSwitch.setTextOff(StringUtils.capitalize(getResources().getString(R.string.no)));
        adminSwitch.setTextOn(StringUtils.capitalize(getResources().getString(R.string.yes)));
        adminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Runs first and reads the switch's new state. As a result, with the panel open,
                // flex is enabled only when the chair is available and admin mode is off.
                updateAdminVisibility();

                // 2 = admin user mode
                int mode = DeviceInfo.ROLE_ADMIN;

                // Turning admin mode off restores the role chosen by the flex switch; for example,
                // a checked flex switch gives ROLE_FLEX. Turning it on stores ROLE_ADMIN. In both
                // cases the mode is stored, uploaded and saved.
                if (!b) {
                    mode = flexSwitch.isChecked() ? DeviceInfo.ROLE_FLEX : DeviceInfo.ROLE_REGULAR;
                    settings.setUserMode(mode);
                    settings.save();
                }

                settings.setUserMode(mode);

                uploadSettings();

                settings.save();
            }
        });


        StarsAdapter starsAdapter = new StarsAdapter();

        this.starsSpinner.setAdapter(starsAdapter);
        // positionToLevel returns its argument, so the saved admin level is used directly as the
        // list position.
        this.starsSpinner.setSelection(starsAdapter.positionToLevel(settings.getAdminLevel()));

        // Spinner also reports its initial selection once laid out; that report is the saved
        // level, which is neither saved nor uploaded again.
        this.starsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == settings.getAdminLevel()) return;
                settings.setAdminLevel(position);
                settings.save();

                // Level 0 clears the break settings by uploading 0 and 0. Levels 1..5 upload the
                // seat time and break minutes of their LevelRecord, and nothing is sent when no
                // record exists for the level.
                if (position == 0) {
                    uploadBreakSettings(0, 0);
                } else {
                    LevelRecord level = LevelRecord.findByLevel(getActivity().getApplicationContext(), position);

                    if (level != null) {
                        uploadBreakSettings(level.getSeatTime(), level.getBreakMin());
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        this.adminPushAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the selected position as the level and uploads that record's seat time and
                // break minutes together with the intensity bar's current progress. If there is no
                // record, nothing is sent and no toast appears.
                int level = starsSpinner.getSelectedItemPosition();

                LevelRecord record = LevelRecord.findByLevel(getActivity().getApplicationContext(), level);

                if (record != null) {
                    uploadLevelSettings(record.getSeatTime(), record.getBreakMin(), intensitySeekBar.getProgress());
                }
            }
        });

        // Init is done
        initializing = false;

        return rootView;
    }

    /**
     * The bar's enabled flag doubles as its shown flag. Any change of that state restarts the
     * timeout timer, whose finish calls showProgress(false). Does nothing before onCreateView has
     * found the bar.
     */
    protected void showProgress(boolean enabled) {
        if (settingsProgress!=null) {
            if(settingsProgress.isEnabled()!=enabled)  {
                timeoutTimer.start();
            }
            settingsProgress.setVisibility(enabled?View.VISIBLE:View.INVISIBLE);
            settingsProgress.setEnabled(enabled);
            settingsProgress.setIndeterminate(enabled);
        }
    }

    /**
     * A button is checked only when its VIBRATION_LEVELS entry equals level exactly. Buttons 1 and 2
     * both hold 750, so level 750 checks both, and a stored intensity outside the table checks
     * none.
     */
    protected void setVibrationLevel(int level, boolean vibrationEnabled) {
        // Disabled vibration is shown as level 0, which checks only the first button.
        if (!vibrationEnabled) {
            level = 0;
        }

        for (int i = 0; i < vibrationButtons.length; i++) {
            vibrationButtons[i].setChecked(level == VIBRATION_LEVELS[i]);
        }
    }


    /**
     * Compares with getValidLanguage rather than the raw saved code, so choosing the language
     * already in effect does nothing. A change applies the locale, saves, and passes 7 to
     * MainActivity.restartWithFragment. The cast requires the host activity to be a MainActivity.
     */
    protected void setLanguage(String language) {
        if (initializing) return;

        AppSettings settings = AppSettings.getInstance(getActivity().getApplicationContext());

        if (!language.equals(settings.getValidLanguage())) {
            settings.setLanguage(language);
            settings.applyLocale();
            settings.save();

            MainActivity activity = (MainActivity) getActivity();
            activity.restartWithFragment(7);
        }
    }

    /**
     * Disabled views are dimmed to 40% opacity. Disabling a ToggleButton also unchecks it, and
     * enabling never rechecks it, so after a disable the buzzer row shows no level until
     * setVibrationLevel or a click sets one.
     */
    protected void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.4f);

        if (!enabled && view instanceof ToggleButton) {
            ((ToggleButton) view).setChecked(false);
        }
    }

    /**
     * Goes through DeviceManager.findDevice with the application context, while the listener code
     * uses getActiveDevice. Returns null when no chair is found.
     */
    protected ChairController getChairService() {

        ChairController chairService = DeviceManager.getInstance().findDevice(getActivity().getApplicationContext());

        if (chairService == null) return null;

        return chairService;
    }

    private void updateLongSeatLabel() {
        // Shows the bar's progress followed by a fixed unit word; for example, 45 becomes "45
        // minuten".
        longSeatTimeLabel.setText(longSeatTimeSeekBar.getProgress() + " minuten");
    }

    private void updateSeatTimeoutLabel() {
        seatTimeoutLabel.setText(seatTimeoutSeekBar.getProgress() + " minuten");
    }


    /**
     * Stores nothing itself. It connects and, in the callback, writes the user mode that
     * AppSettings holds at that moment. The spinner shown here is hidden by onValueRead for the
     * user-mode characteristic, or by the timeout.
     */
    private void uploadSettings() {

        final ChairController chairService = getChairService();
        // Taken now: the callback may run after this screen has been left.
        final Context context = getActivity().getApplicationContext();

        if (chairService != null) {

            showProgress(true);

            if (!chairService.isConnected()) {
                // Marks a push as pending before connecting when the link is down. The other
                // upload methods follow the same pattern.
                chairService.setPushPending(true);
            }

            chairService.connect(new Runnable() {
                @Override
                public void run() {

                    // Writes to whatever device is active when the callback runs, which need not
                    // be chairService.
                    ChairController chairController = DeviceManager.getInstance().getActiveDevice();

                    if (chairController != null) {
                        // The GATT queue is held during the write and released in finally, so an
                        // exception from setUserMode cannot leave it locked.
                        chairController.getGattQueue().lock();
                        try {
                            AppSettings settings = AppSettings.getInstance(context);
                            chairController.setUserMode(settings.getUserMode());
                        } finally {
                            chairController.getGattQueue().unlock();
                        }
                    }
                }
            });

        }

    }

    private void saveLongSeatTime() {

        final Context context = getActivity().getApplicationContext();
        ChairSitSessions sitSessions = new ChairSitSessions();
        // The tolerance is updated even when no chair is found below.
        sitSessions.updateTolerance(context,longSeatTimeSeekBar.getProgress(),new Date());

        ChairController chairService = getChairService();

        if (chairService != null) {
            // The long-seat value, 0..200, goes to the chair through setLongSeatTime. The
            // tolerance is first recorded locally with the current time.
            chairService.setLongSeatTime(longSeatTimeSeekBar.getProgress());
        }
    }

    private void saveSeatTimeout() {
        ChairController chairService = getChairService();

        if (chairService != null) {
            // The timeout value, 0..15, goes to the chair through setLongSeatTimeout.
            chairService.setLongSeatTimeout(seatTimeoutSeekBar.getProgress());
        }
    }

    /**
     * The flag passed to setVibrateIntensity depends on the current level. If its LevelRecord
     * enables the buzzer, the level is written once with false. Otherwise it is written with true
     * and, for a level above 0, written again with false one second later. Any level above 0 is
     * followed by sendReset, and level 0 never is.
     */
    private void sendVibrationLevel(final int level) {

        final ChairController chairController = getChairService();
        // Taken now: the callback may run after this screen has been left.
        final Context context = getActivity().getApplicationContext();

        if (chairController != null) {

            showProgress(true);

            if (!chairController.isConnected()) {
                chairController.setPushPending(true);
            }

            chairController.connect(new Runnable() {
                @Override
                public void run() {

                    ChairController chairController = DeviceManager.getInstance().getActiveDevice();

                    if (chairController != null) {

                        chairController.getGattQueue().lock();

                        try {

                            // Read when the callback runs, so the branch follows the level that is
                            // current when the chair is reached.
                            LevelRecord currentLevel = LevelRecord.getCurrentLevel(context);
                            if (currentLevel.isBuzzerEnabled()) {
                                chairController.setVibrateIntensity(level, false);

                                if (level > 0) {
                                    chairController.sendReset();
                                }

                            } else {
                                chairController.setVibrateIntensity(level, true);

                                if (level > 0) {
                                    chairController.sendReset();

                                    // Write the level again without the flag after one second
                                    Handler resetVibrationHandler = new Handler();
                                    // Runs after the finally block has unlocked the GATT queue, so
                                    // the second write is made without holding the lock.
                                    resetVibrationHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            chairController.setVibrateIntensity(level, false);
                                        }
                                    }, 1000);

                                }

                            }
                        } finally {
                            chairController.getGattQueue().unlock();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // A new connection shows the spinner and a lost one hides it. Either way the fragment then
        // registers with whichever chair is active now.
        showProgress(connected);
        registerChairListener();
    }

    protected void registerChairListener(){
        ChairController chairService = DeviceManager.getInstance().getActiveDevice();

        if (chairService != null) {
            chairService.addListener(this);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onValueChanged(UUID uuid, byte[] bytes) {
    }

    @Override
    public void onValueRead(UUID uuid, byte[] bytes) {
        // Only reads of the user-mode and reset characteristics hide the spinner; other reads
        // leave it as it is.
        if (ChairController.userModeCharacteristicUuid.equals(uuid)
                || ChairController.resetCharacteristicUuid.equals(uuid)) {
            showProgress(false);
        }
    }

    @Override
    public void onRssi(int rssi, int status) {
    }

    @Override
    public void onVibrateIntensity(int intensity) {
    }

    @Override
    public void onLongSeatTime(int longSeatTime) {
    }

    @Override
    public void onLongSeatTimeout(int longSeatTimeout) {
    }

    @Override
    public void onLoginDone() {
        // A successful login keeps the spinner up; the history, statistics and download events
        // below hide it.
        showProgress(true);
    }

    @Override
    public void onLoginFailed() {
        showProgress(false);
    }

    @Override
    public void onDisconnected() {
        showProgress(false);
    }

    @Override
    public void onHistory(LogPacket log) {
        showProgress(false);
    }

    @Override
    public void onStatistics(DailyStatistics statistics) {
        showProgress(false);
    }

    @Override
    public void onLevelChange(int change, int level) {
    }

    @Override
    public void onDownloadStarted() {
        showProgress(false);
    }

    @Override
    public void onDownloadSkipped() {
        showProgress(false);
    }

    @Override
    public void onConnected(boolean connected, final ChairController device) {
        showProgress(connected);
    }

    @Override
    public void onDeviceChanged(ChairController device) {
        // Registers on the new active device. The listener on the previous device is not removed
        // here.
        registerChairListener();
    }

    @Override
    public void onDisconnect() {
        // Registers again on the active device, then hides the spinner.
        registerChairListener();
        showProgress(false);
    }

    @Override
    public void onBatterySupported(boolean supported){

    }

    protected void syncAdminSwitch() {
        ChairController chairService = DeviceManager.getInstance().getActiveDevice();

        // Checked only when the active chair's stored mode is ROLE_ADMIN. A change of state fires
        // the switch's listener, which stores, uploads and saves the matching mode.
        this.adminSwitch.setChecked(chairService != null && chairService.getChairStore().getMode() == DeviceInfo.ROLE_ADMIN);
    }

    /**
     * With the panel open, the three admin rows show, flex follows availability and the admin
     * switch, the buzzers follow availability alone, and the admin controls follow the switch.
     * With the panel closed, the rows hide; a chair stored in ROLE_ADMIN, for example, keeps flex
     * and the buzzers disabled even when available.
     */
    protected void updateAdminVisibility() {
        ChairController chairController = DeviceManager.getInstance().getActiveDevice();

        boolean isConnected = chairController != null && chairController.isAvailable();

        ChairRecord chairStore = chairController != null ? chairController.getChairStore() : null;

        // Mode 2 is the admin user mode
        boolean chairInAdminMode = !(chairController == null || chairStore == null || chairStore.getMode() != DeviceInfo.ROLE_ADMIN);

        if(adminActive) {
            this.adminToggleLayout.setVisibility(View.VISIBLE);
            this.adminPushAllLayout.setVisibility(View.VISIBLE);
            this.adminLevelLayout.setVisibility(View.VISIBLE);

            setViewEnabled(flexSwitch, isConnected && !adminSwitch.isChecked());
            setVibrationButtonsEnabled(isConnected);
            updateAdminControls();
        } else {
            this.adminToggleLayout.setVisibility(View.GONE);
            this.adminPushAllLayout.setVisibility(View.GONE);
            this.adminLevelLayout.setVisibility(View.GONE);

            setViewEnabled(flexSwitch, !chairInAdminMode && isConnected);
            setVibrationButtonsEnabled(!chairInAdminMode && isConnected);
        }
        this.needsConnectionText.setVisibility(!isConnected ? View.VISIBLE : View.GONE);

    }

    /**
     * Push-all and the star picker are usable only while the admin switch is on.
     */
    protected void updateAdminControls() {
        boolean adminSwitchChecked = adminSwitch.isChecked();
        setViewEnabled(adminPushAllButton, adminSwitchChecked);
        setViewEnabled(starsSpinner, adminSwitchChecked);
    }

    /**
     * Both directions set the button text and arrow, then sync the admin switch from the chair
     * before recomputing visibility, so the visibility uses the synced switch.
     */
    protected void setAdminMode(boolean active) {
        Resources resources = getActivity().getResources();
        adminActive = active;
        if (active) {
            //As soon as the admin mode is actived, we don't have to show the pin dialog again
            adminUnlocked=true;
            this.adminModeButton.setText(resources.getString(R.string.settings_administrator_toggle_off));
            this.adminToggleImage.setImageDrawable(resources.getDrawable(R.drawable.arrow_up_gray));
        } else {
            this.adminModeButton.setText(resources.getString(R.string.settings_administrator_toggle_on));
            this.adminToggleImage.setImageDrawable(resources.getDrawable(R.drawable.arrow_down_gray));
        }
        syncAdminSwitch();
        updateAdminVisibility();
    }

    protected void setVibrationButtonsEnabled(boolean enabled) {
        for (ToggleButton btn : vibrationButtons) {
            setViewEnabled(btn, enabled);
        }
    }

    protected void showAdminPinDialog() {
        if(adminUnlocked){
            setAdminMode(true);
            settingsScroll.fullScroll(View.FOCUS_DOWN);
        } else {
            final FontManager fm = FontManager.getInstance();

            final Context context = getActivity().getApplicationContext();

            // The dialog takes the activity as its context, while its content is inflated from the
            // application context.
            final Dialog dialog = new Dialog(getActivity(), R.style.Theme_LevelDialog);
            final View dialogView = View.inflate(context, R.layout.popup_adminmode, null);

            final Button btnActivate = (Button) dialogView.findViewById(R.id.btnActivateAdminMode);
            final Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancelAdminMode);
            final EditText txtInput = (EditText) dialogView.findViewById(R.id.txtAdminInput);

            final TextView txtPinLabel = (TextView) dialogView.findViewById(R.id.txtAdminToggleTxt);

            txtPinLabel.setTypeface(fm.getRegularFont(context));
            btnActivate.setTypeface(fm.getRegularFont(context));
            btnCancel.setTypeface(fm.getRegularFont(context));
            txtInput.setTypeface(fm.getRegularFont(context));


            btnActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is lower-cased and compared as text with a fixed numeric code. On
                    // a match the dialog closes, the panel opens and the scroll view jumps to the
                    // bottom.
                    String code = Integer.toString(4891);

                    if (txtInput.getText().toString().toLowerCase().equals(code)) {
                        dialog.dismiss();

                        setAdminMode(true);
                        settingsScroll.fullScroll(View.FOCUS_DOWN);
                        Toast.makeText(context, getActivity().getResources().getString(R.string.settings_administrator_validcode), Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the IME composing text is cleared, so the typed characters stay in
                        // the field after a wrong code.
                        txtInput.clearComposingText();
                        Toast.makeText(context, getActivity().getResources().getString(R.string.settings_administrator_invalidcode), Toast.LENGTH_SHORT).show();
                    }
                }
            });



            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(dialogView);

            // Enter on key-down acts like the activate button; key-up events and other keys pass
            // through.
            txtInput.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        btnActivate.callOnClick();
                        return true;
                    }

                    return false;
                }
            });

            // The numeric input type and the forced keyboard are set only if the field took focus.
            if(txtInput.requestFocus()){
                txtInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            dialog.show();
        }
    }

    /**
     * Needs a chair from getChairService; otherwise only a toast is shown. vibrateEnabled is read
     * from the vibrate switch at call time, while the other values come from the caller. All four
     * are written in one writeSettings call once connected, and then the uploaded toast is shown.
     */
    public void uploadLevelSettings(final int seatTime, final int breakMin, final int intensity) {
        final ChairController chairService = getChairService();

        if (chairService == null) {
            showNotConnectedToast();
            return;
        }

        final boolean vibrateEnabled = vibrateSwitch.isChecked();

        this.showProgress(true);

        if (!chairService.isConnected()) {
            chairService.setPushPending(true);
        }

        chairService.connect(new Runnable() {
            @Override
            public void run() {
                if (chairService != null) {
                    chairService.writeSettings(seatTime, breakMin, intensity, vibrateEnabled);
                    showUploadedToast();
                }
            }
        });
    }

    /**
     * Same flow as uploadLevelSettings but with seat time and break minutes only. The stars
     * spinner passes 0 and 0 here for level 0.
     */
    public void uploadBreakSettings(final int seatTime, final int breakMin) {
        final ChairController chairService = getChairService();

        if (chairService == null) {
            showNotConnectedToast();
            return;
        }

        this.showProgress(true);

        if (!chairService.isConnected()) {
            chairService.setPushPending(true);
        }

        chairService.connect(new Runnable() {
            @Override
            public void run() {
                if (chairService != null) {
                    chairService.writeBreakSettings(seatTime,breakMin);
                    showUploadedToast();
                }
            }
        });
    }

    protected void showNotConnectedToast() {
        Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.connect_before_use), Toast.LENGTH_LONG).show();
    }

    protected void showUploadedToast() {
        // The upload callback may run after this screen has been left.
        if (getActivity() == null) return;
        Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.settings_administrator_uploaded), Toast.LENGTH_LONG).show();
    }

    /**
     * A fixed list of four languages. Observers are not kept, and isEmpty always returns false.
     */
    protected class LanguageAdapter extends BaseAdapter implements SpinnerAdapter {

        protected class Language {
            public String code, displayName;
        }

        protected ArrayList<Language> languages = new ArrayList<>();

        public LanguageAdapter() {
            populateLanguages();
        }

        /**
         * Linear search by code that returns 0, the first entry, when nothing matches, including
         * for a null code.
         */
        public int indexOfLanguage(String code) {
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).code.equals(code)) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * The order fixes the spinner positions: en 0, de 1, fr 2, nl 3.
         */
        public void populateLanguages() {
            Language l = new Language();
            l.code = "en";
            l.displayName = "English";
            languages.add(l);
            l = new Language();
            l.code = "de";
            l.displayName = "Deutsch";
            languages.add(l);
            l = new Language();
            l.code = "fr";
            l.displayName = "Français";
            languages.add(l);
            l = new Language();
            l.code = "nl";
            l.displayName = "Nederlands";
            languages.add(l);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int i) {
            return languages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * The closed spinner and the drop-down rows share the same view.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return getDropDownView(i, view, viewGroup);
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public View getDropDownView(int pos, View view, ViewGroup viewGroup) {
            // The font is applied only when a row is first inflated. A reused row keeps its font
            // and only gets new text.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_language, null);
                ((TextView) view).setTypeface(FontManager.getInstance().getLightFont(ChairSettingsFragment.this.getActivity().getApplicationContext()));
            }
            ((TextView) view).setText(languages.get(pos).displayName);
            return view;
        }

    }

    /**
     * Six entries whose list position equals their level, 0..5. The closed spinner and the
     * drop-down build different rows for them.
     */
    protected class StarsAdapter extends BaseAdapter implements SpinnerAdapter {

        protected class StarLevel {
            int level;
            String label;
        }

        protected ArrayList<StarLevel> levels = new ArrayList<>();

        public StarsAdapter() {
            populateLevels();
        }

        /**
         * An identity mapping, which holds because populateLevels adds levels 0..5 in order.
         */
        public int positionToLevel(int position) {
            return position;
        }

        /**
         * Level 0 takes its label from resources; levels 1..5 use fixed labels.
         */
        public void populateLevels() {
            Resources resources = getActivity().getResources();

            StarLevel l = new StarLevel();//uit
            l.label = resources.getString(R.string.settings_administrator_stars_disable);
            l.level = 0;
            levels.add(l);

            l = new StarLevel();//rooky
            l.label = "rooky";
            l.level = 1;
            levels.add(l);

            l = new StarLevel();//junior
            l.label = "junior";
            l.level = 2;
            levels.add(l);

            l = new StarLevel();//senior
            l.label = "senior";
            l.level = 3;
            levels.add(l);

            l = new StarLevel();//expert
            l.label = "expert";
            l.level = 4;
            levels.add(l);

            l = new StarLevel();//master
            l.label = "master";
            l.level = 5;
            levels.add(l);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public int getCount() {
            return levels.size();
        }

        @Override
        public Object getItem(int i) {
            return levels.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call and ignores the recycled view. The label is one
            // "* " per level, then a space and the name: level 3 gives "* * *  senior", and level
            // 0 gives a space and the disable text.
            View row = getActivity().getLayoutInflater().inflate(R.layout.listitem_language, null);
            String label = "";
            final int level = levels.get(i).level;
            for (int j = 1; j <= level; j++) {
                label = label.concat("* ");
            }
            label = label + " " + levels.get(i).label;
            ((TextView) row).setText(label);
            return row;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public View getDropDownView(final int i, View view, ViewGroup viewGroup) {
            // Fonts and click forwarding are set once per inflated row. The text and visibility
            // below are refreshed on every call.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.listitem_admin_stars, null);
                FontManager.getInstance().applyFonts(getActivity().getApplication(), (LinearLayout) view);
                final View myView = view;
                // The child views take the touch, so each one forwards it to the drop-down
                // ListView as a click on the row's current position, which a reused row changes.
                myView.findViewById(R.id.txtAdminDropdownStars).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ListView) myView.getParent()).performItemClick(view, ((ListView) myView.getParent()).getPositionForView(myView), 0);
                    }
                });
                myView.findViewById(R.id.txtAdminDropdownBreaks).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ListView) myView.getParent()).performItemClick(view, ((ListView) myView.getParent()).getPositionForView(myView), 0);
                    }
                });
                myView.findViewById(R.id.txtAdminDropdownMaxSeattime).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ListView) myView.getParent()).performItemClick(view, ((ListView) myView.getParent()).getPositionForView(myView), 0);
                    }
                });

            }

            String label = "";
            final int level = levels.get(i).level;
            for (int j = 1; j <= level; j++) {
                label = label.concat("* ");
            }
            // Same star prefix as getView, with the first letter of the name upper-cased; for
            // example, level 2 gives "* *  Junior".
            label = label + " " + Character.toUpperCase(levels.get(i).label.charAt(0)) + levels.get(i).label.substring(1);

            ((TextView) view.findViewById(R.id.txtAdminDropdownStars)).setText(label);

            // Levels 1..5 show seat-time and break texts from string resources named after the
            // level; level 2, for example, reads admin_level_info_lvl2_seattime and
            // admin_level_info_lvl2_break. getIdentifier returns 0 for a missing name and
            // getString then throws, so each such level needs both strings.
            if (level > 0 && level < 6) {
                Resources resources = getActivity().getApplicationContext().getResources();
                final String packageName = getActivity().getApplicationContext().getPackageName();

                int resId = resources.getIdentifier((new StringBuilder())
                        .append("admin_level_info_lvl").append(level).append("_seattime")
                        .toString(), "string", packageName);

                ((TextView) view.findViewById(R.id.txtAdminDropdownMaxSeattime)).setText(resources.getString(resId));

                resId = resources.getIdentifier((new StringBuilder())
                        .append("admin_level_info_lvl").append(level).append("_break")
                        .toString(), "string", packageName);

                ((TextView) view.findViewById(R.id.txtAdminDropdownBreaks)).setText(resources.getString(resId));

                view.findViewById(R.id.txtAdminDropdownMaxSeattime).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtAdminDropdownBreaks).setVisibility(View.VISIBLE);

                // Level 5 hides the separator and shows the no-vibration note in its place.
                if (level == 5) {
                    view.findViewById(R.id.txtAdminLevelSep).setVisibility(View.GONE);
                    view.findViewById(R.id.txtNoVib).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.txtAdminLevelSep).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.txtNoVib).setVisibility(View.GONE);
                }

            } else {
                // Level 0 hides both info texts and the no-vibration note. Every branch sets all
                // four views because rows are reused.
                view.findViewById(R.id.txtAdminDropdownMaxSeattime).setVisibility(View.GONE);
                view.findViewById(R.id.txtAdminDropdownBreaks).setVisibility(View.GONE);
                view.findViewById(R.id.txtAdminLevelSep).setVisibility(View.VISIBLE);
                view.findViewById(R.id.txtNoVib).setVisibility(View.GONE);
            }

            return view;
        }
    }

}
