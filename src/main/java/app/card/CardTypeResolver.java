/*
 * Maps a card to a CardType. The card's ATR is turned into an uppercase hex string, or a version
 * string is used directly, and each enum pattern is tried in declaration order. The first full
 * match wins. If nothing matches, the enum's DEFAULT_CARD_UNKNOWN is returned.
 */
package app.card;

import javax.smartcardio.Card;

public class CardTypeResolver {

    public static CardType detectCardType(Card card) {
        // Example: ATR bytes {0x3B, 0x81} become "3B81". String.matches requires the whole string
        // to match, not just a prefix.
        String atr = toHexString(card.getATR().getBytes());
        for (StandardCardType cardType : StandardCardType.values()) {
            if (atr.matches(cardType.getRegex())) {
                return cardType;
            }
        }
        return StandardCardType.DEFAULT_CARD_UNKNOWN;
    }

    public static CardType detectTypeFromVersion(String version) {
        for (DesfireCardType desfireCardType : DesfireCardType.values()) {
            if (version.matches(desfireCardType.getRegex())) {
                return desfireCardType;
            }
        }
        return DesfireCardType.DEFAULT_CARD_UNKNOWN;
    }

    /**
     * "%02X" keeps leading zeros, so 0x06 becomes "06" and the hex stays aligned with the
     * two-character positions in the patterns.
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte aB : b) {
            sb.append(String.format("%02X", aB));
        }
        return sb.toString();
    }
}
