/*
 * Immutable holder pairing a card technology and a card config type with a regex string; the
 * constructor sets all three, and the getters only read them.
 */
package app.card;

public class CardTypeHelper {
    private final String cardTech;
    private final String cardConfigType;
    private final String regex;

    public CardTypeHelper(String cardTech, String cardConfigType, String regex) {
        this.cardTech = cardTech;
        this.cardConfigType = cardConfigType;
        this.regex = regex;
    }

    public String getCardTech() {
        return cardTech;
    }

    public String getCardConfigType() {
        return cardConfigType;
    }

    public String getRegex() {
        return regex;
    }
}
