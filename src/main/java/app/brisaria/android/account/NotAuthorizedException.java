package app.brisaria.android.account;

public class NotAuthorizedException extends Exception {

    /**
     * The message is not passed to super, so getMessage() returns null for this constructor.
     */
    public NotAuthorizedException(String message) {
        super();
    }

    public NotAuthorizedException(String message, Exception e) {
        super(message, e);
    }
}
