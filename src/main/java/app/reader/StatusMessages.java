/*
 * Fixed status texts covering card authentication and read steps, JSON traffic, key setup, smart
 * card service state, application launch and card reader monitoring. Entries ending in ": ", "- "
 * or "==> : " are prefixes, and a detail such as an exception message, a UID or a JSON string
 * follows them.
 */
package app.reader;

public class StatusMessages {
    public static final String AUTHENTICATING_DEFAULT_KEY = "Authenticating with DefaultKey";
    /**
     * Unlike its neighbours this field is not final, so it can be reassigned at runtime.
     */
    public static String AUTHENTICATING_WORK_KEY = "Authenticating with WorkKey";
    public static final String SKIP_CARD_WRITE_ENDED = "Skip Card Handling, Write operation ended";
    public static final String CARD_PROCESSING_ERROR = "Error occurred, can't process the card further";
    public static final String UNHANDLED_ERROR_PREFIX = "Unhandled error: ";
    public static final String READING_CARD_UID = "Reading the Card Unique ID";
    public static final String CARD_UID_PREFIX = "CardUID: ";
    public static final String TERMINAL_ERROR_PREFIX = "Error while getting card terminal - ";
    public static final String CARD_DETECT_ERROR = "Error, unable to detect card";
    public static final String CARD_WRITE_ERROR_PREFIX = "Error To Write card : ";
    /**
     * JSON_OUT_PREFIX and JSON_IN_PREFIX mark the two traffic directions with ==> and <==.
     */
    public static final String JSON_OUT_PREFIX = "Json ==> : ";
    public static final String JSON_IN_PREFIX = "Json <== : ";
    public static final String SERVER_CMD_PREFIX = "CMD From Server: ";
    public static final String CRA_KEYS_MISSING = "CRA Keys not found, generating CRA key pair";
    public static final String GW_KEY_MISSING = "GW Public key is missing, requesting key";
    public static final String SMART_CARD_SERVICE_STOPPED = "Smart Card Service Stopped";
    public static final String APP_RESTART_REQUIRED = "Application needs to be restarted";
    public static final String READER_APP_LAUNCH_FAILED = "Unable To Launch ReaderApp: ";
    public static final String READER_APP_LAUNCHED = "ReaderApp Launched";
    /**
     * The three start-up texts cover a matching reader found, no matching reader, and no smart
     * card readers at all.
     */
    public static final String READER_DETECTED_AT_START = "CISA Reader detected at App start: ";
    public static final String NO_READER_AT_START = "No CISA Reader detected at App start";
    public static final String NO_READERS_AT_START = "No internal/external smart card readers detected at App start";
    /**
     * The remaining entries report on reader monitoring: its initial listing, a wait-for-change
     * failure, readers connecting or disconnecting, and failures to list terminals or to start the
     * monitor.
     */
    public static final String READER_INITIAL_LIST_FAILED = "Card reader monitoring Initial list failed: ";
    public static final String READER_WAIT_FAILED = "Card reader monitoring waitForChange failed: ";
    public static final String READER_CONNECTED = "Card Reader connected: ";
    public static final String READER_DISCONNECTED = "Card Reader disconnected: ";
    public static final String TERMINAL_LIST_FAILED = "Failed to list terminals after waitForChange: ";
    public static final String READER_MONITOR_START_FAILED = "Error occurred in starting the card reader monitor: ";
}
