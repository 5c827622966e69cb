/*
 * Shows today's sitting statistics (date, day chart, star rating, score pie chart and total seated
 * time) and drives syncing with the active chair controller. On resume it registers as a listener
 * with DeviceManager and the active ChairController and posts checkAppReady, which raises a
 * not-ready overlay when no chair is known. 1.5 s later it runs syncData and the level five
 * reminder, and on pause it unregisters both listeners. The sync and reload paths either connect
 * and download, or drop the active device when a flex-mode chair's last connection is stale.
 * Device callbacks drive the progress bar and the reload button, and onStatistics redraws the
 * views through showStatistics.
 */
package com.cysario.smartactive.ui.chair;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysario.smartactive.FirstRunActivity;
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
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.chairdata.ChairSitSessions.SitSessionList;
import com.cysario.smartactive.helpers.DateUtils;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.ui.controls.AnimatedPieChart;
import com.cysario.smartactive.ui.controls.DayChart;
import com.cysario.smartactive.ui.controls.DayChartScrollView;
import com.cysario.smartactive.ui.controls.Stars;
import com.cysario.smartactive.ui.controls.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Default screen that shows daily statistics and sit time.
 */
public class DashboardFragment extends Fragment implements DeviceCallback, DeviceManagerListener {

    /**
     * View fields are bound in onCreateView and stay null until it has run.
     */
    protected TextView dateText;
    protected Time seatTime;
    protected DayChart dayChart;
    protected DayChartScrollView dayChartScroll;
    protected AnimatedPieChart pieChart;
    protected Stars ratingStars;
    protected ProgressBar progressBar;
    /**
     * Holds the not-ready popup; its visibility also decides whether onCreateOptionsMenu inflates
     * the dashboard menu.
     */
    protected LinearLayout overlay;
    /**
     * While false, ensureBluetoothEnabled returns false without prompting, which blocks both the
     * connect in syncData and requestReload; suppressBluetoothPrompt clears it for five seconds.
     */
    boolean bluetoothCheckEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Binds the views, shows today's stored statistics at once, and defers the day chart width
        // update to the first layout pass, when the scroll view has real dimensions.
        final View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        dateText = (TextView) root.findViewById(R.id.txtCurrentDate);

        dayChart = (DayChart) root.findViewById(R.id.dcDayChart);
        dayChartScroll = (DayChartScrollView) root.findViewById(R.id.svDayChart);
        ratingStars = (Stars) root.findViewById(R.id.strRating);
        pieChart = (AnimatedPieChart) root.findViewById(R.id.pieChart);
        seatTime = (Time) root.findViewById(R.id.tmSeatTime);
        overlay = (LinearLayout) root.findViewById(R.id.llOverlay);

        seatTime.setTextAlign(2);

        // Use the current time as the end of the chart.
        dayChart.setUseCurrentTimeAsEndTime(true);

        // The scroll view gets its chart here, before showStatistics below calls refreshScroll and
        // refreshDayChart calls updateWidth.
        dayChartScroll.setChart(dayChart);
        seatTime.setTime(0);

        // Set typeface for date and title.
        dateText.setTypeface(FontManager.getInstance().getTitleTypeface(root.getContext()));
        FontManager fontManager = FontManager.getInstance();
        TextView txtToolbar = (TextView) root.findViewById(R.id.txtDashboardTitleMsg);
        txtToolbar.setTypeface(fontManager.getTitleTypeface(getActivity().getApplicationContext()));

        progressBar = (ProgressBar) root.findViewById(R.id.pbWorking);
        progressBar.setIndeterminate(true);
        // The progress bar starts hidden; it is only shown while a connect or download is under
        // way.
        setLoading(false);

        DailyStatistics dailyStats = DailyStatistics.getForDate(getActivity().getApplicationContext(), new Date(), true);
        showStatistics(dailyStats);

        // The listener removes itself on its first call, so the width update runs once per created
        // view; before Jelly Bean only the deprecated removal method exists.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (root != null) {
                        // Remove OnGlobalLayoutListener
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                    refreshDayChart();
                }
            }
        );

        ratingStars.setAnimateNextStar(true);
        // Tapping the stars opens LevelInfoPopup for the level returned by
        // LevelRecord.getCurrentLevel.
        ratingStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LevelInfoPopup.showLevelInfo(getActivity(), LevelRecord.getCurrentLevel(getActivity()));
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Without this, onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu passed in is cleared and the dashboard items go into the activity's toolbar
        // instead; they are skipped while the not-ready overlay is visible, so the reload action
        // is absent then.
        if (menu != null) {
            menu.clear();
        }

        Toolbar toolbar = ((MainActivity) getActivity()).getToolbar();
        if (toolbar != null && !isOverlayShown()) {
            toolbar.inflateMenu(R.menu.dashboard);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the reload action is handled here; other items go to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.action_dashboard_reload:
                requestReload();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Forces a redraw of the pie chart one second later. new Handler() binds to the calling
     * thread's looper, so this has to be called from a thread that has one, such as the main
     * thread.
     */
    public void refreshPieChart() {
        if (pieChart != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pieChart != null) {
                        pieChart.invalidate();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers with both the manager and the current controller; onPause removes them again.
        DeviceManager.getInstance().addListener(this);
        ChairController current = DeviceManager.getInstance().getActiveDevice();
        if (current != null) {
            current.addListener(this);
        }

        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            // When hosted by MainActivity, the dashboard menu is inflated into its toolbar on
            // every resume.
            Toolbar toolbar = ((MainActivity) activity).getToolbar();
            toolbar.inflateMenu(R.menu.dashboard);
        }

        // Posting defers the database check until after onResume has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkAppReady();
            }
        });

        // syncData waits a further second itself, so device work starts about 2.5 s after resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncData();

                new Level5Reminder().showReminderIfDue(getActivity());
            }
        }, 1500);
    }

    @Override
    public void onPause() {
        super.onPause();
        pieChart.stopAnimation();

        // Listeners are removed so callbacks stop reaching the fragment while it is paused.
        ChairController current = DeviceManager.getInstance().getActiveDevice();
        if (current != null) {
            current.removeListener(this);
        }
        DeviceManager.getInstance().removeListener(this);
    }

    @Override
    public void onStop() {
        pieChart.stopAnimation();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        pieChart.stopAnimation();
        super.onDestroy();
    }

    /**
     * Recomputes the scroll view's width from the chart; it is called after every statistics
     * update and after the first layout.
     */
    protected void refreshDayChart() {
        dayChartScroll.updateWidth();
    }

    /**
     * Null statistics, or statistics without session blocks, fall back to the empty state;
     * otherwise every view is filled from stats. refreshDayChart runs in both cases.
     */
    protected void showStatistics(DailyStatistics stats) {
        if (stats != null) {
            SitSessionList segs = stats.getSessionBlocks();
            if ((segs == null || segs.isEmpty())) {
                showEmptyState();
            } else {
                dateText.setText(new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(stats.getDate()));
                // The star count sets both the chart's zoom level and the selected stars.
                dayChart.setZoomLevel(stats.getStars());
                dayChart.setData(stats.getSessionBlocks());
                ratingStars.setSelected(stats.getStars());
                pieChart.setProgress(stats.getScore());
                seatTime.setTime(stats.getTotalSeated());
                dayChartScroll.refreshScroll();
            }
        } else {
            showEmptyState();
        }
        refreshDayChart();
    }

    /**
     * Shows today's date, a cleared chart, zero time and score, and the stars for the level stored
     * in AppSettings.
     */
    protected void showEmptyState() {
        dateText.setText(new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(new Date()));
        dayChart.clear();
        ratingStars.setSelected(AppSettings.getInstance(getActivity().getApplicationContext()).getLevel());
        seatTime.setTime(0);
        pieChart.setProgress(0);
        dayChartScroll.refreshScroll();
    }

    /**
     * Schedules the device work one second later, while today's stored statistics are redrawn at
     * once. Inside the delayed run, a stale flex-mode chair ends the sync: any active controller
     * is disconnected and cleared. Otherwise, if Bluetooth is ready and the controller is not
     * busy, it shows loading and calls connect.
     */
    protected void syncData() {
        // Request data from the device if due
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The active controller is read when the runnable runs, not when it is scheduled.
                ChairController current = DeviceManager.getInstance().getActiveDevice();
                // A NullPointerException in this block, for example from getActivity() returning
                // null after the fragment is detached, is printed and ends this delayed run.
                try {
                    if (isDataStale(getActivity().getApplicationContext())) {
                        ChairRecord chair;
                        // With no active controller, the newest stored chair is checked instead,
                        // so a flex chair is still detected.
                        if (current == null) {
                            chair = ChairRecord.findLatestChair(getActivity().getApplicationContext());
                        } else {
                            chair = current.getChairStore();
                        }
                        // For a stale flex chair the method returns here, before the Bluetooth
                        // check, so no connect is attempted.
                        if (chair != null && chair.getMode() == DeviceInfo.ROLE_FLEX) {
                            if (current != null) {
                                current.disconnect(new Runnable() {
                                    @Override
                                    public void run() {
                                        DeviceManager.getInstance().setActiveDevice(null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    if (ensureBluetoothEnabled()) {
                        if (current != null && !current.isBusy()) {
                            // Mark animating
                            setLoading(true);

                            // connected is captured before connect, so the download is requested
                            // only when the link already existed. For example, true leads to
                            // downloadIfDue, while false does nothing in the callback and loading
                            // is left to the connection callbacks.
                            final boolean connected = current.isConnected();
                            current.connect(new Runnable() {
                                @Override
                                public void run() {
                                    if (connected) {
                                        ChairController current = DeviceManager.getInstance().getActiveDevice();
                                        if (current != null) {
                                            current.downloadIfDue();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                catch (NullPointerException ex) { ex.printStackTrace(); }
            }
        }, 1000);
        // This runs immediately, not after the one-second delay above.
        if (getActivity() != null) {
            DailyStatistics stats = DailyStatistics.getForDate(getActivity().getApplicationContext(), new Date(), true);
            showStatistics(stats);
        }
    }

    /**
     * Returns true when Bluetooth LE is present and the adapter is enabled, and also when no
     * BluetoothManager or adapter is returned. It returns false while suppressed, without the LE
     * feature, or when the adapter is off; in that last case it also starts the system enable
     * request.
     */
    private boolean ensureBluetoothEnabled() {
        if (!bluetoothCheckEnabled) {
            return false;
        }
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter != null && !adapter.isEnabled()) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The request is started from the activity, so its result is delivered to the
                // activity's onActivityResult rather than to this fragment.
                getActivity().startActivityForResult(enableBtIntent, 8763);
                return false;
            }
        }
        return true;
    }

    /**
     * Path taken by the toolbar reload action; nothing happens while Bluetooth is not ready.
     */
    protected void requestReload() {
        if (ensureBluetoothEnabled()) {
            performReload();
        }
    }

    /**
     * Overlapping calls each schedule their own re-enable, so the first timer wins. Calls at 0 s
     * and 3 s end the suppression at 5 s, not at 8 s. It also asks for a pie chart redraw after
     * one second.
     */
    public void suppressBluetoothPrompt() {
        bluetoothCheckEnabled = false;
        refreshPieChart();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothCheckEnabled = true;
            }
        }, 5000);
    }

    /**
     * The reload button is disabled first. A later onConnectionChanged, onDownloadSkipped or
     * onStatistics, or the no-download branch of refreshData, enables it again.
     */
    public void performReload() {
        // Force download
        setReloadEnabled(false);

        if (isDataStale(getActivity().getApplicationContext())) {
            ChairController current = DeviceManager.getInstance().getActiveDevice();
            // A stale active flex chair is switched to direct write, disconnected and cleared, and
            // the user is sent to the BLE connect screen instead of reloading.
            if (current != null && (current.getChairStore().getMode() == DeviceInfo.ROLE_FLEX)) {
                current.setUseDirectWrite(true);
                current.disconnect(new Runnable() {
                    @Override
                    public void run() {
                        DeviceManager.getInstance().setActiveDevice(null);
                        ((MainActivity) getActivity()).showBleConnectFragment();
                    }
                });
                return;
            }
        }
        refreshData(true);
    }

    /**
     * Looks the action up in the activity's view tree, so this does nothing when the menu is not
     * inflated, for example while the overlay is shown.
     */
    protected void setReloadEnabled(boolean enabled) {
        ActionMenuItemView item = (ActionMenuItemView) getActivity().findViewById(R.id.action_dashboard_reload);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Stale means the newest stored chair's last connection lies before the boundary from
     * DateUtils.dayBoundaryToday(1).
     */
    protected boolean isDataStale(Context context) {
        ChairRecord lastChair = ChairRecord.findLatestChair(context);
        if (lastChair == null) {
            // return false here, because we have no chair to start with anyway.
            return false;
        }
        Date today = new Date();
        // The boundary is in seconds and Date needs milliseconds; for example, 1,700,000,000 s
        // becomes 1,700,000,000,000 ms.
        today.setTime(DateUtils.dayBoundaryToday(1) * 1000L);
        return lastChair.getLastConnection().before(today);
    }

    /**
     * Has three outcomes. A due controller with a device connects with direct write and push
     * pending set. No controller, or a due controller without a device, clears the active device,
     * disconnecting first if there is one, and shows the BLE connect screen when allowChanges is
     * true. A controller that is not due only turns on direct write and enables reload.
     */
    protected void refreshData(final boolean allowChanges) {
        ChairController current = DeviceManager.getInstance().getActiveDevice();
        if (current == null || current.isDownloadDue()) {
            if (current != null && current.getDevice() != null) {
                // Show we are doing busy work.
                setLoading(true);
                // As in syncData, the download is only requested when the controller was already
                // connected before connect was called.
                final boolean connected = current.isConnected();
                current.setUseDirectWrite(true);
                current.setPushPending(true);
                current.connect(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            ChairController current = DeviceManager.getInstance().getActiveDevice();
                            if (current != null) {
                                current.downloadIfDue();
                            }
                        } else {
                            Log.d("LOGGING", "Do not redownload...");
                        }
                    }
                });
            } else {
                if (current != null) {
                    current.disconnect(new Runnable() {
                        @Override
                        public void run() {
                            DeviceManager.getInstance().setActiveDevice(null);
                            if (allowChanges) {
                                ((MainActivity) getActivity()).showBleConnectFragment();
                            }
                        }
                    });
                } else {
                    DeviceManager.getInstance().setActiveDevice(null);
                    if (allowChanges) {
                        ((MainActivity) getActivity()).showBleConnectFragment();
                    }
                }
            }
        } else {
            current.setUseDirectWrite(true);
            setReloadEnabled(true);
        }
    }

    /**
     * Visibility, enabled state and indeterminate mode switch together; before onCreateView has
     * run this does nothing.
     */
    public void setLoading(boolean isLoading) {
        if (progressBar != null) {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            progressBar.setEnabled(isLoading);
            progressBar.setIndeterminate(isLoading);
        }
    }

    /**
     * Progress mirrors the connection state, and on connect the fragment registers with the
     * controller that is active at that moment.
     */
    @Override
    public void onConnectionChanged(boolean active) {
        // Hide progress bars when appropriate
        setLoading(active);
        setReloadEnabled(true);

        // Listen to device updates
        if (active) {
            ChairController current = DeviceManager.getInstance().getActiveDevice();
            if (current != null) {
                current.addListener(this);
            }
        }
    }

    @Override
    public void onLevelChange(int change, int level) {
    }

    @Override
    public void onRssi(int rssi, int status) {
    }

    /**
     * Reload stays disabled until onStatistics, onDownloadSkipped or onConnectionChanged enables
     * it again.
     */
    @Override
    public void onDownloadStarted() {
        setReloadEnabled(false);
    }

    @Override
    public void onValueRead(UUID characteristic, byte[] value) {
    }

    @Override
    public void onValueChanged(UUID characteristic, byte[] value) {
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
    }

    /**
     * Posting to the main looper lets this callback be called from any thread, while the view
     * change still happens on the main thread.
     */
    @Override
    public void onLoginFailed() {
        // Hide progress bars on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
            }
        });
    }

    @Override
    public void onDownloadSkipped() {
        // Hide progress bars when appropriate
        setLoading(false);
        setReloadEnabled(true);
    }

    @Override
    public void onDisconnected() {
        // Hide progress bars when appropriate
        setLoading(false);
    }

    /**
     * Receiving a history packet ends the loading indicator; the views change only through
     * onStatistics.
     */
    @Override
    public void onHistory(LogPacket packet) {
        setLoading(false);
    }

    /**
     * Fresh statistics from the device redraw every view, then end loading and enable reload.
     */
    @Override
    public void onStatistics(DailyStatistics stats) {
        // Update the chart
        showStatistics(stats);

        setLoading(false);
        setReloadEnabled(true);
    }

    @Override
    public void onBatterySupported(boolean supported) {
    }

    /**
     * Registers with the new controller so its callbacks reach this fragment.
     */
    @Override
    public void onDeviceChanged(ChairController chair) {
        // Update listeners
        chair.addListener(this);
    }

    /**
     * The progress bar is shown only while the newly connected controller reports itself busy.
     */
    @Override
    public void onConnected(boolean busy, ChairController chair) {
        setLoading(busy);
    }

    @Override
    public void onDisconnect() {
    }

    protected boolean isOverlayShown() {
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns early when the fragment is no longer attached, because this runs from a posted
     * runnable. The overlay is shown only when there are no stored chair rows and AppSettings
     * reports no chair; either one is enough to skip it.
     */
    protected void checkAppReady() {
        if (this.getActivity() == null) {
            return;
        }

        ChairRecord rec = new ChairRecord();
        long countChairs = rec.countRows(getActivity().getApplicationContext(), null);
        boolean hasChair = countChairs != 0;
        boolean pairedChair = AppSettings.getInstance(getActivity().getApplicationContext()).hasChair();
        if (!hasChair && !pairedChair) {
            showAppNotReady();
        }
    }

    /**
     * The visibility guard keeps the popup from being added twice. The popup's buttons start
     * FirstRunActivity or open the chair_url string resource in a viewer.
     */
    protected void showAppNotReady() {
        if (isOverlayShown()) {
            return;
        }
        final Context ctx = getActivity().getApplicationContext();
        overlay.setVisibility(View.VISIBLE);
        View v = View.inflate(ctx, R.layout.popup_app_not_ready, null);
        final AnimatedPieChart chart = (AnimatedPieChart) v.findViewById(R.id.pieAppNotReady);
        chart.setPieBackground(ctx.getResources().getColor(R.color.BMARealWhite));
        FontManager.getInstance().applyFonts(ctx, (LinearLayout) v.findViewById(R.id.llAppNotReady));
        v.findViewById(R.id.btnStartIntro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ctx, FirstRunActivity.class));
            }
        });
        v.findViewById(R.id.btnWebsite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getActivity().getResources().getString(R.string.chair_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
           }
        });
        overlay.addView(v);

        if (chart != null) {
            // The popup's pie chart is set to 95 one second after the overlay is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (chart != null) {
                        chart.setProgress(95);
                    }
                }
            }, 1000);
        }
    }
}
