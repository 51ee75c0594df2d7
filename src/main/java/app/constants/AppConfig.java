/*
 * Shared settings: the gateway URL path, a SimpleDateFormat pattern (year-month-day with 24-hour
 * time), a digest algorithm name and the names of three card readers.
 */
package app.constants;

public class AppConfig {
    public static String GATEWAY_PATH = "/Extensions/epod/gw.php";
    public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static String HASH_ALGORITHM = "SHA-256";
    public static final String READER_ACR128U = "ACS ACR128U PICC Interface 0";
    public static final String READER_ACR1281_PICC = "ACS ACR1281 1S Dual Reader PICC 0";
    public static final String READER_ACR1281_DUAL = "ACS ACR1281 1S Dual Reader(2)";
    public static final String EMPTY_STRING = "";
}
