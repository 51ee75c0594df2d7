package app.card.layout;

/**
 * Card content type codes.
 */
public class CardContentTypes {

    /** Returns the content type code for first-type cards. */
    public static byte getFirstCardType() {
        return (byte) 0x00;
    }

    /** Returns the content type code for second-type cards. */
    public static byte getSecondCardType() {
        return (byte) 0x02;
    }
}
