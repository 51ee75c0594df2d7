/*
 * Fixed error texts for failures in check-version, key exchange, server contact and card
 * connection, and for a second running instance.
 */
package app.reader;

public class ErrorMessages {
    public static final String CHECK_VERSION_FAILED = "An error occurred while performing Check Version";
    public static final String KEY_EXCHANGE_FAILED = "An error occurred while exchanging public keys";
    public static final String SERVER_CONTACT_FAILED = "An error occurred while contacting the server";
    /**
     * Ends with ": " so that the cause can follow it.
     */
    public static final String CARD_CONNECTION_ERROR = "Error establishing connection to the card: ";
    public static final String CARD_CHANNEL_FAILED = "Failed to get Card channel connection";
    public static final String APP_ALREADY_RUNNING = "Application already running!";

    // DesFire error messages
    public static final String APPLICATION_ID_NOT_FOUND = "Desfire ApplicationID not found";
    public static final String AUTHENTICATION_ERROR = "Desfire authentication error";
    public static final String CARD_VERSION_READ_FAILED = "Unable to read DesFire Card Version";
    public static final String CARD_UID_READ_FAILED = "Unable to read Card UID";
}
