package app.protocol;

/**
 * Enum constants for CMD Field in client server communication messages
 */
public enum MessageType {
    HELO("Sending Hello"),
    ERR("Error"),
    READ("Read"),
    WRITE("Write"),
    NOP("No Operation"),
    ACK("Acknowledge");

    /**
     * Readable label for each command, separate from the constant's own name.
     */
    private final String description;

    MessageType(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }
}
