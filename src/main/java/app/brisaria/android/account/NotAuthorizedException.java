package app.brisaria.android.account;

public class NotAuthorizedException extends Exception {

    /**
     * The message is passed to super, so getMessage() returns it for this constructor.
     */
    public NotAuthorizedException(String message) {
        super(message);
    }

    public NotAuthorizedException(String message, Exception e) {
        super(message, e);
    }
}
