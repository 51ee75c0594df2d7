/*
 * Reader error carrying an int code and message through ReaderException.
 */
package cardexception;

public class ProtocolException extends ReaderException {

    public ProtocolException(final int code, final String message) {

        super(code, message);
    }
}
