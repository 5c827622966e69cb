/*
 * Checks that MainActivity puts the expected fragment into its main container for each drawer row,
 * drawer button and show method, and that back and restart land on the right screen. startMain
 * launches the activity with an INTENT_START_FRAGMENT extra and idles the main looper, because
 * screen switches are posted and only appear once the looper has run. Every check reads the screen
 * through shown, which also asserts that the container and getCurrentFragment agree. The drawer
 * test writes a level into the AppSettings singleton, and this class never resets it.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.cysario.smartactive.helpers.RankNames;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.chair.ChairSettingsFragment;
import com.cysario.smartactive.ui.chair.DashboardFragment;
import com.cysario.smartactive.ui.chair.RawLogFragment;
import com.cysario.smartactive.ui.chair.WeekOverviewFragment;
import com.cysario.smartactive.ui.chair.ble.ChairScanFragment;
import com.cysario.smartactive.ui.fragments.AboutFragment;
import com.cysario.smartactive.ui.fragments.HelpdeskFragment;
import com.cysario.smartactive.ui.fragments.HowItWorksFragment;
import com.cysario.smartactive.ui.instructions.InstructionsFragment;
import com.cysario.smartactive.ui.instructions.TipViewerFragment;
import com.cysario.smartactive.ui.instructions.pages.ChallengeHostFragment;
import com.cysario.smartactive.ui.tipdebugger.TipDebuggerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 3 of the app-shell issue: MainActivity, its toolbar, drawer and screen switching. */
@RunWith(RobolectricTestRunner.class)
public class ShellMainTest {

    /**
     * Runs every main-looper task due within the next 600 ms of fake time, so posted screen
     * switches and drawer work have finished before the next assertion reads the screen.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * The number goes into the launch intent unchanged. In these tests, -1 gives the dashboard, 0
     * the chair scan screen and 7 the chair settings screen. setup() takes the activity through
     * create, start and resume before the looper is idled.
     */
    static MainActivity startMain(int startFragment) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("INTENT_START_FRAGMENT", startFragment);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Compares by identity, so a switch that updates only the container or only getCurrentFragment
     * fails here, not later.
     */
    static Fragment shown(MainActivity a) {
        Fragment f = a.getFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(f == a.getCurrentFragment());
        return f;
    }

    @Test
    public void drawerRowsAndButtonsOpenTheirScreens() {
        MainActivity a = startMain(-1);
        assertTrue(shown(a) instanceof DashboardFragment);
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertTrue(a.getToolbar() instanceof Toolbar);

        // Opening the drawer shows the rank of the current level.
        TextView rank = (TextView) a.findViewById(R.id.txtStars);
        // The old text is kept so the test can prove that opening the drawer refreshed the rank,
        // not just that it happened to match already.
        String before = rank.getText().toString();
        AppSettings.getInstance(null).setLevel(3);
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        idle();
        assertEquals(RankNames.getRankName(a), rank.getText().toString());
        // Level 3 must give a different rank name from the one shown at start, otherwise this
        // check cannot tell a refresh from no change.
        assertTrue(!before.equals(rank.getText().toString()));

        ListView menu = (ListView) a.findViewById(R.id.drawer_menu);
        String[] rows = a.getResources().getStringArray(R.array.drawer);
        // One adapter row per entry of R.array.drawer, so the index loop below covers every row.
        assertEquals(rows.length, menu.getAdapter().getCount());
        // The expected screens for the drawer rows, in row order; rows 1 and 2 both open
        // InstructionsFragment. This array must stay as long as R.array.drawer, or the loop runs
        // past its end.
        Class<?>[] opens = {ChairScanFragment.class, InstructionsFragment.class, InstructionsFragment.class,
                HowItWorksFragment.class, ChallengeHostFragment.class};
        for (int row = 0; row < rows.length; row++) {
            // Each row view is built fresh with a null convertView, so the caption comes from the
            // adapter's binding and not from a reused view.
            TextView caption = (TextView) menu.getAdapter().getView(row, null, menu).findViewById(R.id.draweritem_caption);
            assertEquals(rows[row], caption.getText().toString());
            // The item click passes a null view, with position and id both equal to the row index.
            menu.performItemClick(null, row, row);
            idle();
            assertEquals(opens[row], shown(a).getClass());
        }

        // buttons and targets are paired by index. The first button, btnMnuToday, is pressed while
        // the last drawer row's screen is shown, so it proves a real switch back to the dashboard.
        int[] buttons = {R.id.btnMnuToday, R.id.btnMnuOverview, R.id.btnMnuStars, R.id.btnDrawerHelp, R.id.btnDrawerSettings};
        Class<?>[] targets = {DashboardFragment.class, WeekOverviewFragment.class, HowItWorksFragment.class,
                HelpdeskFragment.class, ChairSettingsFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            idle();
            assertEquals(targets[i], shown(a).getClass());
        }
    }

    @Test
    public void everyScreenIdOpensItsFragmentAndBackGoesHome() {
        MainActivity a = startMain(-1);
        // Each call is paired by index with the fragment class in opens. The last one,
        // showChairHome, returns to the dashboard before the back checks start.
        Runnable[] calls = {
                () -> a.showRawLogFragment(), () -> a.showHelpdeskFragment(), () -> a.showInstructionsFragment(),
                () -> a.showBleConnectFragment(), () -> a.showWeekOverviewDelayed(), () -> a.showChairDetails(),
                () -> a.showHowItWorksFragment(), () -> a.showAboutFragment(), () -> a.showTipViewerFragment(2),
                () -> a.showTipDebuggerFragment(), () -> a.showChairHome()};
        Class<?>[] opens = {RawLogFragment.class, HelpdeskFragment.class, InstructionsFragment.class,
                ChairScanFragment.class, WeekOverviewFragment.class, ChairSettingsFragment.class,
                HowItWorksFragment.class, AboutFragment.class, TipViewerFragment.class,
                TipDebuggerFragment.class, DashboardFragment.class};
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            idle();
            assertEquals(opens[i], shown(a).getClass());
            if (shown(a) instanceof TipViewerFragment) {
                // The index handed to showTipViewerFragment must reach the fragment as its
                // INDEX_ARG argument.
                assertEquals(2, shown(a).getArguments().getInt(TipViewerFragment.INDEX_ARG));
            }
        }

        // Back: a screen without a BackHandler goes to the dashboard; TipViewer hands on to instructions.
        a.showHelpdeskFragment();
        idle();
        a.onBackPressed();
        idle();
        // Helpdesk has no special back handling here, so back lands on the dashboard.
        assertTrue(shown(a) instanceof DashboardFragment);
        a.showTipViewerFragment(0);
        idle();
        a.onBackPressed();
        idle();
        // Back from the tip viewer goes to the instructions screen rather than to the dashboard.
        assertTrue(shown(a) instanceof InstructionsFragment);
    }

    @Test
    public void startPositionRestartAndHelpMail() {
        MainActivity a = startMain(0);
        assertTrue(shown(a) instanceof ChairScanFragment);

        // The current activity must finish and start a new MainActivity whose intent carries 7 as
        // INTENT_START_FRAGMENT. That intent is then used to build a second activity, which must
        // open on chair settings.
        a.restartWithFragment(7);
        assertTrue(a.isFinishing());
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent is read exactly once.
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(7, restart.getIntExtra("INTENT_START_FRAGMENT", -1));
        MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle();
        assertTrue(shown(b) instanceof ChairSettingsFragment);

        b.sendHelpEmail();
        // The help mail is wrapped in a chooser; the actual mail intent travels in EXTRA_INTENT.
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // EXTRA_EMAIL must hold exactly one address, the helpdesk_email string.
        assertArrayEquals(new String[]{b.getString(R.string.helpdesk_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
