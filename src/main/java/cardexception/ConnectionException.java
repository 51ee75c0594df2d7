/*
 * Reader error carrying an int code and message through ReaderException.
 */
package cardexception;

public class ConnectionException extends ReaderException {

    public ConnectionException(final int code, final String message) {

        super(code, message);
    }
}
