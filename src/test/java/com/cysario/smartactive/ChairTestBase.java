package com.cysario.smartactive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.chairdata.ChairLog;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.ChairController;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.stubs.StandInChair;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What the chair tests share: a fresh app state, one stand-in chair, the app's start screens. */
abstract class ChairTestBase {
    /**
     * Address of the default chair; record() looks its ChairRecord up by this.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";

    Context ctx;
    StandInChair chair;
    /**
     * Set by openMain; closeApp tears the activity down only when it was opened.
     */
    ActivityController<MainActivity> main;

    @Before
    public void freshApp() {
        // process-wide singletons: a fresh database, settings and device registry for each test
        ReflectionHelpers.setStaticField(ChairDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", ReflectionHelpers.callConstructor(DeviceManager.class));
        // Both start flags go back to their first-launch values, so each test opens the app as a
        // first start.
        ReflectionHelpers.setStaticField(SplashActivity.class, "firstStart", true);
        BMAApplication.appServicesStarted = false;
        ctx = RuntimeEnvironment.getApplication();
        // switchOn returns the chair itself, so the field holds a switched-on chair named
        // ASA-1234.
        chair = new StandInChair(MAC, "ASA-1234", 1, 0).switchOn();
    }

    @After
    public void closeApp() {
        // The lifecycle is driven in order: pause, stop, destroy.
        if (main != null) main.pause().stop().destroy();
        ChairController active = DeviceManager.getInstance().getActiveDevice();
        // Clears whatever state the test left on the active controller, if one was registered.
        if (active != null) active.resetState();
    }

    /**
     * Moves the looper clock forward by ms and runs every task due by then; 0 runs only tasks
     * already due.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper, its clock standing still, while the app's background threads work. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Ten seconds of wall-clock time at most. Each round sleeps 40 ms, then runs the tasks the
        // background threads have posted.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
    }

    MainActivity openMain(int startFragment) {
        // The extra selects the fragment MainActivity starts on; these tests pass 0 for the scan
        // screen.
        Intent intent = new Intent(ctx, MainActivity.class).putExtra("INTENT_START_FRAGMENT", startFragment);
        // setup runs create, start and resume; the 400 ms idle runs the work queued by the launch.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(400);
        return main.get();
    }

    ChairRecord record() {
        return ChairRecord.findByMac(ctx, MAC);
    }

    int logRows() {
        return ChairLog.getRecentLogs(ctx, -1).size();
    }

    /** The setup screen of the app, the chair found and tapped, its log downloaded. */
    MainActivity connectFromScanScreen() throws Exception {
        final MainActivity activity = openMain(0);
        // The advertisement puts the chair into the scan list, and idle(0) runs the posted update
        // before the tap.
        chair.advertise(-60);
        idle(0);
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        shadowOf(list).performItemClick(0);
        awaitBattery();
        return activity;
    }

    /** The battery is the last thing the app reads, after the log download. */
    void awaitBattery() throws Exception {
        // Three seconds of looper time let the connection and log download run; polling then waits
        // for the background reads.
        idle(3000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return record().getBattery() == chair.battery;
            }
        });
    }
}
