/*
 * Runs the ArcGIS OAuth authorization-code login in a full-screen WebView and returns the access
 * token to the calling activity. The WebView loads the authorize page. When the page navigates to
 * a URL containing "approval", the code query parameter is taken and a background task exchanges
 * it for a token with a plain GET. It parses the JSON with Gson and finishes with RESULT_OK and
 * the token in the ACCESS_TOKEN extra. Any failure during the exchange finishes with
 * RESULT_CANCELED instead.
 */
package app.brisaria.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

public class ArcGISLoginActivity extends Activity {
    private final static String TAG = ArcGISLoginActivity.class.getName();
    /**
     * Extra key for the token in the result Intent; it matches the field name read from the token
     * JSON.
     */
    public static final String ACCESS_TOKEN = "access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            // WebView reports progress from 0 to 100 while Activity.setProgress expects 0 to
            // 10000, so 50 percent becomes 5000.
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                activity.setProgress(progress * 100);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }
        });



        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean answer = true;

                // Only the approval redirect is intercepted and consumed by returning true; every
                // other URL returns false so the WebView loads it itself.
                if(url.contains("approval")) {
                    String code = Uri.parse(url).getQueryParameter("code");
                    BrisariaLogger.d(TAG, "esri auth code received");

                    new AsyncTask <Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Exchange the authorization code for an access token.
                            // The request returns a json with the access token.

                            try {
                                URL getTokenUrl = new URL(" https://www.arcgis.com/sharing/oauth2/token?client_id=ARCGIS_CLIENT_ID&grant_type=authorization_code&redirect_uri=urn:ietf:wg:oauth:2.0:oob&code=" + code);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(getTokenUrl.openStream()));
                                String tokenJson = "";
                                // The reader is closed in finally even when reading a line throws,
                                // and that exception then falls through to the cancel path.
                                try {
                                    String token;
                                    while ((token = reader.readLine()) != null)
                                        tokenJson += token;
                                } finally {
                                    reader.close();
                                }

                                // The response is parsed into a raw Map. A missing access_token
                                // yields null and the explicit throw routes it to the cancel path;
                                // a value that isn't a string fails the cast and takes the same
                                // path.
                                Map tokenMap = new Gson().fromJson(tokenJson, Map.class);
                                String esriToken = (String) tokenMap.get("access_token");
                                if (esriToken == null)
                                    throw new IllegalStateException("No access token in token response");
                                BrisariaLogger.d(TAG, "Arcgis access token received");

                                // Return the token
                                Intent intent = getIntent();
                                intent.putExtra(ACCESS_TOKEN, esriToken);
                                setResult(RESULT_OK, intent);
                                finish();

                            } catch (Exception e) {
                                BrisariaLogger.e(TAG, "ESRI login wrong", e);
                                Intent intent = getIntent();
                                setResult(RESULT_CANCELED, intent);
                                finish();
                            }

                            return null;
                        }
                    }.execute();

                } else {
                    answer = false; // let the webview load the page.
                }
                return answer;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

        });

        // Both clients are set before the first load, so the authorize flow's redirect is
        // intercepted from the start.
        setContentView(webView);


        // Load the authorize url
        webView.loadUrl("https://www.arcgis.com/sharing/rest/oauth2/authorize?" +
                "client_id=ARCGIS_CLIENT_ID&redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code");
    }
}
