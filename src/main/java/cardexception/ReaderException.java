package cardexception;

/**
 * Package-private, so code outside this package catches the public subclasses. The no-argument
 * constructor leaves code at 0. getDetail returns the message.
 */
class ReaderException extends Exception {
    private int code;

    /**
     * Creates a new instance.
     */
    protected ReaderException() {
    }

    /**
     * Creates a new instance.
     *
     * @param code the error code
     * @param message the error message
     */
    public ReaderException(final int code, final String message) {

        super(message);
        this.code = code;
    }

    /**
     * @return the error code
     */
    public int getCode() {
        return this.code;
    }

    public String getDetail() {
    	return getMessage();
    }
}
