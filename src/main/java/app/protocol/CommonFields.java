package app.protocol;

/**
 * Defines fields that are common across client server communication messages
 */
public class CommonFields {
    /**
     * Keys carried by every message; RequestFields and ResponseFields inherit them.
     */
    public static final String CMD_FIELD = "CMD";
    public static final String IDS2P_FIELD = "IDS2P";
}
