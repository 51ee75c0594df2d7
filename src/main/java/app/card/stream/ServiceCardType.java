package app.card.stream;

/**
 * Enumeration of all known Service Card types.
 *
 * <p>Each type has a unique identifier byte, a human-readable description,
 * and a fixed total data size (in bytes) read from the card.</p>
 */
public enum ServiceCardType {

    /** Synchronization service card. */
    SYNCHRO     ((byte) 0x00, "SYNCHRO",              352),

    /** Door initialization service card. */
    INIT        ((byte) 0x01, "Door Init",             528),

    /** Reset service card. */
    RESET       ((byte) 0x02, "Reset",                 32),

    /** Battery change service card. */
    BATTERY     ((byte) 0x05, "Battery Change",        32),


    /** Dismount service card. */
    DISMOUNT    ((byte) 0x06, "Dismount",              32),

    /** Autoprograms creation service card. */
    AP_CREATE   ((byte) 0x08, "Autoprograms Create",  352),

    /** Autoprograms reading service card. */
    AP_READ     ((byte) 0x09, "Autoprograms Read",    352),

    /** Autoprograms update service card. */
    AP_UPDATE   ((byte) 0x0A, "Autoprograms Update",  352);

    private final byte       id;
    private final String     description;
    /**
     * Used as the service file read length: 352, 528 or 32 bytes depending on the type.
     */
    private final int        totalBytes;

    ServiceCardType(byte id, String description, int totalBytes) {
        this.id = id;
        this.description = description;
        this.totalBytes = totalBytes;
    }

    /** Returns the byte identifier of this service card type. */
    public byte getServiceCardTypeId() {
        return id;
    }

    /** Returns a human-readable description of this service card type. */
    public String getDescription() {
        return description;
    }

    /** Returns the total number of bytes read for this type. */
    public int getTotalBytes() {
        return totalBytes;
    }

    /**
     * Looks up a service card type by its identifier byte.
     *
     * @param id the byte identifier to look up
     * @return the matching {@link ServiceCardType}, or {@code null} if no match is found
     */
    public static ServiceCardType getServiceCardTypeById(byte id) {
        // Linear scan over eight constants. Ids 0x03, 0x04 and 0x07 and any byte outside the
        // listed ones return null.
        for (ServiceCardType type : values()) {
            if (type.getServiceCardTypeId() == id) {
                return type;
            }
        }
        // buildAbstractStream treats null as an unmanaged service card and returns an empty
        // string.
        return null;
    }
}
