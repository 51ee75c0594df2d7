package app.card;

/**
 * All supported CardTypes must implement this interface
 * **/
public interface CardType {

    /**
     * @return String representing the Card Technology
     */
    String getCardTech();

    /**
     * @return String required in some services to declare the card type
     */
    String getCardConfigType();

    /**
     * @return regex declared with a string, that will be used to check the ATR in order to identify the card
     */
    String getRegex();
}
