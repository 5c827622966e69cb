package com.cysario.smartactive.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.R;
import com.cysario.smartactive.VideoPlayerActivity;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.popup.TextPopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton holding the last context given through withContext and the ids currently being
 * downloaded.
 */
public class VideoManager {

    private static VideoManager instance = new VideoManager();
    private Context context;
    /**
     * requestVideo refuses any id listed here. Entries are added and removed by the download task.
     */
    private List<String> activeDownloads = Collections.synchronizedList(new ArrayList<String>());

    private VideoManager() {
    }

    public static VideoManager getInstance() {
        if(instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    /**
     * Replaces the shared context for every later call. Set it before requestVideo, startDownload
     * or any file lookup.
     */
    public VideoManager withContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Plays a video file when available
     * @return  True if succeeded, otherwise false
     */
    public boolean playVideo(String id) {
        // Returns false only when launchPlayer throws. A missing activity returns early and still
        // counts as success.
        try {
            launchPlayer(id);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads or plays video file
     * @param id         Video identifier without locale (locale and .mp4 will be added automatically)
     * @param listener  Download progress and success listener
     * @return True when a download dialog is shown or the video is played.
     * False when the video is already downloading or no suitable connection
     * is available, in the latter case a popup is shown.
     */
    public boolean requestVideo(String id, DownloadListener listener) {
        // The order is: skip ids already downloading, play local files, and only then consider the
        // connection.
        if(!activeDownloads.contains(id)) {
            if(!isDownloaded(id)) {
                String networkType = getNetworkType();
                // Only WIFI or 4G allow a download. Comparing against the constants avoids a null
                // check, since getNetworkType returns null otherwise.
                if("4G".equals(networkType) || "WIFI".equals(networkType))
                    VideoRequestDialog.showRequestDialog(BMAApplication.getCurrentActivity(), id, networkType, listener);
                else {
                    TextPopup.showTextPopup(BMAApplication.getCurrentActivity(),
                            context.getResources().getString(R.string.video_download_noconnection));
                    return false;
                }
            } else {
                try {
                    // A failed launch is only logged; the call still returns true.
                    launchPlayer(id);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    public VideoManager unmarkDownloading(String id) {
        activeDownloads.remove(id);
        return this;
    }

    public VideoManager markDownloading(String id) {
        activeDownloads.add(id);
        return this;
    }

    public void startDownload(String id, DownloadListener listener) {
        // Parameters go in the order doInBackground expects: id, then URL. The task keeps this
        // context even if withContext changes later.
        VideoDownloadTask dl = new VideoDownloadTask(context);
        dl.setListener(listener)
            .execute(id, getDownloadUrl(id));
    }

    /**
     * Launches a video player and attempts to play a video
     */
    public void launchPlayer(String id) {
        // The intent is built with the field's context but started from the current activity.
        final Activity activity = BMAApplication.getCurrentActivity();
        if(activity==null) {
            Log.i("VIDEOMANAGER", "Unable to playvideo, mainactivity not active!");
            return;
        }

        File video = getVideoFile(id);
        Log.d("VIDEOMANAGER", "doPlayVideo " + video.getAbsolutePath());

        Intent intent = new Intent(this.context, VideoPlayerActivity.class);
        intent.putExtra("url", video.getAbsolutePath());
        activity.startActivity(intent);
    }

    /**
     * Returns current connection type
     * @return  Network connection type
     */
    protected String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if(cm != null) {
            NetworkInfo[] ni = cm.getAllNetworkInfo();
            for(NetworkInfo n : ni) {
                // The first connected WIFI wins. Mobile counts only for LTE or HSPA+; other mobile
                // types keep the scan going and end in null.
                if ("WIFI".equals(n.getTypeName()) && n.isConnected())
                    return "WIFI";
                else if ("MOBILE".equals(n.getTypeName()) && n.isConnected()) {
                    if(tm!=null && (tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE || tm.getNetworkType()==TelephonyManager.NETWORK_TYPE_HSPAP))
                        return "4G";
                }
            }
        }

        return null;
    }

    /**
     * Class that downloads the given video url
     * to internal storage and notifies of the progress
     */
    private class VideoDownloadTask extends AsyncTask<String, Integer, Boolean> {
        Context context;
        boolean cancelled = false;
        String videoId = "";

        DownloadListener listener = null;

        public VideoDownloadTask(Context context) {
            this.context = context;
        }

        public VideoDownloadTask setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        private void deleteFile(String id) {
            Log.d("VIDEOMANAGER", "Removing download...");
            try {
                File file = getVideoFile(id);
                if(file != null && file.exists())
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            //Params order = id, downloadurl

            if(sUrl.length != 2)
                return false;

            this.videoId = sUrl[0];
            OutputStream output = null;
            InputStream input = null;
            String localFileName = null;
            try {
                // For example, language "en" and id "neck" give "en_neck.mp4".
                localFileName = getVideoFile(videoId).getName();
            } catch(Exception e) {
                e.printStackTrace();
            }

            String videoDownloadUrl = sUrl[1];
            HttpURLConnection connection = null;
            // Marked before any I/O and unmarked in finally, so every exit path clears the mark.
            VideoManager.getInstance().markDownloading(videoId);
            try {
                // The output file is created before the request. This is why the failure path
                // deletes it.
                output = context.openFileOutput(localFileName, Context.MODE_WORLD_READABLE);
                connection = (HttpURLConnection) new URL(videoDownloadUrl).openConnection();

                connection.setDoInput(true);
                connection.connect();
                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    input = connection.getInputStream();
                    long total = 0; int count; byte[] data = new byte[4096];
                    // Progress is published only for a positive length; -1 means the length is
                    // unknown. With 1,000,000 bytes announced and 250,000 read, it reports 25.
                    // total is a long, so total * 100 cannot overflow.
                    int contentLength = connection.getContentLength();
                    while ((count = input.read(data)) != -1) {
                        // Checked once per 4096-byte chunk. The throw lands in the generic catch,
                        // which deletes the partial file.
                        if(isCancelled()) {
                            this.cancelled = true;
                            throw new Exception("Download Canceled");
                        }
                        total += count;

                        output.write(data, 0, count);
                        if(contentLength > 0)
                            publishProgress((int) (total * 100 / contentLength));
                    }
                    input.close();

                    // When the received byte count differs from the announced length, the file is
                    // removed. With no length announced (-1) there is nothing to compare.
                    if(cancelled || (contentLength != -1 && contentLength != total)) {
                        deleteFile(this.videoId);
                        return false;
                    }
                } else {
                    throw new Exception("Unable to open connection");
                }
            } catch (FileNotFoundException e1) {
                // Not-found errors return false without deleting the file.
                Log.i("VIDEOMANAGER", "FileNotFoundException videodownloader: " + e1.getMessage());
                e1.printStackTrace();
                return false;
            } catch (Exception e) {
                Log.i("VIDEOMANAGER", "Exception videodownloader: " + e.getMessage());
                deleteFile(this.videoId);

                e.printStackTrace();
                return false;
            } finally {
                try {
                    // Unmarked first so it still happens if one of the closes throws.
                    VideoManager.getInstance().unmarkDownloading(videoId);
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                    if (connection != null)
                        connection.disconnect();
                } catch(IOException e) {
                    Log.i("VIDEOMANAGER", "IOException videodownloader: " + e.getMessage());
                }
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work starts.
            if(listener != null)
                listener.onStart("");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(listener != null)
                listener.onComplete(result, this.videoId);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if(listener != null)
                listener.onProgress(values[0]);
        }
    }

    /**
     * Returns file object of given file name
     */
    protected File getVideoFile(String id) {
        // Null when no context is set. Callers such as isDownloaded catch the resulting exception.
        if(this.context == null)
            return null;

        return new File(context.getFilesDir(), getFileName(id));
    }

    /**
     * Returns the file name for given video context identifier
     * @param videoIdentifier   Video identifier (without locale,
     *                          LANGUAGE_ prefix and .mp4 will be added automatically)
     * @return  File name
     */
    protected String getFileName(String videoIdentifier) {
        // The locale comes first here, but after the id in the download URL. For example,
        // "en_neck.mp4" is stored locally, while "neck_en.mp4" is fetched from folder "en".
        return getVideoLocale() + "_" + videoIdentifier  + ".mp4";
    }

    /**
     * Returns video url of the given context identifier
     * @param videoIdentifier   Video identifier (without locale suffix,
     *                          _LANGUAGE.mp4 will be added automatically)
     * @return  Web url
     */
    protected String getDownloadUrl(String videoIdentifier) {
        String locale = getVideoLocale();
        return System.getProperty("smartactive.videohost", "https://www.videohost.example/App-video/") + locale + "/" +
                videoIdentifier + "_" + locale + ".mp4";
    }

    /**
     * Checks if file is downloaded and readable
     * @param id Video identifier
     * @return True when exists
     */
    protected boolean isDownloaded(String id) {
        try {
            // Existence alone counts. An exception, such as one from a missing context, yields
            // false.
            return getVideoFile(id).exists();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getVideoLocale() {
        // Read through the current shared context, so the file name and URL follow the language
        // set at call time.
        return AppSettings.getInstance(context).getValidLanguage();
    }
}
