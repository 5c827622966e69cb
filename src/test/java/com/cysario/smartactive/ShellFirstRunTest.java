/*
 * Walks FirstRunActivity through its intro. The answer to the chair question picks one of two
 * slide sequences, which are swiped through with synthetic flings, and each sequence ends in a
 * button that saves settings and starts the next activity. A third test covers the promo video and
 * the more-info screen. Settings are read back through the shared AppSettings instance of the test
 * application.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.chair.ble.BLEScanActivity;
import com.cysario.smartactive.ui.fragments.HowItWorksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 2 of the app-shell issue: the first-run intro and its two wizards. */
@RunWith(RobolectricTestRunner.class)
public class ShellFirstRunTest {

    static void idle() {
        // Advances two seconds of simulated time so delayed work posted by the activity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /**
     * A 300 px right-to-left fling at y = 300 lasting 10 ms, fed to the activity's own
     * onTouchEvent rather than to a view.
     */
    static void swipeLeft(FirstRunActivity a) {
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
        a.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    static AppSettings settings() {
        return AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void trackingWizardSavesChoicesAndOpensBleScan() {
        FirstRunActivity a = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        idle();
        a.findViewById(R.id.btnSwipeChairYes).performClick();
        assertTrue(settings().hasChair());

        ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.vfFirstRun);
        assertEquals(4, flipper.getChildCount());
        for (int i = 0; i < 4; i++) swipeLeft(a);
        // Three swipes reach index 3, the last of the four slides; the fourth swipe shows that the
        // flipper stays at the end instead of wrapping.
        assertEquals(3, flipper.getDisplayedChild());

        a.findViewById(R.id.btnSlideRegular).performClick();
        // The regular button stores user mode 1 and marks the feature seen before the BLE scan
        // opens.
        assertEquals(1, settings().getUserMode());
        assertTrue(settings().isFeatureSeen());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BLEScanActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void infoWizardEndsInTheTutorial() {
        FirstRunActivity a = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        a.findViewById(R.id.btnSwipeChairNo).performClick();
        assertFalse(settings().hasChair());
        ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.vfFirstRun);
        // Five slides without a chair; four swipes reach the fifth, which holds the start-tutorial
        // button.
        assertEquals(5, flipper.getChildCount());
        for (int i = 0; i < 4; i++) swipeLeft(a);

        flipper.getCurrentView().findViewById(R.id.btnSlideStartTutorial).performClick();
        assertTrue(settings().isFeatureSeen());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("TUT", false));
    }

    @Test
    public void promoVideoIsInTheAppLanguageAndMoreInfoShowsHowItWorks() {
        // Saved before launch, so the promo url becomes promo_fr.
        settings().setLanguage("fr");
        settings().save();
        FirstRunActivity a = Robolectric.buildActivity(FirstRunActivity.class).setup().get();

        a.findViewById(R.id.imgPlayPromo).performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("promo_fr", video.getStringExtra("url"));
        assertEquals(1, video.getIntExtra("local", 0));

        a.findViewById(R.id.btnPromoHowItWorks).performClick();
        Intent more = shadowOf(a).getNextStartedActivity();
        // The started intent is fed to a new FirstRunMoreInfoActivity to check what that activity
        // hosts.
        FirstRunMoreInfoActivity info = Robolectric.buildActivity(FirstRunMoreInfoActivity.class, more).setup().get();
        idle();
        assertTrue(info.getFragmentManager().findFragmentById(R.id.flHowItWorks) instanceof HowItWorksFragment);
        info.findViewById(R.id.btnGoBackToFirstrun).performClick();
        assertTrue(info.isFinishing());
    }
}
