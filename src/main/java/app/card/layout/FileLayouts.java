package app.card.layout;

import app.card.DesfireCardType;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for all DESFire file layouts.
 *
 * <p>Provides two groups of layouts:</p>
 * <ul>
 *   <li><strong>Full card layouts</strong>: file definitions per {@link DesfireCardType}
 *       (EV3 2K, 4K, 8K), retrieved via {@link #getFileLength(DesfireCardType, int)}.</li>
 *   <li><strong>Identity layouts</strong>: identity-only file definitions for
 *       {@link DesfireCardType#DESFIRE_LIGHT} cards, accessed via
 *       {@link #getLightHotelFile()} and {@link #getLightValidationFile()}.</li>
 * </ul>
 */
public class FileLayouts {

    /** Full card file layouts, keyed by card type then file ID. */
    private static final Map<DesfireCardType, Map<Integer, FileDescriptor>> LAYOUTS = new HashMap<>();

    static {
        initLayouts();
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns the byte length of the specified file on the given card type.
     *
     * @param cardType the DESFire card type
     * @param fileId   the file identifier
     * @return the file length in bytes
     * @throws IllegalArgumentException if the file is not found for the given card type
     */
    public static int getFileLength(DesfireCardType cardType, int fileId) {
        Map<Integer, FileDescriptor> cardLayouts = LAYOUTS.get(cardType);
        if (cardLayouts != null) {
            FileDescriptor layout = cardLayouts.get(fileId);
            if (layout != null) return layout.getLength();
        }
        // Unknown card types and unknown file IDs both end here; there is no default length.
        throw new IllegalArgumentException("File not found for the given card type and file ID");
    }

    // ── Identity File helpers ─────────────────────────────────────────────────

    /** Returns the identity file descriptor for the 2K card layout. */
    public static FileDescriptor getHotelIdentityFile() {
        // All three EV3 maps hold the same values for files 0x00 to 0x02, so the 2K entry stands
        // for every EV3 card.
        return LAYOUTS.get(DesfireCardType.DESFIRE_EV3_2K).get(0x00);
    }

    /** Returns the keyplan file descriptor for the 2K card layout. */
    public static FileDescriptor getAccessKeyplanFile() {
        return LAYOUTS.get(DesfireCardType.DESFIRE_EV3_2K).get(0x01);
    }

    /** Returns the service data file descriptor for the 8K card layout. */
    public static FileDescriptor getServiceFile() {
        return LAYOUTS.get(DesfireCardType.DESFIRE_EV3_8K).get(0x02);
    }

    /** Returns the audit trail file descriptor for the 8K card layout. */
    public static FileDescriptor getAuditTrailFile() {
        // The audit trail length differs per card type. This returns the 8K entry of 6256 bytes,
        // not the 2K or 4K one.
        return LAYOUTS.get(DesfireCardType.DESFIRE_EV3_8K).get(0x03);
    }

    /**
     * Returns the identity-only file descriptor for {@link DesfireCardType#DESFIRE_LIGHT} cards.
     *
     * @return a {@link FileDescriptor} for file {@code 0x1F} on DESFire Light cards
     */
    public static FileDescriptor getLightHotelFile() {
        return LAYOUTS.get(DesfireCardType.DESFIRE_LIGHT).get(0x1F);
    }

    public static FileDescriptor getLightValidationFile() {
        // On Light cards file 0x00 holds the validation area, while on EV3 cards 0x00 is the hotel
        // identity file.
        return LAYOUTS.get(DesfireCardType.DESFIRE_LIGHT).get(0x00);
    }

    // ── Initialization ────────────────────────────────────────────────────────

    private static void initLayouts() {
        // Only the audit trail length varies. The totals are 1872 bytes for 2K (64 + 480 + 512 +
        // 816), 3792 for 4K and 7312 for 8K.
        LAYOUTS.put(DesfireCardType.DESFIRE_EV3_2K, buildLayouts(816));
        LAYOUTS.put(DesfireCardType.DESFIRE_EV3_4K, buildLayouts(2736));
        LAYOUTS.put(DesfireCardType.DESFIRE_EV3_8K, buildLayouts(6256));

        // DESFireLight identity file layout
        Map<Integer, FileDescriptor> identityLayout = new HashMap<>();
        identityLayout.put(0x00, new FileDescriptor(0x00, "Kestrel Identity And Access Data: Validation Area + Keyplan", 256));
        // File 0x04 has no getter and is reached only through getFileLength(DESFIRE_LIGHT, 0x04).
        identityLayout.put(0x04, new FileDescriptor(0x04, "Kestrel Keyplan + Kestrel Audit + Trail", 256));
        identityLayout.put(0x1F, new FileDescriptor(0x1F, "Kestrel Identity Data: Hotel Area", 28));
        LAYOUTS.put(DesfireCardType.DESFIRE_LIGHT, identityLayout);
    }

    private static Map<Integer, FileDescriptor> buildLayouts(int auditTrailSize) {
        // Each call builds new descriptors, so the EV3 maps share no FileDescriptor instances.
        Map<Integer, FileDescriptor> layouts = new HashMap<>();
        layouts.put(0x00, new FileDescriptor(0x00, "Kestrel Identity Data: Hotel Area + Validation Area", 64));
        layouts.put(0x01, new FileDescriptor(0x01, "Kestrel Access Data: Keyplan", 480));
        layouts.put(0x02, new FileDescriptor(0x02, "Kestrel Service Data", 512));
        layouts.put(0x03, new FileDescriptor(0x03, "Kestrel Audit Trail: History Area", auditTrailSize));
        return layouts;
    }
}
