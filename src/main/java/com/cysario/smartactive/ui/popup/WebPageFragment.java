/*
 * Shows a bundled HTML page from the app's assets in a WebView, chosen by the "url" argument, with
 * an optional "title" argument. onCreateView binds the title and the WebView, and onResume reads
 * the arguments and calls loadPage. loadPage configures the WebView, reads the page file for the
 * current language, inserts the shared inject.html before </head>, and loads the result as a
 * string. Links starting with tel, mailto or goto are handed to other apps through intents instead
 * of loading in the WebView.
 */
package com.cysario.smartactive.ui.popup;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cysario.smartactive.R;
import com.cysario.smartactive.helpers.FontManager;
import com.cysario.smartactive.settings.AppSettings;

import java.io.IOException;
import java.io.InputStream;

public class WebPageFragment extends Fragment {

    protected WebView webView;
    protected TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getApplicationContext();
        FontManager fontManager = FontManager.getInstance();
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        titleView = (TextView)view.findViewById(R.id.txtWebviewTitle);
        webView = (WebView)view.findViewById(R.id.wvBrowser);

        titleView.setTypeface(fontManager.getRegularFont(context));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the page is read and loaded again each time the fragment
        // returns to the front.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Read content
            String url = arguments.getString("url", "");
            // An empty or absent url leaves the WebView blank, while the title is still handled.
            if (!url.isEmpty()) {
                loadPage(url);
            }

            // Read optional title
            if (!arguments.getString("title", "").isEmpty()) {
                titleView.setText(arguments.getString("title", ""));
            } else {
                // With no title, the header view is removed from the layout rather than left
                // empty.
                titleView.setVisibility(View.GONE);
            }
        }
    }

    protected void loadPage(String url) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings settings = webView.getSettings();
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkLoads(false);
        settings.setBlockNetworkImage(false);
        settings.setMediaPlaybackRequiresUserGesture(true);

        webView.setWebViewClient(new IntentUrlWebViewClient());
        webView.setWebChromeClient(new FullscreenChromeClient());
        // The url argument is only a page name that readPage looks up in the assets, not a web
        // address.
        webView.loadDataWithBaseURL("fake://not",
                readPage(url), "text/html", null, null);
    }

    protected String readPage(String pageName) {
        String htmlText;
        try {
            // Example: page name "help" with language "nl" opens the asset html/nl/help.html; the
            // language comes from getValidLanguage.
            InputStream stream = getActivity().getAssets().open(
                    "html/" + AppSettings.getInstance(getActivity().getApplicationContext()).getValidLanguage() + "/" + pageName + ".html");
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            htmlText = injectHead(new String(data));
        } catch (IOException ex) {
            // A missing file gives a short inline HTML notice naming the page instead of an
            // exception, and no head injection is done.
            htmlText = "<br/><br/><br/><br/><center>Content niet gevonden:<br/><br/><b style=\"color: maroon\">" + pageName + "</b></center>";
        }
        return htmlText;
    }

    protected String injectHead(String htmlText) {
        try {
            InputStream stream = getActivity().getAssets().open("html/inject.html");
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            // The snippet is placed before every </head> occurrence, and a page without </head> is
            // returned unchanged.
            return htmlText.replace("</head>", new String(data) + "</head>");
        } catch (IOException ioEx) {
            // If inject.html cannot be read, the page is shown without it.
            return htmlText;
        }
    }

    private class IntentUrlWebViewClient extends WebViewClient {
        private final String contentScheme = "content:";
        private final String titleQuery = "?title=";

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was handled and must not be loaded; only
            // unmatched URLs fall through to normal loading.
            boolean handled = true;
            if (url.startsWith("tel")) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(phoneIntent);
            } else if (url.startsWith("mailto")) {
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                // The scheme is cut off and a leading colon dropped, so both mailto:name and
                // mailtoname give the address name.
                String address = url.substring("mailto".length());
                if (address.startsWith(":")) {
                    address = address.substring(1);
                }
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact");
                mailIntent.putExtra(Intent.EXTRA_TEXT, "Uw bericht");
                mailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(mailIntent, "Kies een e-mail programma :"));
            } else if (url.startsWith("goto")) {
                int start = "goto".length() + 1; // skip the prefix and its separator
                Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(start)));
                startActivity(mainIntent);
            } else {
                handled = false;
            }
            return handled;
        }
    }

    private class FullscreenChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Custom (fullscreen) views are not shown
        }
    }
}
