package stub.reader;

import org.json.JSONObject;

/**
 * Reader stand-in (not the real card): one card laid on the emulated reader,
 * loaded from its card file (JSON) and written back to it after each change.
 * The card file's "type" names the kind of card.
 */
public abstract class EmulatedCard {

	/** set by transmit when the card's contents changed; the reader then writes the card file */
	protected boolean changed;

	public abstract byte[] atr();

	/** answers one command APDU with the reply bytes, status word included */
	public abstract byte[] transmit(byte[] apdu);

	/** disconnect(true): volatile state (loaded key, authentication, selection, session) is cleared */
	public abstract void reset();

	/** the card's contents in the card file's form */
	public abstract JSONObject toJson();

	public boolean takeChanged() {
		boolean c = changed;
		changed = false;
		return c;
	}

	public static EmulatedCard load(JSONObject json) {
		String type = json.getString("type");
		if (type.startsWith("DESFIRE"))
			return new DesfireCard(json);
		if (type.startsWith("MIFARE"))
			return new MifareClassicCard(json);
		if (type.equals("ST_4K"))
			return new St4kCard(json);
		throw new IllegalArgumentException("Unknown card type: " + type);
	}
}
