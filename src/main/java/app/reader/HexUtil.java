/*
 * Static helpers for hex text, random bytes, byte rotation, file backup by copy or move, a
 * serial-derived password part, and building an empty MifareCard from read commands. Hex output
 * comes from one uppercase digit table, and fromHex reads two characters per byte. The file
 * helpers log an IOException through AppLogger instead of throwing it, so callers carry on after a
 * failed copy or move.
 */
package app.reader;

import com.lormeza.cisa.card.Start;

import app.card.stream.MifareCard;
import app.card.stream.ReadCommand;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;

public class HexUtil {

    /**
     * Indexed by a nibble from 0 to 15, and uppercase, so toHex never yields a to f.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    public static String toHex(byte b) {
        // The shift sign-extends negative bytes, so the mask is needed: 0xAB is -85, -85 >> 4 is
        // -6, and -6 & 0x0F is 0xA, giving "AB".
        return "" + HEX_DIGITS[(b >> 4) & 0x0F] + HEX_DIGITS[b & 0x0F];
    }

    public static byte[] fromHex(String hex) {
        // An odd length drops the last digit, a non-hex pair throws NumberFormatException, and
        // "FF" parses to 255, which the cast turns into -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // random hex string hashed with each request
    public static String generateNonce() {
        // Sixteen bytes give a 32-character string.
        return toHex(randomBytes(16));
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    // copy rotated left by one byte
    public static byte[] rotateLeft(byte[] data) {
        byte[] rotated = new byte[data.length];
        // {1,2,3} becomes {2,3,1}; the input needs at least one byte, because with an empty array
        // the copy length is -1 and arraycopy throws.
        System.arraycopy(data, 1, rotated, 0, data.length - 1);
        rotated[data.length - 1] = data[0];
        return rotated;
    }

    // keeps a copy of the file as <file>.bak
    public static void copyToBackup(String path) {
        try {
            // REPLACE_EXISTING overwrites an earlier .bak, so only the latest copy is kept.
            Files.copy(Paths.get(path), Paths.get(path + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            AppLogger.logError("Unable to back up " + path + " - " + e.getMessage());
        }
    }

    // sets the live file aside as <file>.old
    public static void rotateBackup(String path) {
        try {
            // After a successful move the live path no longer exists, and an earlier .old is
            // overwritten.
            Files.move(Paths.get(path), Paths.get(path + ".old"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            AppLogger.logError("Unable to set aside " + path + " - " + e.getMessage());
        }
    }

    // machine part of the CRA private key password
    public static String getKeyPasswordSuffix() {
        // Each UTF-8 byte of the serial becomes two hex digits, so "AB" would give "4142".
        return toHex(Start.systemSerial.getBytes(StandardCharsets.UTF_8));
    }

    public static MifareCard buildCard(ReadCommand[] commands) {
        // The sector count is narrowed to a byte; sector i takes the sector number of commands[i]
        // before its blocks are allocated, and no data is written yet.
        MifareCard card = new MifareCard((byte) commands.length);
        for (int i = 0; i < commands.length; i++) {
            card.getSector(i).setSectorNumber((byte) commands[i].getSector());
            card.getSector(i).allocateBlocks();
        }
        return card;
    }
}
