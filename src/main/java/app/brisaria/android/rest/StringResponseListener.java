package app.brisaria.android.rest;

/**
 * Passes call-backs from HttpGetTask to its callers.
 */
public interface StringResponseListener {

    /** 
     * Hands the response text back to the caller.
     * @param response the text response
     */
    public void onStringResponse(String response);

    /**
     * Invoked when exception occurs at client side during http request
     * 
     * @param e exception thrown by client
     */
    public void onException(Exception e);
    
    /**
     * Invoked when response is received with an error status code
     * @param statusCode the status code received
     */
    public void onError(int statusCode);
}
