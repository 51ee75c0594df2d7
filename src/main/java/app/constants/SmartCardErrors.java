/*
 * Two PC/SC error code names and the text of the no-terminals error, held as constants.
 */
package app.constants;

public class SmartCardErrors {
    public static final String SCARD_SERVICE_STOPPED = "SCARD_E_SERVICE_STOPPED";
    public static final String SCARD_NO_READERS = "SCARD_E_NO_READERS_AVAILABLE";
    public static final String NO_TERMINALS_MSG = "No terminals available";
}
