/*
 * Reader error carrying an int code and message through ReaderException.
 */
package cardexception;

public class ResponseException extends ReaderException {

    public ResponseException(final int code, final String message) {

        super(code, message);
    }

}
