/*
 * Key names for request messages, added to the CMD and IDS2P keys that are inherited from
 * CommonFields and reachable through this class.
 */
package app.protocol;

/**
 * Message field names, in addition to the common ones.
 */
public class RequestFields extends CommonFields {
    public static final String PURPOSE_FIELD = "PURPOSE";
    /**
     * ENCKEY, ENCSTREAM and ENCABSTRACTSTREAM equal the ResponseFields strings of the same name,
     * so one key is used in both directions.
     */
    public static final String ENC_KEY_FIELD = "ENCKEY";
    public static final String CARDS_CONFIG_FIELD = "CARDSCONFIG";
    public static final String ENC_STREAM_FIELD = "ENCSTREAM";
    public static final String ENC_ABSTRACT_STREAM_FIELD = "ENCABSTRACTSTREAM";
    public static final String SOLICITATION_FIELD = "SOLICITATION";
    public static final String ENC_WORK_KEY_FIELD = "ENCWORKKEY";
    public static final String APPLICATION_ID_FIELD = "APPLICATIONID";
    public static final String ENC_DEFAULT_KEY_FIELD = "ENCDEFAULTKEY";
}
