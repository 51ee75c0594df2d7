/*
 * Reader error carrying an int code and message through ReaderException.
 */
package cardexception;

public class TransmitException extends ReaderException {

    public TransmitException(final int code, final String message) {

        super(code, message);

    }
}
