/*
 * Drives the helpdesk area of MainActivity under Robolectric. The drawer's help button opens
 * HelpdeskFragment, whose contact texts start call, browse and mail intents. Its list rows open
 * HowItWorksFragment and AboutFragment, plus a raw log and an export once debug mode is on. The
 * static helpers are shared, also with the video tests: startMain sets up the activity,
 * openHelpdesk and tapRow navigate, and back returns while checking that the helpdesk is current
 * again. Other tests cover the language-specific promo video, the about page read from assets with
 * its link handling, and three popups.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cysario.smartactive.chairdata.LevelRecord;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.controls.Stars;
import com.cysario.smartactive.ui.fragments.AboutFragment;
import com.cysario.smartactive.ui.fragments.HelpdeskFragment;
import com.cysario.smartactive.ui.fragments.HowItWorksFragment;
import com.cysario.smartactive.ui.popup.CallPopup;
import com.cysario.smartactive.ui.popup.ChangeChairPopup;
import com.cysario.smartactive.ui.popup.TextPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * Drains the main looper and advances the fake clock 300 ms so delayed posts from clicks have
     * run before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Runs MainActivity through its setup lifecycle, then idles so work posted during startup is
     * done before tests touch its views.
     */
    static MainActivity startMain() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** Opens the helpdesk as the app does: the drawer's help button. */
    static View openHelpdesk(MainActivity a) {
        // Clicks the drawer button as a user would, so the navigation wiring is covered, not only
        // the fragment.
        a.findViewById(R.id.btnDrawerHelp).performClick();
        idle();
        assertTrue(a.getCurrentFragment() instanceof HelpdeskFragment);
        return a.getCurrentFragment().getView();
    }

    static void tapRow(MainActivity a, int position) {
        ListView list = (ListView) a.getCurrentFragment().getView().findViewById(R.id.lstHelpdeskItems);
        // A null view still fires the list's item listener for that position; the id passed equals
        // the position.
        list.performItemClick(null, position, position);
        idle();
    }

    static void back(MainActivity a) {
        // Back must pop to the helpdesk, and the assert catches a back stack that lands anywhere
        // else.
        a.onBackPressed();
        idle();
        assertTrue(a.getCurrentFragment() instanceof HelpdeskFragment);
    }

    static String asset(MainActivity a, String name) throws Exception {
        InputStream in = a.getAssets().open(name);
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty asset makes it throw NoSuchElementException.
        String s = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return s;
    }

    @Test
    public void helpdeskCallsLinksRowsAndDebugMode() {
        MainActivity a = startMain();
        View v = openHelpdesk(a);

        // The version line is compared verbatim, including the platform tag and version number.
        assertEquals("SmartActive (Android) v1.0", ((TextView) v.findViewById(R.id.txtAppVersion)).getText().toString());
        // The first number's tap must start ACTION_CALL with that exact tel: URI, spaces kept.
        v.findViewById(R.id.txtHelpdeskPhoneNL).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+31 20 555 0100", call.getDataString());
        // The other five numbers are checked only in shape: a tel:+ prefix and no "(0)" part in
        // the URI.
        for (int id : new int[] {R.id.txtHelpdeskPhoneBE, R.id.txtHelpdeskPhoneDE, R.id.txtHelpdeskPhoneEN, R.id.txtHelpdeskPhoneFR, R.id.txtHelpdeskPhoneFR2}) {
            v.findViewById(id).performClick();
            call = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            // Passing the URI as the message makes a failure show which number broke.
            assertTrue(call.getDataString(), call.getDataString().startsWith("tel:+") && !call.getDataString().contains("(0)"));
        }
        // The FAQ text opens the helpdesk_url string resource with ACTION_VIEW.
        v.findViewById(R.id.txtFaq).performClick();
        Intent faq = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(a.getString(R.string.helpdesk_url), faq.getDataString());
        // The email and website texts carry link spans; getUrls()[0] reads the first span's
        // target.
        assertEquals("mailto:helpdesk@smartseating.example", ((TextView) v.findViewById(R.id.txtHelpdeskEmail)).getUrls()[0].getURL());
        assertEquals("https://www.smartseating.example", ((TextView) v.findViewById(R.id.txtHelpdeskWebsite)).getUrls()[0].getURL());

        // Without debug mode only "how it works" and "about" are listed
        ListView list = (ListView) v.findViewById(R.id.lstHelpdeskItems);
        // Without debug mode the adapter holds two rows, so rows 0 and 1 are the only valid taps
        // here.
        assertEquals(2, list.getAdapter().getCount());
        tapRow(a, 0);
        assertTrue(a.getCurrentFragment() instanceof HowItWorksFragment);
        back(a);
        tapRow(a, 1);
        assertTrue(a.getCurrentFragment() instanceof AboutFragment);
        back(a);

        // Three long presses on the version turn on debug mode, seen when the screen is made again
        TextView version = (TextView) a.getCurrentFragment().getView().findViewById(R.id.txtAppVersion);
        // The long presses switch debug mode on but do not rebuild the current list, as the toast
        // says.
        version.performLongClick();
        version.performLongClick();
        version.performLongClick();
        assertEquals("Debugoptions activated. Please restart this screen", ShadowToast.getTextOfLatestToast());
        // Leaving for row 0 and coming back recreates the helpdesk view, which now lists four
        // rows.
        tapRow(a, 0);
        back(a);
        list = (ListView) a.getCurrentFragment().getView().findViewById(R.id.lstHelpdeskItems);
        assertEquals(4, list.getAdapter().getCount());

        // Row 3 exports files under the public Documents directory; the test only checks that
        // preferences.csv exists and is not empty.
        tapRow(a, 3);
        assertEquals("De exportbestanden zijn opgeslagen onder Documenten > BMA", ShadowToast.getTextOfLatestToast());
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "BMA/preferences.csv");
        assertTrue(exported.isFile() && exported.length() > 0);
        // Row 2's fragment is matched by simple class name instead of by type.
        tapRow(a, 2);
        assertEquals("RawLogFragment", a.getCurrentFragment().getClass().getSimpleName());
    }

    @Test
    public void howItWorksShowsLevelsAndPlaysPromoOfLanguage() {
        MainActivity a = startMain();
        AppSettings settings = AppSettings.getInstance(a);
        // German is saved before the helpdesk opens, so the promo chosen later is promo_de.
        settings.setLanguage("de");
        settings.saveSettings(false);
        openHelpdesk(a);
        tapRow(a, 0);
        View v = a.getCurrentFragment().getView();

        // The header Stars control is expected to show 2 selected.
        assertEquals(2, ((Stars) v.findViewById(R.id.stWhoItWorksLevels)).getSelected());
        LinearLayout rows = (LinearLayout) v.findViewById(R.id.llLevelInfoDetails);
        LevelRecord[] levels = LevelRecord.getAllLevels(a);
        // One row per level, five in all; row i shows level i's name, its seat time plus " min", a
        // break ending in " min" and i + 1 stars; only index 4 gets a trailing "*" and five stars.
        assertEquals(5, rows.getChildCount());
        for (int i = 0; i < 5; i++) {
            RelativeLayout row = (RelativeLayout) rows.getChildAt(i);
            assertEquals(levels[i].getDisplayName() + (i == 4 ? "*" : ""),
                    ((TextView) row.findViewById(R.id.txtLevelRowDetailsName)).getText().toString());
            assertEquals(levels[i].getSeatTime() + " min", ((TextView) row.findViewById(R.id.txtLevelRowDetailsDuration)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.txtLevelRowDetailsBreak)).getText().toString().endsWith(" min"));
            assertEquals(i + 1, ((Stars) row.findViewById(R.id.stLevelRowDetailsStars)).getSelected());
        }

        v.findViewById(R.id.llHowItWorksVid).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The url extra holds the raw resource name, not a file path; the player resolves it to an
        // android.resource URI with the raw id.
        assertEquals("promo_de", play.getStringExtra("url"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals("android.resource://com.cysario.smartactive/" + R.raw.promo_de, shadowOf(video).getVideoURIString());

        back(a);
    }

    @Test
    public void aboutLoadsPageOfLanguageAndLinksBecomeIntents() throws Exception {
        MainActivity a = startMain();
        // Opening each supported language's about.html fails the test with an exception if any
        // page is missing.
        for (String lang : AppSettings.SUPPORTED_LANGUAGES) {
            asset(a, "html/" + lang + "/about.html");
        }
        AppSettings settings = AppSettings.getInstance(a);
        settings.setLanguage("fr");
        settings.saveSettings(false);
        openHelpdesk(a);
        tapRow(a, 1);
        View v = a.getCurrentFragment().getView();

        // The title bar shows a fixed company name, whatever the language.
        assertEquals("The Smart Seating Company", ((TextView) v.findViewById(R.id.txtWebviewTitle)).getText().toString());
        WebView web = (WebView) v.findViewById(R.id.wvBrowser);
        // The WebView must receive the French page through loadDataWithBaseURL, identical to the
        // asset text.
        assertEquals(asset(a, "html/fr/about.html"), shadowOf(web).getLastLoadDataWithBaseURL().data);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // tel: links are consumed (true) and start ACTION_DIAL, unlike the helpdesk phone texts,
        // which start ACTION_CALL.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+31205550100"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31205550100", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:helpdesk@smartseating.example"));
        // A mailto: link starts a wrapper intent whose EXTRA_INTENT is an ACTION_SEND carrying the
        // address as the first EXTRA_EMAIL entry.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("helpdesk@smartseating.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // For a goto: link the prefix is dropped and the rest is opened with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "goto:https://www.smartseating.example"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.smartseating.example", view.getDataString());
        // Any other scheme returns false, so the WebView keeps the load itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "fake://not/other.html"));

        back(a);
    }

    @Test
    public void popupsShowTheirTextsAndButtonsAct() {
        MainActivity a = startMain();

        TextPopup.showTextPopup(a, "Hello there");
        Dialog text = ShadowDialog.getLatestDialog();
        assertEquals("Hello there", ((TextView) text.findViewById(R.id.txtMsg)).getText().toString());
        // Tapping the popup's root layout dismisses it.
        text.findViewById(R.id.llTextPopup).performClick();
        assertFalse(text.isShowing());

        CallPopup.showCallPopup(a);
        Dialog call = ShadowDialog.getLatestDialog();
        assertTrue(call.isShowing());
        assertEquals(a.getString(R.string.helpdesk_phone_nl), ((TextView) call.findViewById(R.id.txtPopupCallNL)).getText().toString());
        assertEquals(a.getString(R.string.helpdesk_phone_be), ((TextView) call.findViewById(R.id.txtPopupCallBE)).getText().toString());
        ((View) call.findViewById(R.id.txtPopupCallMsg).getParent()).performClick();
        assertFalse(call.isShowing());

        // A one-element array lets the anonymous Runnable count calls, because captured locals
        // must be effectively final.
        final int[] confirmed = {0};
        Runnable onConfirm = new Runnable() {
            @Override
            public void run() {
                confirmed[0]++;
            }
        };
        // The two chair names are placed into the prompt text in order: current chair first, then
        // the chair to switch to.
        ChangeChairPopup.showChangeChairPopup(a, onConfirm, "Chair 12", "Chair 34");
        Dialog change = ShadowDialog.getLatestDialog();
        assertEquals("You are connected to chair Chair 12. Do you want to switch to chair Chair 34?",
                ((TextView) change.findViewById(R.id.txtChangeChairText)).getText().toString());
        // No closes the dialog without running the callback; a second popup is needed for Yes,
        // which closes it and runs the callback once, taking the counter from 0 to 1.
        change.findViewById(R.id.btnChangeChairNo).performClick();
        assertFalse(change.isShowing());
        assertEquals(0, confirmed[0]);
        ChangeChairPopup.showChangeChairPopup(a, onConfirm, "Chair 12", "Chair 34");
        change = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.btnChangeChairYes).performClick();
        assertFalse(change.isShowing());
        assertEquals(1, confirmed[0]);
    }
}
