// The start command's driver, not a test: `mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false` (README).
package com.cysario.smartactive.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.SplashActivity;
import com.cysario.smartactive.chairdata.ChairDatabase;
import com.cysario.smartactive.chairdata.ChairRecord;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.settings.DeviceManager;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way the launcher does (the manifest's launcher activity, in BMAApplication),
 * then follows every activity the current one starts, as the system would, and prints the texts
 * each screen shows. Two starts: the very first one, and one with a chair the app already knows
 * (the stand-in chair, in reach and advertising).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStart {

    @Before
    public void freshProcess() {
        // A new app process: no database, settings or chair registry left from the other start.
        ReflectionHelpers.setStaticField(ChairDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", ReflectionHelpers.callConstructor(DeviceManager.class));
        ReflectionHelpers.setStaticField(SplashActivity.class, "firstStart", true);
        BMAApplication.appServicesStarted = false;
    }

    @Test
    public void start1_first() {
        System.out.println("\n##### First start of the app");
        run(null);
    }

    @Test
    public void start2_withAKnownChair() {
        Context context = RuntimeEnvironment.getApplication();
        StandInChair chair = new StandInChair("AA:BB:CC:DD:EE:01", "ASA-1234", 1, 0).switchOn();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setFeatureSeen(true);
        settings.setUserMode(1);
        settings.save();
        chair.userId = ChairRecord.saveChair(context, chair.name, chair.role, true, 0, chair.address);
        System.out.println("\n##### Start with a known chair (" + chair.name + ", " + chair.address + ")");
        run(chair);
    }

    /** Launches the launcher activity, then each activity started in turn, printing every screen. */
    static void run(StandInChair chair) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> current = null;
        for (int screens = 0; intent != null && screens < 10; screens++) {
            ActivityController<? extends Activity> next = start(intent);
            if (current != null) current.pause().stop();
            current = next;
            intent = waitForNextActivity(current.get(), chair);
            print(current.get());
        }
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app's clock for up to 20 s (a chair in reach advertises every half second). */
    static Intent waitForNextActivity(Activity activity, StandInChair chair) {
        for (int ms = 0; ms < 20000; ms += 500) {
            if (chair != null) chair.advertise(-60);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) return started;
        }
        return null;
    }

    static void print(Activity activity) {
        String screens = "";
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            screens += " " + f.getClass().getSimpleName();
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + (screens.isEmpty() ? "" : " with" + screens));
        printTexts(activity.getWindow().getDecorView());
    }

    static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("    " + text.toString().trim().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
