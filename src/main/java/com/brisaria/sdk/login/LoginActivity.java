/*
 * Runs the SDK's sign-in flow inside a WebView. onCreate builds an authorization URL from the
 * app's manifest metadata, wipes WebView storage and caches, and loads that URL. Each navigation
 * is compared with the encoded callback URL kept in callbackUrl; on a match the access_token query
 * value goes to MAPApiManager to fetch the current user, with this activity as observer.
 * apiCallFinished or apiCallFailed then set the activity result and finish, and
 * MAPLoginManager.handleLoginResult reads it back under BRISARIA_LOGIN_REQUEST.
 */
package com.brisaria.sdk.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.brisaria.sdk.MAPApiManager;
import com.brisaria.sdk.MAPApiObserver;
import com.brisaria.sdk.R;
import com.brisaria.sdk.databinding.LoginActivityBinding;
import com.brisaria.sdk.internal.BrisariaLogger;
import com.brisaria.sdk.user.CurrentUserRepository;
import com.brisaria.sdk.user.MAPUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Hosts the Brisaria sign-in page in a WebView. It catches the redirect to the app's callback
 * URL, then returns the fetched user to the caller through setResult.
 */
public class LoginActivity extends AppCompatActivity implements MAPApiObserver {

    /**
     * Space-separated scopes; getUrl URL-encodes the whole string, turning each space into a plus
     * sign, before it goes into the auth URL.
     */
    private static final String SCOPES = "user:email user:read user:write public:write public:upload private:read private:write private:upload";
    /**
     * Request code that MAPLoginManager.login starts this activity with and handleLoginResult
     * matches on.
     */
    static final int BRISARIA_LOGIN_REQUEST = 123;
    static final String BRISARIA_LOGGED_IN_USER = "BRISARIA_LOGGED_IN_USER";

    /**
     * Set by getUrl in URL-encoded form and later matched against encoded navigation URLs; it
     * stays null until getUrl reads the metadata.
     */
    private String callbackUrl;
    private LoginActivityBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.login_activity);

        // getUrl runs before the WebView client is installed because it sets callbackUrl, which
        // shouldOverrideUrlLoading compares against.
        String url = getUrl();

        initWebView(binding.loginWebview);
        binding.loginWebview.loadUrl(url);
    }

    /**
     * url stays null when the package lookup fails, the metadata bundle is missing, or encoding
     * throws; the caller loads whatever is returned.
     */
    private String getUrl() {
        try {
            String url = null;

            PackageManager packageManager = null;
            ApplicationInfo applicationInfo = null;
            packageManager = this.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);

            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {

                callbackUrl = bundle.getString("com.brisaria.sdk.BrisariaCallbackURL");
                String clientId = bundle.getString("com.brisaria.sdk.BrisariaClientId");

                // Ensure that the URL contains ://
                if (!callbackUrl.contains("://")) {
                    callbackUrl = callbackUrl + "://";
                }

                try {
                    callbackUrl = URLEncoder.encode(callbackUrl, "UTF-8");
                    clientId = URLEncoder.encode(clientId, "UTF-8");

                    final String authUrlFormatString = "https://www.brisaria.com/" + LoginActivity.this.getString(R.string.auth_url_params);
                    // The auth_url_params format string is filled, in order, with the encoded
                    // scopes, the encoded callback URL and the encoded client id.
                    url = String.format(authUrlFormatString,
                            URLEncoder.encode(SCOPES, "UTF-8"),
                            callbackUrl,
                            clientId);
                } catch (UnsupportedEncodingException e) {
                    BrisariaLogger.e("SDK", "Error while trying to get the URL for login", e);
                }
            }
            return url;
        } catch (PackageManager.NameNotFoundException e) {
            BrisariaLogger.e("SDK", "Error while trying to get the metadata including the URL the login", e);
        }
        return null;
    }

    private void initWebView(final WebView webview) {

        final int version = Build.VERSION.SDK_INT;

        // Stored web data, history, form data and cache are wiped first so nothing left by an
        // earlier sign-in is reused.
        WebStorage.getInstance().deleteAllData();
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webview.clearHistory();
        webview.clearFormData();
        webview.clearCache(true);
        webview.clearMatches();
        webview.clearHistory();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setSaveFormData(false);

        initWebViewClient(webview);
        initLogging(webview);
    }

    private void initLogging(WebView webview) {
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm != null) {
                    Log.d("SDK", cm.message() + " -- From line "
                            + cm.lineNumber() + " of "
                            + cm.sourceId());
                }
                // Returning true marks each console message as handled once it is written to
                // logcat with its source and line.
                return true;
            }
        });
    }

    private void initWebViewClient(WebView webview) {
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String encodedUrlString = null;
                try {
                    encodedUrlString = java.net.URLEncoder.encode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Returning true on a match stops the WebView from loading the callback URL; any
                // other URL returns false and loads normally.
                if (encodedUrlString.contains(callbackUrl)) {

                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                    // Lets getValue return parameters never registered with the sanitizer, such as
                    // access_token and expires_in.
                    sanitizer.setAllowUnregisteredParamaters(true);

                    sanitizer.parseUrl(url);

                    String accessToken = sanitizer.getValue("access_token");
                    String tokenExpires = sanitizer.getValue("expires_in");

                    showProgressDialog();

                    // The fetch reports back through apiCallFinished or apiCallFailed on this
                    // activity, which set the result and finish it.
                    MAPApiManager.getInstance().fetchCurrentUser(LoginActivity.this, accessToken, LoginActivity.this);

                    dismissProgressDialog();

                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar follows page loads: shown when a page starts, hidden when it
                // finishes or fails to load.
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgressDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                dismissProgressDialog();
            }
        });
    }

    private void showProgressDialog() {
        binding.progressBar.setVisibility(View.VISIBLE);
    }

    private void dismissProgressDialog() {
        // INVISIBLE hides the bar but keeps its layout space, so the page does not shift.
        binding.progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void apiCallFailed() {
        dismissProgressDialog();

        // An empty intent with RESULT_CANCELED makes handleLoginResult call loginCanceled.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void apiCallFinished() {
        dismissProgressDialog();

        // The user is read back from the repository and returned under BRISARIA_LOGGED_IN_USER,
        // the key handleLoginResult reads.
        MAPUser brisariaLoggedInUser = CurrentUserRepository.read(this);

        Intent result = new Intent();
        result.putExtra(BRISARIA_LOGGED_IN_USER, brisariaLoggedInUser);

        // RESULT_OK makes handleLoginResult cast the extra back to MAPUser and pass it to
        // loginCompleted.
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
