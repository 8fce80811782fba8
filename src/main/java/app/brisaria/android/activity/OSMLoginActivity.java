/*
 * Runs the OpenStreetMap OAuth 1.0a login inside a WebView and returns the resulting access token
 * and secret to the calling activity. onCreate configures the WebView, then starts a background
 * task that creates the consumer and provider and fetches a request token; the authorization page
 * is then loaded. When the page redirects to the app's callback URL, the WebView handler
 * intercepts it. A second task exchanges the verifier for an access token and checks it with a
 * signed user-details request. The activity then ends with RESULT_OK and the token pair, or
 * RESULT_CANCELED if a step fails. Both tasks share the consumer and provider fields.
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

import app.brisaria.R;

import java.io.IOException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class OSMLoginActivity extends Activity {

  public static final String CONSUMER_KEY_BRISARIA = "YOUR_CONSUMER_KEY";
  public static final String CONSUMER_SECRET_KEY_BRISARIA = "YOUR_CONSUMER_SECRET";
  public static final String XML = "xml";
  public static final String TOKEN_SECRET = "token_secret";
  public static final String TOKEN = "token";
  private static final String TAG = OSMLoginActivity.class.getName();
  private CommonsHttpOAuthConsumer consumer;
  private CommonsHttpOAuthProvider provider;
  private WebView webview;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_osm);
    webview = (WebView) findViewById(R.id.oauth_view);

    WebSettings ws = webview.getSettings();
    ws.setUserAgentString("Chrome/56.0.0.0 Mobile");
    ws.setJavaScriptEnabled(true);

    webview.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(final WebView view, final int newProgress) {
        // WebView reports 0 to 100 while Activity.setProgress expects 0 to 10000, so 50 percent
        // becomes 5000.
        setProgress(newProgress * 100);
      }
    });

    webview.setWebViewClient(new WebViewClient() {
      public void onReceivedError(WebView view, int errorCode, String description,
                                  String failingUrl) {
        Toast.makeText(OSMLoginActivity.this, getString(R.string.oh_no) + "! " + description, Toast.LENGTH_SHORT).show();
      }
    });

    webview.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // The prefix matches the callback passed to retrieveRequestToken below, so only the final
        // redirect is handled here; returning true keeps the WebView from loading the
        // custom-scheme URL, while false lets other pages load normally.
        if (url.startsWith("openstreetmap://brisaria")) {
          // the callback URL carries the OAuth verifier, so it is not logged
          BrisariaLogger.d(TAG, "got brisaria URL");

          // fetch access token
          new AsyncTask<String, String, String>() {

            protected String doInBackground(String... params) {
              Uri uri = Uri.parse(url);
              String verifier = uri.getQueryParameter("oauth_verifier");
              try {
                String token = null;

                // Uses the request token the setup task stored in consumer; on success the
                // consumer holds the access token and secret read later in onPostExecute.
                provider.retrieveAccessToken(consumer, verifier);

                // success, let's get user
                HttpGet hget = new HttpGet("https://api.openstreetmap.org/api/0.6/user/details");

                // Signing with the new access token makes this request show the token works; any
                // status other than 200 becomes an IOException, so the method falls through to
                // return null.
                consumer.sign(hget);
                HttpClient httpClient = new DefaultHttpClient();
                try {
                  HttpResponse hResp = httpClient.execute(hget);

                  if (hResp.getStatusLine().getStatusCode() != 200) {
                    setResult(Activity.RESULT_CANCELED);
                    throw new IOException("got http error: " + hResp.getStatusLine().getReasonPhrase());
                  }
                  String revieved = EntityUtils.toString(hResp.getEntity());
                  token = revieved;
                  return token;
                } finally {
                  // Shuts down the client's connections whether the request succeeded, got an
                  // error status or threw.
                  httpClient.getConnectionManager().shutdown();
                }
              } catch (OAuthMessageSignerException e) {
                e.printStackTrace();
              } catch (OAuthNotAuthorizedException e) {
                e.printStackTrace();
              } catch (OAuthExpectationFailedException e) {
                e.printStackTrace();
              } catch (OAuthCommunicationException e) {
                e.printStackTrace();
              } catch (ClientProtocolException e) {
                e.printStackTrace();
              } catch (IOException e) {
                e.printStackTrace();
              }
              // Reached after any caught exception; a null result is what makes onPostExecute
              // cancel.
              return null;
            }

            protected void onPostExecute(String result) {
              BrisariaLogger.d(TAG, "got " + result);

              if (result == null) {
                setResult(Activity.RESULT_CANCELED);
              } else {
                Intent i = new Intent();
                // return token and result
                i.putExtra(TOKEN, consumer.getToken());
                i.putExtra(TOKEN_SECRET, consumer.getTokenSecret());

                setResult(Activity.RESULT_OK, i);
              }
              finish();
            }
          }.execute();
          return true;
        }
        return false;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
                                  String failingUrl) {
        Toast.makeText(OSMLoginActivity.this, getString(R.string.oh_no) + "! " + description, Toast.LENGTH_SHORT).show();
      }
    });

    new AsyncTask<String, String, String>() {

      @Override
      public String doInBackground(String... arg0) {
        try {

          consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY_BRISARIA, CONSUMER_SECRET_KEY_BRISARIA);
          provider = new CommonsHttpOAuthProvider(
              "https://www.openstreetmap.org/oauth/request_token",
              "https://www.openstreetmap.org/oauth/access_token",
              "https://www.openstreetmap.org/oauth/authorize");
          // Enables the 1.0a flow, in which the verifier from the callback is sent when the access
          // token is retrieved.
          provider.setOAuth10a(true);

          // Returns the authorization page URL and stores the request token and secret in
          // consumer, which the callback task relies on.
          String authUrl = provider.retrieveRequestToken(consumer, "openstreetmap://brisaria?");
          return authUrl;
        } catch (OAuthMessageSignerException e) {
          e.printStackTrace();
        } catch (OAuthNotAuthorizedException e) {
          e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
          e.printStackTrace();
        } catch (OAuthCommunicationException e) {
          e.printStackTrace();
        }
        return null;
      }

      @Override
      public void onPostExecute(String result) {

        // The user can reach the callback URL only after this load, so the callback task finds
        // consumer and provider already set.
        if (result != null)
          webview.loadUrl(result);
        else {
          // A failure to get a request token tells the user and closes the activity as cancelled.
          Toast.makeText(OSMLoginActivity.this, R.string.could_not_log_in_to_signup_osm, Toast.LENGTH_SHORT).show();
          setResult(Activity.RESULT_CANCELED);
          finish();
        }
      }

    }.execute("hej");

  }
}
