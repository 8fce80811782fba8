/*
 * A fragment records an "Opened Browser" event each time its view is requested, then shows the
 * page in url in a WebView with JavaScript and DOM storage enabled. The inflated view is cached in
 * a field, so later calls return it without inflating or loading again.
 */
package app.brisaria.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.brisaria.R;
import app.brisaria.android.service.MixPanel;

/**
 * Fragment showing a web page in a WebView.
 */
public class BrowserFragment extends Fragment {

    private final static String TAG = BrowserFragment.class.getName();
    private View view;
    /**
     * Public so it can be set before the first onCreateView; changing it afterwards has no effect,
     * because the cached view is never reloaded.
     */
    public String url = "http://www.brisaria.com";
    private WebView webView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MixPanel.track(getActivity(), "Opened Browser");

        // Reuses the view from an earlier call, which keeps the WebView's loaded page instead of
        // starting over.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.browser_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Force links and redirects to open in the WebView instead of in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return view;
    }
}
