/*
 * Key names for response messages, added to the inherited CMD and IDS2P keys: device serial and
 * info, state, card technology, versions, hash, date-time, encrypted payloads, a public key and
 * error details.
 */
package app.protocol;

/**
 * Message field names, in addition to the common ones.
 */
public class ResponseFields extends CommonFields {
    public static final String POD_SERIAL_FIELD = "PODSN";
    public static final String POD_INFO_FIELD = "PODINFO";
    public static final String STATE_FIELD = "STATE";
    public static final String CARD_TECH_FIELD = "CARDTECH";
    public static final String SILICON_ID_FIELD = "SILICONID";
    public static final String HW_VERSION_FIELD = "HWVER";
    public static final String SW_VERSION_FIELD = "SWVER";
    public static final String FW_VERSION_FIELD = "FWVER";
    public static final String SYS_VERSION_FIELD = "SYSVER";
    public static final String HASH_FIELD = "HASH";
    public static final String DATE_TIME_FIELD = "DT";
    /**
     * These three strings are the same as the RequestFields keys of the same name.
     */
    public static final String ENC_KEY_FIELD = "ENCKEY";
    public static final String ENC_STREAM_FIELD = "ENCSTREAM";
    public static final String ENC_ABSTRACT_STREAM_FIELD = "ENCABSTRACTSTREAM";
    public static final String CRA_PUBLIC_KEY_FIELD = "CRAPUBKEY";
    /**
     * ERRCODE and ERRMSG carry an error's code and its text side by side.
     */
    public static final String ERROR_CODE_FIELD = "ERRCODE";
    public static final String ERROR_MSG_FIELD = "ERRMSG";
}
