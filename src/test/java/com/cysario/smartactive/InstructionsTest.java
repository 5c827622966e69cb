/*
 * Drives the instructions screen under Robolectric through real clicks and synthesized touch
 * events. Each test starts MainActivity and taps a drawer row to reach InstructionsFragment: row 1
 * lands on the videos tab and row 2 on the tips tab. From there the tests work the tabs, lists,
 * tip viewer and dialogs. The static helpers share one pattern: act on a view, then run the main
 * looper forward with idle() so posted work and fragment transactions settle before anything is
 * asserted. The tip viewer is opened by clicking a tips row and left again with back, and
 * thumbnails are polled until a bitmap appears.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysario.smartactive.helpers.Tips;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.controls.custom3dparty.HeaderListView;
import com.cysario.smartactive.ui.instructions.InstructionsFragment;
import com.cysario.smartactive.ui.instructions.TipViewerFragment;
import com.cysario.smartactive.ui.instructions.pages.ChallengeHostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {

    /**
     * Moves the main looper 300 ms of simulated time forward, so tasks posted with a delay of up
     * to 300 ms also run; a plain idle() would leave those pending.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Starts the app and taps a row of the drawer menu, as the user does. */
    static MainActivity openFromDrawer(int row) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and findViewById returns them.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView menu = (ListView) a.findViewById(R.id.drawer_menu);
        // The row index serves as both position and id, and the view argument is null.
        menu.performItemClick(null, row, row);
        idle();
        // Fails fast when the drawer did not switch screens, so callers can read pager() and the
        // lists from getCurrentFragment() without null checks.
        assertTrue(a.getCurrentFragment() instanceof InstructionsFragment);
        return a;
    }

    static ViewPager pager(MainActivity a) {
        // Looked up on each call from the current fragment's view, so the result follows whichever
        // InstructionsFragment is current now.
        return (ViewPager) a.getCurrentFragment().getView().findViewById(R.id.vpTabItems);
    }

    /**
     * Polls up to 400 times, sleeping 5 ms and then draining the main looper on each pass. A
     * thumbnail therefore has at least two seconds of wall time to become a BitmapDrawable with a
     * bitmap before the test fails.
     */
    static Bitmap decodedThumb(ImageView thumb) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Drawable d = thumb.getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                return ((BitmapDrawable) d).getBitmap();
            }
            Thread.sleep(5);
            // The sleep lets work outside the main thread progress; idle() then runs whatever it
            // posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("thumbnail never decoded");
    }

    /**
     * Asserts that a dialog exists and is showing, then returns the text of view id. A wrong id
     * surfaces as a NullPointerException, not as an assertion message.
     */
    static String latestDialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Synthesizes a vertical drag at x = 50: one DOWN, ten evenly spaced MOVEs 10 ms apart, and an
     * UP at 120 ms. For fromY = 490 and toY = 10, the moves land at 442, 394, and so on down to
     * 10, 48 px per step.
     */
    static void drag(View v, int fromY, int toY) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, 50, toY, 0));
        idle();
    }

    /**
     * Searches the ViewPager's attached children, not adapter positions. A ViewPager keeps only
     * the current page and its offscreen neighbours as children, so the wanted slide must be at or
     * next to the current item. fail() throws, so the final return is never reached.
     */
    static View slideOf(ViewPager slides, String title) {
        for (int i = 0; i < slides.getChildCount(); i++) {
            View slide = slides.getChildAt(i);
            if (title.equals(((TextView) slide.findViewById(R.id.txtTipHeader)).getText().toString())) {
                return slide;
            }
        }
        fail("no slide " + title);
        return null;
    }

    @Test
    public void drawerOpensTabsOfVideosAndTips() throws Exception {
        MainActivity a = openFromDrawer(1);
        View root = a.getCurrentFragment().getView();
        // The strip's first child holds one view per tab, so its child count is the tab count.
        ViewGroup strip = (ViewGroup) ((ViewGroup) root.findViewById(R.id.stTabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals(a.getString(R.string.instructions_tab_sit), ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals(a.getString(R.string.instructions_tab_tips), ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals(0, pager(a).getCurrentItem());

        // The video rows and their thumbnails
        ListView videos = (ListView) root.findViewById(R.id.llVideos);
        // getChildCount counts laid-out rows only, so this also requires all three rows to fit on
        // screen.
        assertEquals(3, videos.getChildCount());
        int[] thumbs = {R.drawable.promo_vid, R.drawable.vid_axiainstellen, R.drawable.vid_gezondzitten1minuut};
        for (int i = 0; i < 3; i++) {
            Bitmap bitmap = decodedThumb((ImageView) videos.getChildAt(i).findViewById(R.id.imgVidThumb));
            // getCreatedFromResId tells which drawable resource each decoded bitmap came from,
            // which ties each row to its expected thumbnail.
            assertEquals(thumbs[i], shadowOf(bitmap).getCreatedFromResId());
        }
        assertEquals(a.getString(R.string.vid_axiainstellen),
                ((TextView) videos.getChildAt(1).findViewById(R.id.txtVidName)).getText().toString());

        // The promo plays the local video of the language
        videos.performItemClick(videos.getChildAt(0), 0, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The url is "promo_" plus the app language, for example promo_fr for French. local=1
        // marks a bundled video.
        assertEquals("promo_" + AppSettings.getInstance(a).getValidLanguage(), play.getStringExtra("url"));
        assertEquals(1, play.getIntExtra("local", 0));
        // The others go through VideoManager, which has no connection here
        videos.performItemClick(videos.getChildAt(2), 2, 2);
        idle();
        assertEquals(a.getString(R.string.video_download_noconnection), latestDialogText(R.id.txtMsg));
        // Dismissed so that this dialog no longer counts as showing when later steps look for the
        // latest dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // The tips tab: the top-10 list under its section header
        strip.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager(a).getCurrentItem());
        ListView tips = ((HeaderListView) root.findViewById(R.id.lvTips)).getListView();
        Tips.TipCategory top10 = Tips.loadCategory(a, "top10");
        // The single section header is an adapter item too, so the count is tips + 1 and tip n
        // sits at row n + 1.
        assertEquals(top10.tips.size() + 1, tips.getAdapter().getCount());
        assertEquals(top10.categoryName, ((TextView) tips.getChildAt(0).findViewById(R.id.txtTipListHeader)).getText().toString());
        assertEquals(top10.tips.get(0).title, ((TextView) tips.getChildAt(1).findViewById(R.id.tipsitem_caption)).getText().toString());
        assertEquals(top10.tips.get(1).title, ((TextView) tips.getChildAt(2).findViewById(R.id.tipsitem_caption)).getText().toString());
        // Dragging the list pins the section header above the rows and shows the scrollbar thumb
        HeaderListView header = (HeaderListView) root.findViewById(R.id.lvTips);
        // Drags from 10 px above the bottom to 10 px below the top so that the list scrolls past
        // its first row.
        drag(tips, tips.getHeight() - 10, 10);
        // In HeaderListView, child 1 is the pinned-header container and child 2 the scrollbar
        // thumb, as the checks below rely on.
        ViewGroup pinned = (ViewGroup) header.getChildAt(1);
        assertEquals(1, pinned.getChildCount());
        assertEquals(top10.categoryName, ((TextView) pinned.getChildAt(0).findViewById(R.id.txtTipListHeader)).getText().toString());
        assertTrue(tips.getFirstVisiblePosition() > 0);
        View thumb = header.getChildAt(2);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        // The thumb must be drawn yet narrower than a tenth of the widget, for example under 48 px
        // on a 480 px list.
        assertTrue(thumb.getWidth() > 0 && thumb.getWidth() < header.getWidth() / 10);

        // Back on the tips tab stays on the screen; on the videos tab it goes home
        a.onBackPressed();
        idle();
        assertTrue(a.getCurrentFragment() instanceof InstructionsFragment);
        // Returns to the videos tab by a tab click, so the second back press is judged from there.
        strip.getChildAt(0).performClick();
        idle();
        a.onBackPressed();
        idle();
        // Compared by simple name because the dashboard class is not imported here.
        assertEquals("DashboardFragment", a.getCurrentFragment().getClass().getSimpleName());
    }

    @Test
    public void tabsSwipeAgainOnceTheDrawerIsEnabledAgain() {
        MainActivity a = openFromDrawer(1);
        a.setDrawerEnabled(false);
        a.setDrawerEnabled(true);
        ViewPager pager = pager(a);
        long t = android.os.SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2, w = pager.getWidth();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // x runs from w - 10 to 10 in ten steps, keeping 10 px from each edge; w = 480 gives
            // 470, 424, 378, and so on down to 10.
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, w - 10 - (w - 20) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void tipInListOpensViewerAtThatTipAndItsButtonActs() {
        // Drawer row 2 opens directly on the tips tab.
        MainActivity a = openFromDrawer(2);
        assertEquals(1, pager(a).getCurrentItem());
        Tips.TipCategory top10 = Tips.loadCategory(a, "top10");
        int count = top10.tips.size();
        ListView tips = ((HeaderListView) a.getCurrentFragment().getView().findViewById(R.id.lvTips)).getListView();

        // Row 3 is the third tip, below the section header
        tips.performItemClick(tips.getChildAt(3), 3, tips.getAdapter().getItemId(3));
        idle();
        assertTrue(a.getCurrentFragment() instanceof TipViewerFragment);
        View v = a.getCurrentFragment().getView();
        ViewPager slides = (ViewPager) v.findViewById(R.id.vpTipSlides);
        TextView step = (TextView) v.findViewById(R.id.txtIndicatorSteps);
        // The viewer's page index equals the tip's index in the category, and the step label
        // counts from 1.
        assertEquals(2, slides.getCurrentItem());
        assertEquals("step 3/" + count, step.getText().toString());
        Tips.Tip tip = top10.tips.get(2);
        View slide = slideOf(slides, tip.title);
        // The slide shows the message with its surrounding whitespace trimmed.
        assertEquals(tip.message.trim(), ((TextView) slide.findViewById(R.id.txtTipText)).getText().toString());

        // Each link does its action: call popup, help e-mail, video, challenge
        assertEquals("call", tip.link);
        // A "call" link opens the call popup dialog.
        slide.findViewById(R.id.btnLinkAction).performClick();
        idle();
        assertEquals(a.getString(R.string.call_popup_msg), latestDialogText(R.id.txtPopupCallMsg));
        ShadowDialog.getLatestDialog().dismiss();

        // Moving to page 1 attaches that slide to the pager, so slideOf can find it.
        slides.setCurrentItem(1);
        idle();
        assertEquals("step 2/" + count, step.getText().toString());
        assertEquals("mail", top10.tips.get(1).link);
        slideOf(slides, top10.tips.get(1).title).findViewById(R.id.btnLinkAction).performClick();
        // The mail link starts a chooser, and the ACTION_SEND intent sits in the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(a.getString(R.string.helpdesk_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Page 4 is beyond the neighbours of page 1, so idle() lets the pager attach it before
        // slideOf looks for it.
        slides.setCurrentItem(4);
        idle();
        assertEquals("instructions", top10.tips.get(4).link);
        slideOf(slides, top10.tips.get(4).title).findViewById(R.id.btnLinkAction).performClick();
        idle();
        // An "instructions" link takes the download path, hence the same no-connection dialog as
        // the video rows.
        assertEquals(a.getString(R.string.video_download_noconnection), latestDialogText(R.id.txtMsg));
        ShadowDialog.getLatestDialog().dismiss();

        // Back returns to the tips tab
        a.onBackPressed();
        idle();
        assertTrue(a.getCurrentFragment() instanceof InstructionsFragment);
        assertEquals(1, pager(a).getCurrentItem());

        // Looked up again from the fragment now current, because the view may have been rebuilt on
        // return.
        tips = ((HeaderListView) a.getCurrentFragment().getView().findViewById(R.id.lvTips)).getListView();
        // Row 1 is the first tip, so the viewer opens at page 0.
        tips.performItemClick(tips.getChildAt(1), 1, tips.getAdapter().getItemId(1));
        idle();
        slides = (ViewPager) a.getCurrentFragment().getView().findViewById(R.id.vpTipSlides);
        assertEquals(0, slides.getCurrentItem());
        assertEquals("challenge", top10.tips.get(0).link);
        slideOf(slides, top10.tips.get(0).title).findViewById(R.id.btnLinkAction).performClick();
        idle();
        // A "challenge" link replaces the viewer with ChallengeHostFragment.
        assertTrue(a.getCurrentFragment() instanceof ChallengeHostFragment);
    }
}
