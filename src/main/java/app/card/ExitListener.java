package app.card;

public class ExitListener {

    // message for a reader error code
    static String describe(int errorCode) {
        // Upper-case hex without padding, so 31 gives "Reader error 0x1F" and -1 gives eight F
        // digits.
        return "Reader error 0x" + Integer.toHexString(errorCode).toUpperCase();
    }
}
