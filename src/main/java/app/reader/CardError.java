/*
 * Two card failure kinds, each paired with a numeric code (51 or 52) and a message, read back
 * through getErrCode and getErrMsg.
 */
package app.reader;

public enum CardError {
    ApplicationNotFound(51, "Incorrect card configuration"),
    AuthenticationError(52, "Authentication Failed");

    private final int errorCode;
    private final String errorMessage;

    CardError(int errCode, String errMsg) {
        this.errorCode = errCode;
        this.errorMessage = errMsg;
    }

    public int getErrCode() {
        return this.errorCode;
    }

    public String getErrMsg() {
        return this.errorMessage;
    }
}
