/*
 * Covers help-video fetching through the VideoManager singleton against a local VideoHostStub. The
 * stub serves files from stubs/test/videohost, and its base URL reaches the app through the
 * smartactive.videohost system property, set at the start of each test and cleared in finally. The
 * first test walks the user path. With no Wi-Fi a popup appears; on Wi-Fi a download prompt
 * appears, the test sleeps and idles until the listener reports, and the stored file is played
 * through VideoPlayerActivity and read back via VideoContentProvider. The other tests check a
 * download when the host sends no length, and that writing through the provider leaves a file
 * unchanged.
 */
package com.cysario.smartactive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.stubs.VideoHostStub;
import com.cysario.smartactive.video.DownloadListener;
import com.cysario.smartactive.video.VideoContentProvider;
import com.cysario.smartactive.video.VideoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class HelpVideoTest {

    /**
     * Video id used in requests and file names, e.g. nl_<ID>.mp4 on the device and <ID>_nl.mp4 on
     * the host.
     */
    static final String ID = "How_to_set_up_my_axia";

    static void setWifi(Context context, boolean connected) {
        // Both the detailed and the plain state follow the flag, so connected and disconnected
        // Wi-Fi look consistent to any check.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The type name is set by reflection because the download prompt text is formatted with it
        // and asserted as "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing first drops any preset networks, so only this Wi-Fi entry is seen.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /**
     * Copies the stream in 4 KB chunks until read returns -1 at its end.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        // Not closed: closing a ParcelFileDescriptor stream under Robolectric needs --add-opens java.base/java.io
        return out.toByteArray();
    }

    @Test
    public void videoIsAskedForDownloadedFromHostAndPlayed() throws Exception {
        final MainActivity a = HelpScreensTest.startMain();
        AppSettings settings = AppSettings.getInstance(a);
        settings.setLanguage("nl");
        settings.saveSettings(false);
        // Listener calls are recorded in order; the expected list is a start followed by one
        // completion carrying true and the id.
        final List<String> events = new ArrayList<>();
        final DownloadListener listener = new DownloadListener() {
            @Override
            public void onStart(String message) {
                events.add("start");
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete(boolean success, String message) {
                events.add("complete " + success + " " + message);
                // On success the message is the video id, handed back to playVideo so the player
                // starts.
                if (success)
                    VideoManager.getInstance().playVideo(message);
            }
        };
        // The host answers only after asking for the same video again, while it is downloading
        final boolean[] secondRequest = {true};
        // The stub runs each request through this executor, which first asks for the same video
        // again; secondRequest starts true, so ending false shows the executor ran and a repeat
        // request during the download returned false.
        VideoHostStub host = new VideoHostStub(new File("stubs/test/videohost"), 0, new Executor() {
            @Override
            public void execute(Runnable command) {
                secondRequest[0] = VideoManager.getInstance().requestVideo(ID, listener);
                command.run();
            }
        }).start();
        // The base URL points at the App-video folder; the served file is App-video/nl/<ID>_nl.mp4
        // below it.
        System.setProperty("smartactive.videohost", host.baseUrl("App-video"));
        try {
            VideoManager manager = VideoManager.getInstance().withContext(a.getApplicationContext());

            // No connection: a popup says so
            setWifi(a, false);
            // Without a connection requestVideo returns false and shows the no-connection text
            // popup.
            assertFalse(manager.requestVideo(ID, listener));
            Dialog noConnection = ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.video_download_noconnection),
                    ((TextView) noConnection.findViewById(R.id.txtMsg)).getText().toString());
            noConnection.dismiss();

            // On WIFI the user is asked first, then the video is downloaded and played
            setWifi(a, true);
            // On Wi-Fi it returns true and shows a prompt naming the network type.
            assertTrue(manager.requestVideo(ID, listener));
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.video_download_request, "WIFI"),
                    ((TextView) ask.findViewById(R.id.txtVid)).getText().toString());
            ask.findViewById(R.id.btnVidDownload).performClick();
            assertFalse(ask.isShowing());
            // Polls up to 500 times at 10 ms, about five seconds; sleeping lets the download
            // proceed, and idling runs its main-thread callbacks; it stops once two events arrive.
            for (int i = 0; i < 500 && events.size() < 2; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("[start, complete true " + ID + "]", events.toString());
            assertFalse(secondRequest[0]);

            // The stored name puts the language first (nl_<ID>.mp4), while the host's puts it last
            // under a language folder.
            File stored = new File(a.getFilesDir(), "nl_" + ID + ".mp4");
            byte[] served = Files.readAllBytes(new File("stubs/test/videohost/App-video/nl/" + ID + "_nl.mp4").toPath());
            assertArrayEquals(served, Files.readAllBytes(stored.toPath()));

            Intent play = shadowOf(a).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(stored.getAbsolutePath(), play.getStringExtra("url"));
            VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
            // The player gets a content URI under the provider's authority, not the file path;
            // reading it through the resolver must give the served bytes.
            Uri uri = Uri.parse(shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
            assertEquals("com.cysario.smartactive.videocontent", uri.getAuthority());
            assertArrayEquals(served, read(a.getContentResolver().openInputStream(uri)));

            // A video already on the device plays at once
            assertTrue(manager.requestVideo(ID, listener));
            // The same dialog object means no new prompt appeared; the next started activity plays
            // the stored file directly.
            assertSame(ask, ShadowDialog.getLatestDialog());
            assertEquals(stored.getAbsolutePath(), shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        } finally {
            System.clearProperty("smartactive.videohost");
            host.stop();
        }
    }

    /** A host that announces no length: the whole video is kept and the download succeeds. */
    @Test
    public void videoDownloadsWithoutAnnouncedLength() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        VideoHostStub host = new VideoHostStub(new File("stubs/test/videohost"), 0, null);
        // Set before start so the stub sends responses without a length.
        host.noLength = true;
        System.setProperty("smartactive.videohost", host.start().baseUrl("App-video"));
        try {
            VideoManager manager = VideoManager.getInstance().withContext(app);
            final List<Boolean> done = new ArrayList<>();
            manager.startDownload(ID, new DownloadListener() {
                public void onStart(String message) { }
                public void onProgress(int progress) { }
                public void onComplete(boolean success, String message) {
                    done.add(success);
                }
            });
            // Same polling bound of about five seconds, ending at the first completion.
            for (int i = 0; i < 500 && done.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("[true]", done.toString());
            // The language folder and file prefix come from getVideoLocale, so the paths follow
            // whatever locale the fresh app reports.
            String lang = manager.getVideoLocale();
            assertArrayEquals(Files.readAllBytes(new File("stubs/test/videohost/App-video/" + lang + "/" + ID + "_" + lang + ".mp4").toPath()),
                    Files.readAllBytes(new File(app.getFilesDir(), lang + "_" + ID + ".mp4").toPath()));
        } finally {
            System.clearProperty("smartactive.videohost");
            host.stop();
        }
    }

    /** The video provider is read-only: a caller that opens a video to write cannot change it. */
    @Test
    public void videoProviderDescriptorsAreReadOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File video = new File(app.getFilesDir(), "en_clip.mp4");
        // Three known bytes are written straight to the file the provider will open.
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        // Opens the video for writing through the provider; an IOException from the write is
        // ignored, and either way the file must keep its original bytes.
        OutputStream out = app.getContentResolver().openOutputStream(VideoContentProvider.buildVideoUri(video.getAbsolutePath()));
        try {
            out.write(new byte[] {9, 9, 9});
        } catch (IOException expected) {
        }
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(video.toPath()));
    }
}
