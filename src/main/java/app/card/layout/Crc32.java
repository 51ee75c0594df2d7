package app.card.layout;

/**
 * CRC-32 with polynomial 0x04C11DB7, lookup table, LSB-first input and output (MSB order).
 * Init: 0xFFFFFFFF, final XOR: 0x00000000.
 * Output: 4 bytes, MSB first.
 */
public class Crc32 {

    private static final long[] CRC_TABLE = new long[256];

    static {
        initCrcTable();
    }

    public static void initCrcTable() {
        long g = 0xEDB88320L; // Reversed representation of the polynomial 0x04C11DB7
        for (int i = 0; i <= 0xFF; i++) {
            long x = i;
            for (int j = 8; j >= 1; j--) {
                if ((x & 1) != 0) {
                    // Masking and then shifting is a 32-bit logical right shift; the long keeps
                    // every table entry unsigned.
                    x = g ^ ((x & 0xFFFFFFFEL) >>> 1 & 0x7FFFFFFFL);
                } else {
                    x = (x & 0xFFFFFFFEL) >>> 1 & 0x7FFFFFFFL;
                }
            }
            CRC_TABLE[i] = x;
        }
    }

    /**
     * Computes CRC32 over the given data.
     * Output is 4 bytes, MSB first.
     *
     * @param buf the data to checksum
     * @return 4-byte CRC value
     */
    public static byte[] crc32(byte[] buf) {
        // A null buf throws NullPointerException here.
        return crc32Bytes(buf, buf.length);
    }

    /**
     * Computes CRC32 over a specific number of bytes.
     *
     * @param buf  the data buffer
     * @param size number of bytes to process
     * @return 4-byte CRC value, MSB first
     */
    private static byte[] crc32Bytes(byte[] buf, int size) {
        // Empty input leaves the register at its starting value, so the result is FF FF FF FF.
        long x = 0xFFFFFFFFL;
        byte[] crc = new byte[4];
        byte[] bytes = new byte[size];

        System.arraycopy(buf, 0, bytes, 0, bytes.length);

        for (byte b : bytes) {
            int i = (int)((x & 0xFF) ^ (b & 0xFF));
            x = ((x & 0xFFFFFF00L) >>> 8) & 0xFFFFFFL;
            x ^= CRC_TABLE[i];
        }

        // Output MSB order: MSD of result first (byte3)
        long result = x;
        long msb0 = (result & 0x00000000FF000000L) >> 24;
        long msb1 = (result & 0x0000000000FF0000L) >> 8;
        long msb2 = (result & 0x000000000000FF00L) << 8;
        long msb3 = (result & 0x00000000000000FFL) << 24;
        // This byte swap, followed by the extraction below, puts the low byte of x in crc[0] and
        // the high byte in crc[3]. No final XOR is applied.
        result = msb0 | msb1 | msb2 | msb3;

        crc[0] = (byte)((result >> 24) & 0xFF);
        crc[1] = (byte)((result >> 16) & 0xFF);
        crc[2] = (byte)((result >> 8) & 0xFF);
        crc[3] = (byte)(result & 0xFF);

        return crc;
    }
}
