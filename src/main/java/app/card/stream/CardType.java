/*
 * Maps the type byte of a sector's content to one of four card kinds, each carrying a readable
 * description.
 */
package app.card.stream;

public enum CardType
{
	USER((byte)0x00, "Guest/User Card"), USER_KEYPLAN((byte)0x02,"Guest/User Card With Keyplan"), 
	HISTORY((byte)0x0C, "History Card"), SERVICE((byte)0x22,"Service Card");
	
	private final byte typeCode;
	private final String description;
	CardType(byte typeCode, String description)
	{
		this.typeCode = typeCode;
		this.description = description;
	}
	public String getDescription()
	{
		return this.description;
	}
	
	public static CardType getCardContentType(byte[] sectorContent)
	{
		// Only index 1 is examined; e.g. 0x0C yields HISTORY, while an unlisted code such as 0x05
		// falls through to USER.
		byte cardTypeCode = sectorContent[1];
		CardType[] types = CardType.values();
		for (CardType type : types) {
			if (type.typeCode == cardTypeCode) {
				return type;
			}
		}
		return CardType.USER;
	}
}
