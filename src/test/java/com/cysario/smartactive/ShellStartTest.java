/*
 * Checks where the launcher splash sends the user and what the application object records, under
 * Robolectric. freshProcess puts the ChairDatabase, AppSettings and DeviceManager singletons and
 * the static flags of SplashActivity and BMAApplication back to a first-launch state, because all
 * tests share one JVM. Each test then builds SplashActivity, advances the main looper by a chosen
 * time, and reads which activity the splash started and with which INTENT_START_FRAGMENT extra.
 * With no saved chair the splash must move on within 2000 ms of fake time. With a saved chair that
 * does not answer it must move on after 14000 ms but within 16000 ms.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.DeviceManager;
import com.cysario.smartactive.stubs.StandInChair;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 1 of the app-shell issue: the launcher splash and the application object. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    @Before
    public void freshProcess() {
        // Statics live as long as the process; each test is a fresh app start.
        ReflectionHelpers.setStaticField(ChairDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        // DeviceManager gets a newly built instance instead of null; callConstructor also reaches
        // a constructor that is not public.
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", ReflectionHelpers.callConstructor(DeviceManager.class));
        // The flags go back to the values a new process would have: first start, services not
        // started, and no remembered main or video instructions activity.
        SplashActivity.firstStart = true;
        BMAApplication.appServicesStarted = false;
        BMAApplication.mainActivityRef = null;
        BMAApplication.videoInstructionsActivityRef = null;
    }

    /**
     * Advances the fake clock by ms and runs every main-looper task that falls due, so the
     * splash's timers fire without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firstStartCountsBootSetsLanguageAndOpensFirstRun() {
        // The application object is created by Robolectric before the test body runs, so ACRA must
        // already be configured at this point.
        assertNotNull(ACRA.getConfig());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(splash.getString(R.string.app_name_header),
                ((TextView) splash.findViewById(R.id.txtPayoff)).getText().toString());

        // 2000 ms lets the splash's wait run out, so it starts its next activity.
        idle(2000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), next.getComponent().getClassName());
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // A first launch counts as boot 1, stamps a first-run day, stores English as the language
        // and starts the app services.
        assertEquals(1, settings.getBootCount());
        assertTrue(settings.getFirstRunDay() > 0);
        assertEquals("en", settings.getLanguage());
        assertTrue(BMAApplication.appServicesStarted);
    }

    @Test
    public void laterStartWithoutChairOpensMainOnChairScan() {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setFeatureSeen(true);
        // Boot count 3 together with the feature already seen makes this a later start; the splash
        // must raise the count to 4.
        settings.setBootCount(3);
        settings.save();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(2000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Without a saved chair, the splash opens MainActivity on screen 0, the chair scan.
        assertEquals(0, next.getIntExtra("INTENT_START_FRAGMENT", -9));
        assertEquals(4, AppSettings.getInstance(RuntimeEnvironment.getApplication()).getBootCount());
    }

    /** A later start with a saved chair that is switched on but does not advertise. */
    static SplashActivity startWithASavedChairOutOfReach() {
        StandInChair chair = new StandInChair("AA:BB:CC:DD:EE:02", "ASA-2000", 1, 0).switchOn();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setFeatureSeen(true);
        settings.setUserMode(1);
        settings.save();
        // Saving the chair's name, role and address puts a saved chair in the database, so the
        // splash tries to reach it before moving on.
        ChairRecord.saveChair(RuntimeEnvironment.getApplication(), chair.name, chair.role, true, 0, chair.address);

        // Returned without idling, so each caller controls the fake clock from zero.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return splash;
    }

    @Test
    public void savedChairOutOfReachGoesOnAfterTheTimerToSetup() {
        SplashActivity splash = startWithASavedChairOutOfReach();
        idle(14000);
        // At 14 s the splash is still waiting for the chair; the next 2 s take it past its limit,
        // and it then opens chair scan (0).
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("INTENT_START_FRAGMENT", -9));
    }

    @Test
    public void chairLostWhileConnectingOpensMainOnce() {
        SplashActivity splash = startWithASavedChairOutOfReach();
        idle(1000);
        // the chair logs in, then drops within the three seconds
        splash.onLoginDone();
        splash.onDisconnect();
        idle(16000);
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffIsAskedForFirstThenTheAppGoesOn() {
        // Declaring BLE support sends the splash down its Bluetooth path, and the adapter is then
        // switched off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().disable();
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.setFeatureSeen(true);
        settings.save();

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(600);
        ShadowActivity splash = shadowOf(controller.get());
        // After 600 ms the splash has asked for Bluetooth with request code 1. assertSame checks
        // that the same intent object also sits in the plain started queue, and removes it from
        // there.
        ShadowActivity.IntentForResult ask = splash.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(1, ask.requestCode);
        assertSame(ask.intent, splash.getNextStartedActivity());
        idle(2000);
        // While Bluetooth stays off, nothing else is started during the next 2 s.
        assertNull(splash.getNextStartedActivity());

        // The user turns Bluetooth on and comes back: the app starts without a second prompt.
        BluetoothAdapter.getDefaultAdapter().enable();
        // Pause and resume mimic coming back from the system prompt. The next started intent must
        // be MainActivity on chair scan (0) rather than a second enable request.
        controller.pause().resume();
        idle(2000);
        Intent next = splash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("INTENT_START_FRAGMENT", -9));
    }

    @Test
    public void currentActivityIsMainThenNull() {
        assertNull(BMAApplication.getCurrentActivity());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // BMAApplication reports the resumed MainActivity as current and clears it on pause.
        assertSame(main.get(), BMAApplication.getCurrentActivity());
        main.pause();
        assertNull(BMAApplication.getCurrentActivity());
    }
}
