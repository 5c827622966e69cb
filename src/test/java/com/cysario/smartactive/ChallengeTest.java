/*
 * Robolectric tests of the challenge inside MainActivity. They cover opening it from the drawer,
 * the agreement dialog, the five-question quiz and its score, picking a video and uploading it by
 * FTP, and posting the contact form. Before each test, the shared AppSettings and ChallengeManager
 * state is reset and two servers are started: an Apache FtpServer on a loopback port chosen by the
 * system, with its commands logged to ftpCommands, and a ChallengeFormServer. System properties
 * point the app at both servers, and the default HTTPS socket factory is switched to the form
 * server's client factory. After each test, the properties and the factory are restored and both
 * servers stopped. Tests either jump to a later screen by setting challenge flags in settings
 * first, or walk through the screens with the click and answer helpers.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.stubs.ChallengeFormServer;
import com.cysario.smartactive.ui.chair.DashboardFragment;
import com.cysario.smartactive.ui.challenge.CameraUploadFragment;
import com.cysario.smartactive.ui.challenge.ChallengeDidWinFragment;
import com.cysario.smartactive.ui.challenge.ChallengeNawFragment;
import com.cysario.smartactive.ui.challenge.ChallengeQuestion1Fragment;
import com.cysario.smartactive.ui.challenge.DidNotWinFragment;
import com.cysario.smartactive.ui.challenge.NawSubmittedFragment;
import com.cysario.smartactive.ui.challenge.NawUploadFragment;
import com.cysario.smartactive.ui.challenge2.ChallengeManager;
import com.cysario.smartactive.ui.challenge2.ChallengeStartFragment;
import com.cysario.smartactive.ui.challenge2.NawFragment;
import com.cysario.smartactive.ui.controls.PieChart;
import com.cysario.smartactive.ui.controls.ValidationTextInput;
import com.cysario.smartactive.ui.instructions.InstructionsFragment;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The challenge as the app runs it: MainActivity with its drawer, a loopback Apache FtpServer with the app's FTP
 * user, and the stand-in challenge form server, which the app's settings point at. Jobs 1-6 of the challenge
 * issue first, then the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    /**
     * Built by openChallenge on first use, unless a test builds the activity itself to keep its
     * controller for lifecycle steps.
     */
    MainActivity main;
    /**
     * The app's settings singleton. Tests write challenge flags here and call save() before
     * opening the challenge, then read it back to see what the app recorded.
     */
    AppSettings settings;
    FtpServer ftp;
    /**
     * A temporary directory used as the FTP user's home, so every uploaded file lands here and
     * tests list and read it directly.
     */
    File ftpHome;
    /** The commands the FTP server has received, in order. */
    final List<String> ftpCommands = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Replaced by startFormServer; stopServers stops whichever instance is current.
     */
    ChallengeFormServer form;
    /**
     * The platform's default HTTPS factory, kept so stopServers can put it back.
     */
    private SSLSocketFactory platformFactory;

    @Before
    public void startServers() throws Exception {
        // A static flag that outlives a test; it is cleared so the agreement dialog is asked for
        // again.
        ChallengeStartFragment.agreementChecked = false;
        settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        // With language en, job 4 expects upload names to begin with en-.
        settings.setLanguage("en");
        settings.save();
        // ChallengeManager is a singleton, so scores and form data from an earlier test are
        // cleared here.
        ChallengeManager.getInstance().resetScores();
        ChallengeManager.getInstance().getFormData().clear();

        ftpHome = Files.createTempDirectory("challenge-ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the port actually bound is read back after
        // start and published below.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("video-upload@mail.example");
        user.setPassword("YOUR_FTP_PASSWORD");
        user.setHomeDirectory(ftpHome.getAbsolutePath());
        // Write permission lets the app store files and delete an earlier upload of the same name.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        Map<String, Ftplet> ftplets = new HashMap<>();
        // Records each request line before the default handling, so tests can check which commands
        // arrived and in what order, such as DELE before STOR or ABOR.
        ftplets.put("log", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                ftpCommands.add(request.getRequestLine());
                return super.beforeCommand(session, request);
            }
        });
        factory.setFtplets(ftplets);
        ftp = factory.createServer();
        ftp.start();
        // The app reaches the FTP server through these host and port properties.
        System.setProperty("smartactive.ftphost", "127.0.0.1");
        System.setProperty("smartactive.ftpport", String.valueOf(factory.getListener("default").getPort()));

        platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        startFormServer();
    }

    /** (Re)starts the challenge form server requiring these fields (none given: the challenge form's own). */
    void startFormServer(String... requiredFields) throws Exception {
        // Stopping the running server first lets a test restart it with other required fields, as
        // the rejected-form test does.
        if (form != null) {
            form.stop();
        }
        form = new ChallengeFormServer(requiredFields).start();
        System.setProperty("smartactive.challengehost", form.url());
        // HttpsURLConnection connections opened after this use the form server's client factory
        // instead of the platform's.
        HttpsURLConnection.setDefaultSSLSocketFactory(form.clientSocketFactory());
    }

    @After
    public void stopServers() {
        // The platform factory is restored before the servers go down, so later tests start with
        // it again.
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
        System.clearProperty("smartactive.ftphost");
        System.clearProperty("smartactive.ftpport");
        System.clearProperty("smartactive.challengehost");
        form.stop();
        ftp.stop();
    }

    static void idle(long ms) {
        // Moves the main looper clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, without moving its clock, until done (background tasks run meanwhile). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Fifteen seconds of wall-clock time at most. Each 20 ms the looper runs what background
        // tasks posted, without moving its clock.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the app and opens the challenge from the drawer (row 4). */
    void openChallenge() {
        // The activity is built only once per test; later calls reopen the challenge through the
        // drawer on the same activity.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle(300);
        }
        ListView drawer = (ListView) main.findViewById(R.id.drawer_menu);
        // Row 4 of the drawer opens the challenge; position and id are both passed as 4.
        drawer.performItemClick(null, 4, 4);
        idle(300);
    }

    Fragment shown() {
        // The challenge screens are hosted in frHost, so this is the screen currently shown.
        return main.getFragmentManager().findFragmentById(R.id.frHost);
    }

    View view(int id) {
        return shown().getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        // The 300 ms idle lets the work posted by the click run, such as a fragment change.
        idle(300);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String popupText() {
        // Fails unless the latest dialog is still showing; the message comes from its llTextPopup
        // layout.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return text(popup.findViewById(R.id.llTextPopup), R.id.txtMsg);
    }

    /** A picked video: content that gives a fresh stream each time the app opens it. */
    static Uri video(String name, final byte[] bytes) {
        Uri uri = Uri.parse("content://media/external/video/media/" + name);
        // The supplier runs on each open, so every read of the URI starts from byte 0 of the same
        // content.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        // A fixed seed gives the same bytes on every run, and different seeds give different
        // content: job 4 uses seeds 1 and 7 so the re-upload can be told apart.
        new Random(seed).nextBytes(b);
        return b;
    }

    String string(int id, Object... args) {
        return main.getString(id, args);
    }

    void assertShown(Class<?> screen) {
        assertEquals(screen, shown().getClass());
    }

    /** question, its answers, the index of the right one, its explanation */
    static final int[][] QUESTIONS = {
            {R.string.challenge_question_1, R.array.challenge_question_1_anwsers, 0, R.string.challenge_question_1_answer},
            {R.string.challenge_question_2, R.array.challenge_question_2_anwsers, 3, R.string.challenge_question_2_answer},
            {R.string.challenge_question_3, R.array.challenge_question_3_anwsers, 1, R.string.challenge_question_3_answer},
            {R.string.challenge_question_4a, R.array.challenge_question_4a_anwsers, 1, R.string.challenge_question_4a_answer},
            {R.string.challenge_question_4b, R.array.challenge_question_4b_anwsers, 2, R.string.challenge_question_4b_answer},
            {R.string.challenge_question_4c, R.array.challenge_question_4c_anwsers, 3, R.string.challenge_question_4c_answer},
            {R.string.challenge_question_5, R.array.challenge_question_5_anwsers, 1, R.string.challenge_question_5_answer},
    };

    /** Taps the right or a wrong answer of question number and checks the answer popup. */
    Dialog answer(int number, boolean right) {
        // The page must show the expected question number. The question itself is identified by
        // matching its text against QUESTIONS, which also covers whichever variant of question 4
        // is shown.
        View page = shown().getView();
        assertEquals(string(R.string.challenge_questionum, number), text(page, R.id.txtQuestionHeader));
        int[] q = null;
        for (int[] each : QUESTIONS) {
            if (string(each[0]).equals(text(page, R.id.txtQuestionQuestion))) {
                q = each;
            }
        }
        // The right answer's text is entry q[2] of array q[1]. For question 2 that is index 3, the
        // fourth answer, which the loop below finds in row D.
        String correct = main.getResources().getStringArray(q[1])[q[2]];
        ListView list = (ListView) page.findViewById(R.id.lstQuestion);
        String letter = null;
        int tap = -1;
        // Every row must be lettered A, B, C and so on in order. letter keeps the right row's
        // letter, and tap keeps the first row whose rightness equals the requested one, so asking
        // for a wrong answer taps the first wrong row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(String.valueOf((char) ('A' + i)), text(row, R.id.txtAnswerIndex));
            boolean isRight = text(row, R.id.txtAnswerText).equals(correct);
            letter = isRight ? text(row, R.id.txtAnswerIndex) : letter;
            tap = isRight == right && tap < 0 ? i : tap;
        }
        // The row view, not null, is passed because the list's click handling may read it.
        list.performItemClick(list.getAdapter().getView(tap, null, list), tap, 0);

        Dialog popup = ShadowDialog.getLatestDialog();
        View inner = popup.findViewById(R.id.llAnswerPopupInner);
        // Whichever answer was tapped, the popup names the right letter. The explanation is the
        // question's own, except for question 3 answered wrong, which has a separate text.
        assertEquals(string(right ? R.string.challenge_answer_good : R.string.challenge_answer_wrong), text(inner, R.id.txtAnswerGoodWrong));
        assertEquals(string(R.string.challenge_answer_right, letter), text(inner, R.id.txtAnswerGood));
        boolean ownWrongText = !right && q[0] == R.string.challenge_question_3;
        assertEquals(string(ownWrongText ? R.string.challenge_question_3_answer_wrong : q[3]), text(inner, R.id.txtAnswerText));
        return popup;
    }

    static void next(Dialog popup) {
        popup.findViewById(R.id.btnContinueChallenge).performClick();
        idle(300);
    }

    Callable<Boolean> uploadDone() {
        // Done when the screen has left the upload fragment, as after a failure or abort, or once
        // its after-upload panel is visible.
        return () -> !(shown() instanceof CameraUploadFragment) || view(R.id.llAfterUpload).getVisibility() == View.VISIBLE;
    }

    /**
     * FIELDS and VALUES are in the same order, which job 5 also expects of
     * ChallengeFormServer.FORM_FIELDS. fill needs at least as many values as fields.
     */
    static final int[] FIELDS = {R.id.txtNawFirstname, R.id.txtNawLastname, R.id.txtNawEmail, R.id.txtNawAddress,
            R.id.txtNawPostcode, R.id.txtNawCity, R.id.txtNawCountry, R.id.txtNawTelephone};
    static final String[] VALUES = {"Jan", "de Vries", "jan@example.nl", "Dorpsstraat 1", "1234 AB", "Utrecht", "Nederland", "0301234567"};

    static void fill(View form, String... values) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((TextView) form.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    // ---- jobs 1-6 ----
    @Test
    public void job1StartResetsTheAttemptAndAsksForTheAgreementOnce() {
        // Leftovers of an earlier attempt: a file name, two starts and a right answer. Opening the
        // challenge clears the file and score, raises the count from 2 to 3 and stamps a start
        // time.
        settings.setQFile("en-12345");
        settings.setQStartCount(2);
        settings.save();
        ChallengeManager.getInstance().setScore(1, true);

        openChallenge();
        assertShown(ChallengeStartFragment.class);
        assertTrue(TextUtils.isEmpty(settings.getQFile()));
        assertEquals(3, settings.getQStartCount());
        assertTrue(settings.getQStarted() > 0);
        assertEquals(0, ChallengeManager.getInstance().getTotalScore());
        // The withdraw button stays hidden while the agreement has not been accepted.
        assertEquals(View.GONE, view(R.id.btnWithdrawnPermission).getVisibility());

        // deny: back to the dashboard, and the next visit asks again
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        // Denying closes the dialog, leaves the agreement unaccepted and returns to the dashboard.
        agreement.findViewById(R.id.btnDeny).performClick();
        idle(300);
        assertFalse(agreement.isShowing());
        assertFalse(settings.isPrivacyAccepted());
        assertTrue(main.getCurrentFragment() instanceof DashboardFragment);

        openChallenge();
        agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.btnAccept).performClick();
        idle(300);
        assertTrue(settings.isPrivacyAccepted());

        // the terms open in the browser
        click(R.id.txtChallengeLinkAgreement);
        // The agreement link starts an ACTION_VIEW intent for the URL held in the app's resources.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(string(R.string.challenge_start_agreement_url), browser.getDataString());

        // accepted once: no dialog any more, the consent can be withdrawn, and accept goes on to question 1
        openChallenge();
        // The latest dialog is still the accepted one and is no longer showing, so reopening
        // showed no new agreement dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.btnWithdrawnPermission).getVisibility());
        click(R.id.btnChallengeStart);
        assertShown(ChallengeQuestion1Fragment.class);
    }

    @Test
    public void job2QuizOfFiveWithRotatingQuestion4PassesWith80() {
        settings.setPrivacyAccepted(true);
        // The stored rotation value is 2; after question 3 it reads 0 and variant a is shown.
        settings.setQuestion4(2);
        settings.save();
        openChallenge();
        click(R.id.btnChallengeStart);

        next(answer(1, true));
        next(answer(2, true));
        Dialog popup = answer(3, false);
        // On a non-final popup, the continue button names the next question number, here 4.
        assertEquals(string(R.string.challenge_answer_continue, 4), text(popup.findViewById(R.id.llAnswerPopupInner), R.id.btnContinueChallenge));
        next(popup);

        // variant a of question 4 follows 2 (c), with its chairs inline and in the popup
        assertEquals(0, settings.getQuestion4());
        assertEquals(string(R.string.challenge_question_4a), text(shown().getView(), R.id.txtQuestionQuestion));
        assertEquals(View.VISIBLE, view(R.id.flInlineChallengeFragment).getVisibility());
        popup = answer(4, true);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.imgQuestion4a).getVisibility());
        next(popup);

        popup = answer(5, true);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.imgStartVideoChallenge).getVisibility());
        assertEquals(string(R.string.challenge_btn_final_challenge), text(popup.findViewById(R.id.llAnswerPopupInner), R.id.btnContinueChallenge));
        // Four of five right, with question 3 wrong. Each right answer counts 20 (two give 40 in
        // the next test), so the total is 80, enough to reach the did-win screen and set the
        // camera flag.
        assertEquals(80, ChallengeManager.getInstance().getTotalScore());
        next(popup);
        assertShown(ChallengeDidWinFragment.class);
        assertTrue(settings.isQCamera());
    }

    @Test
    public void leavingAndReopeningTheAppKeepsTheQuestionAndTheScore() {
        // The activity is built here to keep its controller for the pause, stop, restart and
        // resume cycle below.
        settings.setPrivacyAccepted(true);
        settings.save();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        openChallenge();
        click(R.id.btnChallengeStart);
        next(answer(1, true));
        next(answer(2, true));
        int starts = settings.getQStartCount();

        app.pause().stop().restart().resume();
        idle(300);
        // After the cycle the quiz is still on question 3 with 40 points from two right answers,
        // and the start count is unchanged, so coming back does not start a new attempt.
        assertEquals(string(R.string.challenge_questionum, 3), text(shown().getView(), R.id.txtQuestionHeader));
        assertEquals(40, ChallengeManager.getInstance().getTotalScore());
        assertEquals(starts, settings.getQStartCount());
    }

    @Test
    public void job3PassedPicksAVideoOnWifiOr4gAndTheResultGoesToTheUpload() throws Exception {
        // With the camera flag set, opening the challenge lands straight on the did-win screen.
        settings.setQCamera(true);
        settings.save();
        openChallenge();
        assertShown(ChallengeDidWinFragment.class);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is disconnected and mobile is connected. With EDGE the button shows the
        // no-connection popup and starts nothing; with LTE it starts the picker.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        click(R.id.btnChallengeDidWinBtn);
        assertEquals(string(R.string.video_download_noconnection), popupText());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(phone).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        click(R.id.btnChallengeDidWinBtn);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The request code the app uses for the video picker.
        assertEquals(31669, picker.requestCode);
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        // The picked video is returned as the picker's result, which takes the app to the upload
        // screen; one file reaches the FTP home.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(video("31", bytes(1000, 1))));
        idle(300);
        assertShown(CameraUploadFragment.class);
        waitFor(uploadDone());
        assertEquals(1, ftpHome.listFiles().length);
    }

    static NetworkInfo network(int type, String name, boolean connected) {
        // One flag sets both the detailed and the plain state, so a network is either fully
        // connected or fully disconnected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // the platform names each network; the shadow leaves the name out
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void job4UploadsByFtpUnderAFreeNameReplacesItOnReuploadAndGoesOn() throws Exception {
        settings.setQCamera(true);
        settings.save();
        openChallenge();
        // 1536 × 1024 = 1,572,864 bytes, which the status text shows as 1.5 of 1.5 once the upload
        // is complete.
        byte[] first = bytes(1536 * 1024, 1);
        // Hands the picked video straight to the app, skipping the picker.
        main.showChallengeWithIntent(new Intent().setData(video("1", first)));
        idle(300);
        waitFor(uploadDone());

        File[] files = ftpHome.listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        assertTrue(name, name.matches("en-\\d{5}\\.mp4"));
        assertArrayEquals(first, Files.readAllBytes(files[0].toPath()));
        // The stored file setting holds the uploaded name without .mp4, in the form en- plus five
        // digits.
        assertEquals(name, settings.getQFile() + ".mp4");
        assertEquals(100, ((PieChart) view(R.id.pcCameraUploadStatus)).getProgress(), 0);
        assertEquals(string(R.string.challenge_camera_status, "1.5", "1.5"), text(shown().getView(), R.id.txtCameraUploadStatus));

        // another video: the same name, the old file deleted first
        click(R.id.btnCancelVid);
        assertShown(ChallengeDidWinFragment.class);
        assertFalse(settings.isQConCam());
        byte[] second = bytes(2000, 7);
        // Cleared so the index checks below refer only to the second upload's commands.
        ftpCommands.clear();
        main.showChallengeWithIntent(new Intent().setData(video("2", second)));
        idle(300);
        waitFor(uploadDone());
        // The second upload reuses the first name and deletes the old file before storing the new
        // one, so exactly one file with the second content remains.
        assertTrue(ftpCommands.toString(), ftpCommands.indexOf("DELE " + name) >= 0
                && ftpCommands.indexOf("DELE " + name) < ftpCommands.indexOf("STOR " + name));
        files = ftpHome.listFiles();
        assertEquals(1, files.length);
        assertEquals(name, files[0].getName());
        assertArrayEquals(second, Files.readAllBytes(files[0].toPath()));

        // The next step sets the flag and moves on to the contact form.
        click(R.id.btnNextStep);
        assertTrue(settings.isQConCam());
        assertShown(ChallengeNawFragment.class);
    }

    @Test
    public void job5ContactFormChecksItsFieldsAndPostsThemWithTheToken() throws Exception {
        settings.setQCamera(true);
        settings.setQConCam(true);
        // These three flags open the contact form directly, with en-54321 as the token the form
        // must send.
        settings.setQFile("en-54321");
        settings.save();
        openChallenge();
        assertShown(ChallengeNawFragment.class);
        View page = shown().getView();

        // The email and phone are invalid, but with the agreement unchecked only the accept popup
        // appears and no field errors are set.
        fill(page, "Jan", "de Vries", "jan@", "Dorpsstraat 1", "1234 AB", "Utrecht", "Nederland", " ");
        click(R.id.btnChallengeSubmit);
        assertEquals(string(R.string.challenge_didwin_agreement_doaccept), popupText());
        assertNull(((ValidationTextInput) page.findViewById(R.id.txtNawEmail)).getError());

        ((CheckBox) page.findViewById(R.id.ckUploadAgreement)).setChecked(true);
        ValidationTextInput email = (ValidationTextInput) page.findViewById(R.id.txtNawEmail);
        ValidationTextInput phone = (ValidationTextInput) page.findViewById(R.id.txtNawTelephone);
        // The phone field holds focus with the keyboard shown, so the submit can be seen to hide
        // the keyboard and move focus.
        phone.requestFocus();
        shadowOf(main).setCurrentFocus(phone);
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(phone, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        click(R.id.btnChallengeSubmit);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // Each invalid field shows its own hint as its error and enters state_error. Email, which
        // comes before the phone field, takes focus; valid fields such as the city get no error.
        assertEquals(email.getHint().toString(), email.getError().toString());
        assertEquals(phone.getHint().toString(), phone.getError().toString());
        assertNull(((ValidationTextInput) page.findViewById(R.id.txtNawCity)).getError());
        assertTrue(IntStream.of(email.getDrawableState()).anyMatch(state -> state == R.attr.state_error));
        assertTrue(email.hasFocus());
        assertShown(ChallengeNawFragment.class);

        // With every value valid, the error state clears and the form is posted; the test waits
        // for the submitted screen.
        fill(page, VALUES);
        click(R.id.btnChallengeSubmit);
        assertFalse(IntStream.of(email.getDrawableState()).anyMatch(state -> state == R.attr.state_error));
        waitFor(() -> shown() instanceof NawSubmittedFragment);
        assertEquals(1, form.submissions().size());
        Map<String, String> sent = form.submissions().get(0);
        for (int i = 0; i < VALUES.length; i++) {
            // Each value is sent under the form field name at the same index.
            assertEquals(VALUES[i], sent.get(ChallengeFormServer.FORM_FIELDS[i]));
        }
        assertEquals("en-54321", sent.get("token"));
        assertEquals("true", sent.get("toestemming"));
        // A successful post stamps the finish time and clears the file setting and the camera
        // flag.
        assertTrue(settings.getQFinished() > 0);
        assertTrue(TextUtils.isEmpty(settings.getQFile()));
        assertFalse(settings.isQCamera());
    }

    @Test
    public void contactFormSentWhileTheAppIsAwayIsKept() throws Exception {
        settings.setQCamera(true);
        settings.setQConCam(true);
        settings.setQFile("en-54321");
        settings.save();
        // The activity is built here so its controller can pause it while the form is being
        // posted.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        openChallenge();
        fill(shown().getView(), VALUES);
        ((CheckBox) view(R.id.ckUploadAgreement)).setChecked(true);
        view(R.id.btnChallengeSubmit).performClick();
        // Only 100 ms pass, so the check sees the upload screen while the post is still running.
        idle(100);
        assertShown(NawUploadFragment.class);

        // the user leaves the app before the form goes out; the answer comes in meanwhile
        app.pause();
        // Although the app is paused, the answer is still recorded: finish time set and camera
        // flag cleared.
        waitFor(() -> settings.getQFinished() > 0);
        assertEquals(1, form.submissions().size());
        assertFalse(settings.isQCamera());
    }

    @Test
    public void job6WithdrawingConsentPostsTheWithdrawal() throws Exception {
        // With the agreement accepted, the withdraw button is shown on the start screen.
        settings.setPrivacyAccepted(true);
        settings.save();
        openChallenge();
        click(R.id.btnWithdrawnPermission);
        assertTrue(main.getCurrentFragment() instanceof NawFragment);
        View page = main.getCurrentFragment().getView();
        // The withdrawal form hides the upload agreement checkbox.
        assertEquals(View.GONE, page.findViewById(R.id.ckUploadAgreement).getVisibility());

        fill(page, VALUES);
        page.findViewById(R.id.btnChallengeSubmit).performClick();
        idle(300);
        waitFor(() -> main.getCurrentFragment() instanceof DashboardFragment);
        Map<String, String> sent = form.submissions().get(0);
        assertEquals("jan@example.nl", sent.get("email"));
        // A withdrawal sends a fixed token and toestemming false. It clears the accepted agreement
        // and the static flag, so the next visit asks again, and returns to the dashboard.
        assertEquals("-- TOESTEMMING INGETROKKEN --", sent.get("token"));
        assertEquals("false", sent.get("toestemming"));
        assertFalse(settings.isPrivacyAccepted());
        assertFalse(ChallengeStartFragment.agreementChecked);
    }

    // ---- rules and error paths ----
    @Test
    public void below80FailsThenRetryStartsAgainAndTheLinkOpensTheVideos() {
        settings.setPrivacyAccepted(true);
        settings.save();
        openChallenge();
        int starts = settings.getQStartCount();
        click(R.id.btnChallengeStart);
        next(answer(1, true));
        next(answer(2, true));
        // Three right answers give 60, below 80. The last popup then offers done instead of the
        // final challenge and leads to the did-not-win screen with the camera flag unset.
        next(answer(3, true));
        next(answer(4, false));
        Dialog last = answer(5, false);
        assertEquals(string(R.string.challenge_btn_final_done), text(last.findViewById(R.id.llAnswerPopupInner), R.id.btnContinueChallenge));
        next(last);
        assertShown(DidNotWinFragment.class);
        assertFalse(settings.isQCamera());

        // The retry button goes back to the start screen as a new attempt, so the start count
        // rises by one.
        click(R.id.btnChallengeDidNotWinBtn);
        assertShown(ChallengeStartFragment.class);
        assertEquals(starts + 1, settings.getQStartCount());

        // all wrong this time; then the link to the videos
        click(R.id.btnChallengeStart);
        for (int n = 1; n <= 5; n++) {
            next(answer(n, false));
        }
        assertShown(DidNotWinFragment.class);
        TextView text = (TextView) view(R.id.txtChallengeDidnotWinText1);
        // The did-not-win text holds exactly one link; clicking it opens the instructions screen.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        idle(300);
        assertTrue(main.getCurrentFragment() instanceof InstructionsFragment);
    }

    @Test
    public void abortStopsTheUploadQuietlyAndGoesBackToThePicker() throws Exception {
        settings.setQCamera(true);
        settings.save();
        openChallenge();

        // One MiB of video. The first open of the URI gets it all from memory, while the upload
        // reads it through a pipe the test fills.
        byte[] video = bytes(1024 * 1024, 3);
        // the second opening, the upload's, is fed by the test
        PipedOutputStream feed = new PipedOutputStream();
        // A pipe buffer as large as the video lets every write below finish without blocking the
        // test thread.
        PipedInputStream fed = new PipedInputStream(feed, video.length);
        AtomicInteger opens = new AtomicInteger();
        Uri uri = Uri.parse("content://media/external/video/media/abort");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> opens.getAndIncrement() == 0 ? new ByteArrayInputStream(video) : fed);

        main.showChallengeWithIntent(new Intent().setData(uri));
        idle(300);
        feed.write(video, 0, 100000);
        // The abort is clicked only once the progress chart shows that some bytes went out.
        waitFor(() -> ((PieChart) view(R.id.pcCameraUploadStatus)).getProgress() > 0);
        click(R.id.btnInterruptDownload);
        // The rest is written and the pipe closed, so a read still waiting on it gets data and
        // then end of stream.
        feed.write(video, 100000, video.length - 100000);
        feed.close();
        waitFor(() -> shown() instanceof ChallengeDidWinFragment);

        // The abort reaches the server as ABOR, shows no dialog, clears the file setting and the
        // camera-confirmed flag, and leaves no complete copy in the FTP home.
        assertTrue(ftpCommands.toString(), ftpCommands.contains("ABOR"));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(TextUtils.isEmpty(settings.getQFile()));
        assertFalse(settings.isQConCam());
        for (File f : ftpHome.listFiles()) {
            assertTrue(f.length() < video.length);
        }
    }

    @Test
    public void uploadFailureShowsAPopupAndGoesBackToThePicker() throws Exception {
        settings.setQCamera(true);
        settings.save();
        openChallenge();
        // With the FTP server stopped, the upload fails; the app returns to the picker with the
        // cannot-handle popup and no stored file name.
        ftp.stop();

        main.showChallengeWithIntent(new Intent().setData(video("down", bytes(1000, 5))));
        idle(300);
        waitFor(() -> shown() instanceof ChallengeDidWinFragment);
        assertEquals(string(R.string.challenge_camera_cannot_handle), popupText());
        assertTrue(TextUtils.isEmpty(settings.getQFile()));
    }

    @Test
    public void contactFormRejectedByTheServerShowsTheErrorAndKeepsTheFields() throws Exception {
        // The server is restarted requiring one more field, bedrijf, which the form does not send.
        String[] fields = Arrays.copyOf(ChallengeFormServer.FORM_FIELDS, ChallengeFormServer.FORM_FIELDS.length + 1);
        fields[fields.length - 1] = "bedrijf";
        startFormServer(fields);
        settings.setQCamera(true);
        settings.setQConCam(true);
        settings.setQFile("en-54321");
        settings.save();
        openChallenge();

        fill(shown().getView(), VALUES);
        ((CheckBox) view(R.id.ckUploadAgreement)).setChecked(true);
        click(R.id.btnChallengeSubmit);
        // Waits until the app is back on the form with a dialog shown, the sign that the post has
        // been answered.
        waitFor(() -> shown() instanceof ChallengeNawFragment && ShadowDialog.getLatestDialog() != null);

        // The rejected post is still counted once. The typed values, the file setting and the
        // unset finish time all remain, so the user can send again.
        assertEquals(1, form.submissions().size());
        assertEquals(string(R.string.challenge_naw_uploading_failed), popupText());
        assertEquals(VALUES[2], ((TextView) view(R.id.txtNawEmail)).getText().toString());
        assertEquals("en-54321", settings.getQFile());
        assertEquals(0, settings.getQFinished());
    }
}
