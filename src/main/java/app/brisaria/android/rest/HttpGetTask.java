/*
 * Runs one HTTP GET on an AsyncTask worker thread and reports the outcome through a
 * StringResponseListener. doInBackground takes the URL in params[0] and an optional bearer token
 * in params[1], escapes the URL, sends the request, and routes the response or any exception
 * through this class's own HttpResponseListener methods. onResponse sorts by status code: success
 * codes have their body read as text and passed to onStringResponse, other codes go to onError.
 * All listener callbacks therefore run on the worker thread, not the UI thread.
 */
package app.brisaria.android.rest;

import android.os.AsyncTask;

import app.brisaria.android.activity.BrisariaLogger;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Handles an Asynchronous HTTP Get request. Stores and retrieves response
 * received from request.
 */
public class HttpGetTask extends AsyncTask<String, Integer, Void> implements HttpResponseListener {

    private static final String TAG = HttpGetTask.class.getCanonicalName();
    private StringResponseListener stringResponseListener;
    private HttpResponseListener responseListener;

    private DefaultHttpClient http;

    public HttpGetTask() {
        // Callbacks go through the HttpResponseListener interface on this object, so a subclass
        // overriding onResponse or onException changes how results are handled.
        responseListener = this;
    }

    /**
     * Constructor.
     *
     * @param listener listening for incoming call-backs from request
     */
    public HttpGetTask(StringResponseListener listener) {
        if (listener == null)
            throw new NullPointerException("Listener is null");

        stringResponseListener = listener;
        responseListener = this;
    }

    /**
     * Needed with the no-argument constructor: the listener must be set before execute(), because
     * doInBackground throws while it is still null.
     */
    protected void setStringResponseListener(StringResponseListener stringResponseListener) {
		this.stringResponseListener = stringResponseListener;
	}

    @Override
    protected Void doInBackground(String... params) {
        if (stringResponseListener == null)
            throw new IllegalArgumentException("Listener must be set before executing task");

        http = new DefaultHttpClient();

        // check for url
        if (params[0] == null) {
            responseListener.onException(new Exception("uri was null"));
            return null;
        }

        try {
            HttpGet request = createRequest(params);
            // add any headers
            setHeader(request, params);

            HttpResponse response = http.execute(request);
            responseListener.onResponse(response);

        } catch (IOException e) {
            BrisariaLogger.d(TAG, "Exception while executing http get: " + e);
            responseListener.onException(e);
        } catch (Exception e) {
            BrisariaLogger.d(TAG, "Exception while executing http get: " + e);
            responseListener.onException(e);
        }

        return null;
    }

    protected HttpGet createRequest(String[] params) {

        final String urlString = params[0];
        final String escapedUrl = convertToURLEscapingIllegalCharacters(urlString);
        BrisariaLogger.d(TAG, "url: " + escapedUrl);
        HttpGet request = new HttpGet(escapedUrl);

        return request;
    }

    public String convertToURLEscapingIllegalCharacters(
            String urlString) {
        try {
            String decodedURL = URLDecoder.decode(urlString, "UTF-8");
            URL url = new URL(decodedURL);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(),
                    url.getHost(), url.getPort(), url.getPath(),
                    url.getQuery(), url.getRef());
            url = uri.toURL();
            return url.toString();
        } catch (Exception ex) {
            BrisariaLogger.e(TAG, "url encoding error", ex);
            return null;
        }
    }

    protected void setHeader(HttpGet request, String[] params) {
        if (params != null && params.length > 1) {
            // params[1], when present, is sent as a bearer token in the Authorization header.
            request.setHeader("Authorization",
                    "Bearer " + params[1]);
        }
    }

    protected void handleResponse(HttpResponse response) {

        String text;
        try {
            text = new String(EntityUtils.toString(response.getEntity())
                    .getBytes("UTF-8"), "UTF-8");
            BrisariaLogger.v(TAG, text);

            stringResponseListener.onStringResponse(text);

        } catch (IOException e) {
            BrisariaLogger.d(TAG, e.toString());
            onException(e);
        } catch (JsonSyntaxException e) {
            BrisariaLogger.d(TAG, e.toString());
            onException(e);
        }
    }

    @Override
    public void onResponse(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        BrisariaLogger.d(TAG, "onResponse() " + statusCode);

        switch (statusCode) {
            // successful
            case HttpStatus.SC_OK:
            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_ACCEPTED:
            // Only 200, 201, 202 and 204 count as success; any other code, including other 2xx
            // codes, reaches onError with the raw status.
            case HttpStatus.SC_NO_CONTENT:
                handleResponse(response);
                break;
            default:
                stringResponseListener.onError(statusCode);
                break;
        }
    }

    @Override
    public void onException(Exception e) {
        BrisariaLogger.d(TAG, "onException() " + e);
        stringResponseListener.onException(e);
    }
}
