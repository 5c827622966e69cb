/*
 * Lists instruction videos with thumbnails and titles and plays one on tap. The adapter holds a
 * fixed list of three entries: a promo clip and two downloadable videos keyed by name. Tapping the
 * promo starts VideoPlayerActivity on a local, language-specific clip. Tapping another entry asks
 * VideoManager for it, drives the row's progress bar from the download callbacks, and plays the
 * video once it finishes successfully.
 */
package com.cysario.smartactive.ui.instructions.pages;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysario.smartactive.BMAApplication;
import com.cysario.smartactive.R;
import com.cysario.smartactive.VideoPlayerActivity;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.settings.AppSettings;
import com.cysario.smartactive.ui.google.BitmapWorkerTask;
import com.cysario.smartactive.video.DownloadListener;
import com.cysario.smartactive.video.VideoManager;

import java.util.ArrayList;

public class SitInstructionsFragment extends Fragment {

    /**
     * One list entry: the thumbnail and title resource ids, the key passed to VideoManager, and
     * whether it is the local promo clip.
     */
    class VideoItem {
        int thumbnailRes;
        int titleRes;
        String videoKey;
        boolean promo = false;
    }

    /**
     * The thumbnail size is read once from dimension resources and passed to every bitmap load.
     */
    class VideoListAdapter extends BaseAdapter {
        ArrayList<VideoItem> items = new ArrayList<VideoItem>();
        protected int thumbHeight = 0;
        protected int thumbWidth = 0;

        /**
         * Appends in call order, which is the order in which the rows appear.
         */
        protected void addVideo(boolean promo, int thumbRes, int titleRes, String key) {
            VideoItem item = new VideoItem();
            item.thumbnailRes = thumbRes;
            item.titleRes = titleRes;
            item.videoKey = key;
            item.promo = promo;
            items.add(item);
        }

        public VideoListAdapter() {
            Resources res = getActivity().getResources();
            thumbWidth = res.getDimensionPixelSize(R.dimen.vid_thumb_width);
            thumbHeight = res.getDimensionPixelSize(R.dimen.vid_thumb_height);

            // The promo entry sits at position 0. Its key is not used, because promo playback
            // builds its own clip name.
            addVideo(true, R.drawable.promo_vid, R.string.vid_promo, "promo");
            addVideo(false, R.drawable.vid_axiainstellen, R.string.vid_axiainstellen, "How_to_set_up_my_axia");
            addVideo(false, R.drawable.vid_gezondzitten1minuut, R.string.vid_gezondzitten1minuut, "Healthy_sitting_in_one_minute");
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // Positions double as ids, since the list is filled only in the constructor.
            return position;
        }

        public View getView(int position, View v, ViewGroup parent) {
            VideoItem item = (VideoItem) getItem(position);
            Context context = getActivity().getApplicationContext();
            Resources res = context.getResources();

            // A recycled row is reused, and only a null view inflates a new listitem_video.
            View rowLayout = v;
            if (rowLayout == null) {
                rowLayout = LayoutInflater.from(context).inflate(R.layout.listitem_video, null);
            }

            TextView txtName = (TextView) rowLayout.findViewById(R.id.txtVidName);
            txtName.setText(res.getString(item.titleRes));
            txtName.setTypeface(FontManager.getInstance().getLightFont(context));
            // Load thumbnail
            ImageView imgThumb = (ImageView) rowLayout.findViewById(R.id.imgVidThumb);
            // The thumbnail is loaded through BitmapWorkerTask on every bind, including for
            // recycled rows.
            BitmapWorkerTask.loadBitmap(item.thumbnailRes, imgThumb, thumbWidth, thumbHeight);

            return rowLayout;
        }
    }

    ListView videoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_instr_sitinstructions, container, false);
        // Bind videos to list
        videoList = (ListView) rootView.findViewById(R.id.llVideos);

        VideoListAdapter adapter = new VideoListAdapter();
        videoList.setAdapter(adapter);
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Find progress
                final ProgressBar pbProgress;

                // The progress bar is looked up in the tapped row, and each callback checks it for
                // null before use.
                pbProgress = (ProgressBar) view.findViewById(R.id.pbVidDownloadProgressbar);

                // Check type
                VideoItem item = (VideoItem) videoList.getAdapter().getItem(position);
                if (item.promo) {
                    AppSettings sets = AppSettings.getInstance(getActivity());
                    // The clip name is "promo_" followed by the app's valid language, so "en"
                    // gives "promo_en", and the extra local=1 is passed with it.
                    String language = sets.getValidLanguage();

                    Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                    videoIntent.putExtra("url", "promo_" + language);
                    videoIntent.putExtra("local", 1);
                    startActivity(videoIntent);
                } else {
                    VideoManager mgr = VideoManager.getInstance().withContext(getActivity().getApplicationContext());
                    mgr.requestVideo(item.videoKey, new DownloadListener() {
                        public void onStart(String result) {
                            if (pbProgress != null) {
                                // On start the bar is reset to 0 of 100 and shown, then onProgress
                                // applies each value as it arrives.
                                pbProgress.setMax(100);
                                pbProgress.setProgress(0);
                                pbProgress.setVisibility(View.VISIBLE);
                            }
                        }

                        public void onProgress(int value) {
                            if (pbProgress != null)
                                pbProgress.setProgress(value);
                        }

                        // The bar is hidden on completion whatever the result. Playback needs both
                        // a successful download and a non-null current activity.
                        public void onComplete(boolean result, String downloadedFor) {
                            if (pbProgress != null)
                                pbProgress.setVisibility(View.INVISIBLE);

                            if (result && BMAApplication.getCurrentActivity() != null) {
                                VideoManager.getInstance().playVideo(downloadedFor);
                            }
                        }
                    });
                }
            }
        });

        return rootView;
    }
}
