package app.card.layout;

/**
 * DESFire application key numbers.
 */
public class CardContentTypes {

    /** Returns the number of the application master key. */
    public static byte getMasterKeyNumber() {
        // DESFire always numbers the application master key 0x00.
        return (byte) 0x00;
    }

    /** Returns the number of the plant key. */
    public static byte getPlantKeyNumber() {
        return (byte) 0x02;
    }
}
