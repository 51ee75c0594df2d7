/*
 * Identifies a card from its ATR hex string. The MIFARE Classic and ST patterns share one
 * 40-character layout in which ".." accepts any byte. They differ only in the "0001", "0002" or
 * "0007" group.
 */
package app.card;

public enum StandardCardType implements CardType {
    MIFARE_CLASSIC_1K("MIFARE CLASSIC 1K", "CARDCONFIG_MIFARE_CLASSIC_1K", "3B8F8001804F0CA000000306..000100000000.."),
    MIFARE_CLASSIC_4K("MIFARE CLASSIC 4K", "CARDCONFIG_MIFARE_CLASSIC_4K", "3B8F8001804F0CA000000306..000200000000.."),
    ISOB_ST_4K("ST MicroElectronics 4Kbit", "CARDCONFIG_ISOB_ST_4K", "3B8F8001804F0CA000000306..000700000000.."),
    /**
     * Has no wildcards, so only this exact 6-byte ATR matches.
     */
    DESFIRE("DESFire", "CARDCONFIG_DESFIRE", "3B8180018080"),
    DEFAULT_CARD_UNKNOWN("UNMANAGED CARD", "", "");

    private final CardTypeHelper cardTypeHelper;

    StandardCardType(final String cardTech, final String cardConfigType, final String regex) {
        this.cardTypeHelper = new CardTypeHelper(cardTech, cardConfigType, regex);
    }

    @Override
    public String getCardTech() {
        return cardTypeHelper.getCardTech();
    }

    @Override
    public String getCardConfigType() {
        return cardTypeHelper.getCardConfigType();
    }

    @Override
    public String getRegex() {
        return cardTypeHelper.getRegex();
    }

}
