/*
 * Identifies DESFire variants from a version string. Each pattern is 14 characters long, and '.'
 * matches any character. Only the fixed characters decide the variant: '8' at index 3 for Light,
 * or "1", "3" and 16/18/1A at their positions for EV3 2K/4K/8K.
 */
package app.card;

public enum DesfireCardType implements CardType {
    DESFIRE_LIGHT("DESFIRE Light", "CARDCONFIG_DESFIRE_LIGHT", "...8.........."),
    DESFIRE_EV3_2K("DESFIRE EV3 2K", "CARDCONFIG_DESFIRE_EV3", "...1...3..16.."),
    DESFIRE_EV3_4K("DESFIRE EV3 4K", "CARDCONFIG_DESFIRE_EV3", "...1...3..18.."),
    DESFIRE_EV3_8K("DESFIRE EV3 8K", "CARDCONFIG_DESFIRE_EV3", "...1...3..1A.."),
    /**
     * The empty pattern matches only an empty string, so this value is mostly reached as the
     * resolver's fallback.
     */
    DEFAULT_CARD_UNKNOWN("UNMANAGED DESFIRE", "", "");

    private final CardTypeHelper cardTypeHelper;

    DesfireCardType(final String cardTech, final String cardConfigType, final String regex) {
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
