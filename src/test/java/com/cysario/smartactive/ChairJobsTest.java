package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cysario.smartactive.chairdata.ChairLog;
import com.cysario.smartactive.chairdata.DailyStatistics;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceInfo;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.settings.LogTask;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.stubs.StandInChair;
import com.cysario.smartactive.ui.controls.AnimatedPieChart;
import com.cysario.smartactive.ui.controls.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.concurrent.Callable;

/** Issue 5: the chair jobs, each from the app's own screens, against the stand-in chair. */
@RunWith(RobolectricTestRunner.class)
public class ChairJobsTest extends ChairTestBase {

    static int iconOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.device_rssi)).getDrawable()).getCreatedFromResId();
    }

    static int minutesShown(Time time) {
        return (int) ReflectionHelpers.getField(time, "hours") * 60 + (int) ReflectionHelpers.getField(time, "minutes");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Job 1: the setup screen lists the chairs it hears in 15 s with name, role and signal. */
    @Test
    public void scanScreenListsTheChairsFound() {
        StandInChair flex = new StandInChair("AA:BB:CC:DD:EE:02", "ASA-77", 0, 0).switchOn();
        MainActivity activity = openMain(0);
        chair.advertise(-50);
        flex.advertise(-85);
        idle(0);

        ListView list = (ListView) activity.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getCount());
        View strong = list.getAdapter().getView(0, null, list);
        View weak = list.getAdapter().getView(1, null, list);
        assertEquals("1234", text(strong, R.id.device_name));
        assertEquals("Regular - not assigned", text(strong, R.id.device_id));
        assertEquals(R.drawable.rssi_full, iconOf(strong));
        assertEquals("77", text(weak, R.id.device_name));
        assertEquals("Flex - not assigned", text(weak, R.id.device_id));
        assertEquals(R.drawable.rssi_medium, iconOf(weak));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeScanReload);
        assertTrue(refresh.isRefreshing());
        idle(15000);
        assertFalse(refresh.isRefreshing());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** Job 2: a tap on a found chair saves it, connects, bonds, logs in and pushes the settings. */
    @Test
    public void tappingAChairConnectsAndPushesTheSettings() throws Exception {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setUserMode(1);
        settings.setVibrateIntensity(1000);
        settings.save();
        connectFromScanScreen();

        ChairRecord saved = record();
        assertNotEquals(0, saved.getUserId());
        assertEquals(saved.getUserId(), chair.userId);
        assertEquals(BluetoothDevice.BOND_BONDED, chair.device().getBondState());
        assertEquals(1, chair.userMode);
        assertEquals(settings.getLongSeatTime(), chair.longSeatTime);
        assertEquals(settings.getLongSeatTimeout(), chair.seatTimeout);
        assertEquals(1000, chair.vibration);
        assertEquals("v0.20", saved.getFirmware());
        assertEquals(80, saved.getBattery());
        assertTrue(chair.isConnected());
        // the bond is done: its receiver is let go, not kept on for every later connection
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)).isEmpty());
    }

    /** A log notification of under four bytes from the active chair is dropped, not a crash of the logging thread. */
    @Test
    public void shortLogNotificationIsDropped() {
        new ChairController(ctx, chair.device());
        LogTask task = new LogTask();
        task.setData(new byte[] {0x02, 0});
        task.run();
        assertEquals(0, logRows());
    }

    /** Job 3: with a saved chair the splash screen's scan finds it, connects and opens the app. */
    @Test
    public void splashConnectsTheSavedChair() throws Exception {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setFeatureSeen(true);
        settings.setUserMode(1);
        settings.save();
        chair.userId = ChairRecord.saveChair(ctx, "ASA-1234", 1, true, 0, MAC);
        ChairRecord saved = record();
        saved.setFirmware("v0.20");
        saved.save(ctx);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1100);
        chair.advertise(-60);
        idle(2000);
        assertTrue(chair.isConnected());
        assertEquals(MAC, DeviceManager.getInstance().getActiveDevice().getDeviceAddress());
        idle(3000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(-1, next.getIntExtra("INTENT_START_FRAGMENT", 0));
        splash.pause().stop().destroy();
    }

    /** Job 4: the log the chair kept becomes today's statistics on the dashboard; reload again. */
    @Test
    public void downloadedLogShowsOnTheDashboardAndReloadFetchesMore() throws Exception {
        chair.record("111111111111111111111111110000000000");
        MainActivity activity = connectFromScanScreen();
        assertEquals(36, logRows());
        assertEquals(26, ChairLog.getRecentLogs(ctx, -1, false).size());
        final Time seatTime = (Time) activity.findViewById(R.id.tmSeatTime);
        DailyStatistics today = DailyStatistics.getForDate(ctx, new Date(), true);
        assertTrue(today.getTotalSeated() > 0);
        assertEquals(today.getTotalSeated() / 60, minutesShown(seatTime));
        assertEquals(today.getScore(), ((AnimatedPieChart) activity.findViewById(R.id.pieChart)).getProgress());

        // The app downloads again only when its last download is more than 10 s old. These
        // seconds stand for ten minutes of sitting: the app stamps the chair's new minutes over
        // the last ten it had, and a seated minute replaces an empty one.
        Thread.sleep(10100);
        chair.record("1111111111");
        final int before = minutesShown(seatTime);
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_dashboard_reload, 0);
        idle(3000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return minutesShown(seatTime) > before;
            }
        });
        assertEquals(36, ChairLog.getRecentLogs(ctx, -1, false).size());
    }

    /** Job 5: the settings screen writes user mode, vibration, both sliders and the admin panel to the chair. */
    @Test
    public void settingsScreenWritesToTheChair() throws Exception {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setUserMode(DeviceInfo.ROLE_FLEX);
        settings.save();
        MainActivity activity = connectFromScanScreen();
        activity.navigateToMenuItem(7);
        idle(500);

        // a flex user sees the flex switch on; turning it off makes the user regular
        CompoundButton flex = (CompoundButton) activity.findViewById(R.id.swFlex);
        assertTrue(flex.isChecked());
        flex.performClick();
        idle(1500);
        assertEquals(DeviceInfo.ROLE_REGULAR, chair.userMode);
        assertEquals(DeviceInfo.ROLE_REGULAR, AppSettings.getInstance(ctx).getUserMode());

        activity.findViewById(R.id.btnVib3).performClick();
        idle(1500);
        assertEquals(1000, chair.vibration);
        assertEquals(1, chair.resets);

        SeekBar longSeat = (SeekBar) activity.findViewById(R.id.sbLongSeatTime);
        longSeat.setProgress(90);
        shadowOf(longSeat).getOnSeekBarChangeListener().onStopTrackingTouch(longSeat);
        idle(100);
        SeekBar timeout = (SeekBar) activity.findViewById(R.id.sbSeattimeout);
        timeout.setProgress(7);
        shadowOf(timeout).getOnSeekBarChangeListener().onStopTrackingTouch(timeout);
        idle(100);
        assertEquals(90, chair.longSeatTime);
        assertEquals(7, chair.seatTimeout);

        // admin panel: PIN, admin mode, a level's break settings, then push all
        switchAdminModeOn(activity);
        assertEquals(2, chair.userMode);
        Spinner level = (Spinner) activity.findViewById(R.id.spStars);
        level.setSelection(3);
        idle(1500);
        assertEquals(40, chair.longSeatTime);
        assertEquals(2, chair.seatTimeout);
        ((SeekBar) activity.findViewById(R.id.sbIntensity)).setProgress(600);
        level.setSelection(4);
        idle(1500);
        activity.findViewById(R.id.btnAdminPushAll).performClick();
        idle(1500);
        assertEquals(30, chair.longSeatTime);
        assertEquals(3, chair.seatTimeout);
        assertEquals(600, chair.vibration);
    }

    /** On the chair settings: the admin PIN, then the admin switch. */
    static void switchAdminModeOn(Activity activity) {
        activity.findViewById(R.id.txtAdminMode).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.txtAdminInput)).setText("4891");
        pin.findViewById(R.id.btnActivateAdminMode).performClick();
        idle(1500);
        activity.findViewById(R.id.swAdmin).performClick();
        idle(1500);
    }

    /** Jobs 3 and 5: a level picked from the scrolled drop-down is the level its row shows. */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void aLevelPickedFromTheScrolledDropDownIsTheOneShown() throws Exception {
        MainActivity activity = connectFromScanScreen();
        activity.navigateToMenuItem(7);
        idle(500);
        switchAdminModeOn(activity);
        Spinner level = (Spinner) activity.findViewById(R.id.spStars);
        level.performClick();
        idle(100);
        java.lang.reflect.Field popup = Spinner.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView rows = ((ListPopupWindow) popup.get(level)).getListView();
        rows.scrollListBy(2000);
        idle(100);
        View last = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(5, rows.getPositionForView(last));
        last.findViewById(R.id.txtAdminDropdownStars).performClick();
        assertEquals(5, level.getSelectedItemPosition());
    }

    /** Job 5: a buzzer level picked just before leaving the settings screen still reaches the chair. */
    @Test
    public void aSettingChangedJustBeforeLeavingTheScreenReachesTheChair() throws Exception {
        MainActivity activity = connectFromScanScreen();
        activity.navigateToMenuItem(7);
        idle(500);
        activity.findViewById(R.id.btnVib1).performClick();
        activity.navigateToMenuItem(3);
        idle(1500);
        assertEquals(750, chair.vibration);
    }

    /** Jobs 3 and 6: the saved chair connecting while the setup screen shows gives one connected row. */
    @Test
    public void savedChairConnectingOnTheScanScreenShowsOneRow() throws Exception {
        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setUserMode(1);
        settings.save();
        chair.userId = ChairRecord.saveChair(ctx, "ASA-1234", 1, true, 0, MAC);
        MainActivity activity = openMain(0);
        DeviceManager.getInstance().startScan(ctx);
        chair.advertise(-60);
        idle(3000);
        assertTrue(chair.isConnected());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.llConnectedHost)).getChildCount());
    }

    /** Job 6: an idle link drops after 8 s; the scan screen's connected row forgets the chair. */
    @Test
    public void idleChairDisconnectsAndTheConnectedRowForgetsIt() throws Exception {
        MainActivity activity = connectFromScanScreen();
        idle(8500);
        assertFalse(chair.isConnected());
        assertFalse(DeviceManager.getInstance().getActiveDevice().isConnected());

        activity.navigateToMenuItem(0);
        idle(500);
        LinearLayout connected = (LinearLayout) activity.findViewById(R.id.llConnectedHost);
        assertEquals(View.VISIBLE, connected.getVisibility());
        assertEquals(1, connected.getChildCount());
        View row = connected.getChildAt(0);
        assertEquals("1234", text(row, R.id.device_name));
        assertEquals("Connected - Regular - v0.20", text(row, R.id.device_id));
        Button disconnect = (Button) row.findViewById(R.id.btnDisconnect);
        assertEquals(View.VISIBLE, disconnect.getVisibility());

        disconnect.performClick();
        idle(1000);
        assertTrue(record().isUserDisconnect());
        assertNull(DeviceManager.getInstance().getActiveDevice());
        assertEquals(View.GONE, connected.getVisibility());
        assertFalse(DeviceManager.getInstance().hasSavedDevice(ctx));
    }

    /** Job 7: the raw log screen lists the downloaded minutes and its buttons act on them. */
    @Test
    public void rawLogScreenListsTheLogAndItsButtonsWork() throws Exception {
        chair.record("1100110011");
        MainActivity activity = connectFromScanScreen();
        activity.navigateToMenuItem(99);
        idle(500);
        ListView list = (ListView) activity.findViewById(R.id.lstLog);
        assertEquals(10, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("ASA-1234", text(newest, R.id.txtLogChair));
        assertEquals("1", text(newest, R.id.txtSeated));

        activity.findViewById(R.id.btnClearLog).performClick();
        assertEquals(0, list.getAdapter().getCount());
        activity.findViewById(R.id.btnAdd).performClick();
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals("all nine sample rows", 9, new ChairLog().countRows(ctx, null));

        AppSettings settings = AppSettings.getInstance(ctx);
        settings.setChallengeDay(3);
        activity.findViewById(R.id.btnResetTut).performClick();
        assertEquals(0, AppSettings.getInstance(ctx).getChallengeDay());
        assertEquals("De tutorial is gereset", ShadowToast.getTextOfLatestToast());
    }
}
