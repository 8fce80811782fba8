package app.brisaria.android.account;

/**
 * Provides constants that are used for various account-related operations
 */
public class BrisariaAccountConstants {

    /**
     * Account type string.
     */
    public static final String ACCOUNT_TYPE_BRISARIA = "com.brisaria";

    /**
     * The read only authtoken type string.
     */
    public static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";


    /**
     * The Authenticator's facade to the authentication service.
     */
    public static final BrisariaServerFacade sServerAuthenticate = new BrisariaServerFacade();

    /**
     * The full access authtoken type string.
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
    /**
     * Label of the full access authtoken type.
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to a Brisaria account";

    /**
     * Label of the read only authtoken type.
     */
    public static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to a Brisaria account";

    /**
     * Sync authority enabled per account in LoginTask.finishLogin. The two token type strings
     * above are the only ones AccountAuthenticator.getAuthToken accepts.
     */
    public static final String AUTHORITY_PICTUREUPLOAD = "com.brisaria.provider.pictureupload";
}
