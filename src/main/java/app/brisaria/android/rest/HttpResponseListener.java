package app.brisaria.android.rest;

import org.apache.http.HttpResponse;

/**
 * Handles incoming call-backs on Asynchronous HTTP Requests.
 */
public interface HttpResponseListener {

    /**
     * Invoked when a http request successfully returns with some data
     *  
     * @param response the received response
     */
    public void onResponse(HttpResponse response);

    /**
     * Invoked when an exception occurs at client side during processing of a http request 
     * 
     * @param e the exception that occurred
     */
    public void onException(Exception e);
    
}
