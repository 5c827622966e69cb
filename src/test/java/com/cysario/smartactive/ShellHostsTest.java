/*
 * Checks the activities that host a single fragment or play one video: which fragment lands in the
 * host container, where their buttons lead, and which URI the player gives its VideoView. Each
 * test builds the activity with Robolectric and idles the main looper so fragment transactions
 * commit before the lookup.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.VideoView;

import com.cysario.smartactive.ui.chair.ble.BLEScanActivity;
import com.cysario.smartactive.ui.chair.ble.ChairScanFragment;
import com.cysario.smartactive.ui.instructions.pages.SitInstructionsFragment;
import com.cysario.smartactive.video.VideoContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 4 of the app-shell issue: the activities that host one screen or play a video. */
@RunWith(RobolectricTestRunner.class)
public class ShellHostsTest {

    static void idle() {
        // 500 ms of simulated time lets posted fragment transactions run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void bleScanHostsTheScanAndGoesOnToMain() {
        BLEScanActivity a = Robolectric.buildActivity(BLEScanActivity.class).setup().get();
        idle();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.flScanHost) instanceof ChairScanFragment);
        a.findViewById(R.id.btnContinue).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With getIntExtra's default of 0, a missing extra fails this check instead of passing.
        assertEquals(-1, next.getIntExtra("INTENT_START_FRAGMENT", 0));
    }

    @Test
    public void videoInstructionsHostSitInstructionsAndIsTheCurrentActivity() {
        // Cleared so that getCurrentActivity can return a only because the activity registered
        // itself.
        BMAApplication.mainActivityRef = null;
        VideoInstructionsActivity a = Robolectric.buildActivity(VideoInstructionsActivity.class).setup().get();
        idle();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.flHowItWorks) instanceof SitInstructionsFragment);
        assertSame(a, BMAApplication.getCurrentActivity());
        Button back = (Button) a.findViewById(R.id.btnGoBackToFirstrun);
        assertEquals(a.getString(R.string.back), back.getText().toString());
        back.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void playerPlaysARawVideoOrADownloadedFile() {
        Intent local = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("url", "promo_en").putExtra("local", 1);
        VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class, local).setup().get();
        int raw = a.getResources().getIdentifier("promo_en", "raw", a.getPackageName());
        assertTrue(raw != 0);
        VideoView view = (VideoView) a.findViewById(R.id.videoView);
        assertEquals("android.resource://com.cysario.smartactive/" + raw, shadowOf(view).getVideoURIString());
        // The video must be started, not only set.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        String file = "/data/videos/sit_1.mp4";
        Intent downloaded = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("url", file).putExtra("local", 0);
        VideoPlayerActivity b = Robolectric.buildActivity(VideoPlayerActivity.class, downloaded).setup().get();
        VideoView view2 = (VideoView) b.findViewById(R.id.videoView);
        // With local=0 the url is a file path, played through the URI that VideoContentProvider
        // builds for it.
        assertEquals(VideoContentProvider.buildVideoUri(file).toString(), shadowOf(view2).getVideoURIString());
    }
}
