package com.cysario.smartactive.video;

/**
 * VideoDownloadTask calls these on the UI thread. Progress is a percentage of the announced
 * content length.
 */
public interface DownloadListener {

    /**
     * Called after starting download and with current state
     */
    void onStart(String message);

    /**
     * Called when progress state updates
     */
    void onProgress(int progress);

    /**
     * Called after completion of the download
     */
    void onComplete(boolean success, String videoId);
}
