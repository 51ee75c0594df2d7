/*
 * Rebuilds card files from a JSON string of hex fields, the same keys the reader produces, and
 * writes them through the session's writeData, which needs the session keys set by a prior
 * authenticate. The decoded HOTELFILE field decides the card type, and that type picks which other
 * fields are joined and which card files receive them. The order of keys in each list is the byte
 * order written, matching the reader's consecutive layout.
 */
package app.card.layout;

import org.json.JSONObject;

import app.card.stream.CardType;
import app.reader.AppLogger;
import app.reader.HexUtil;

public class CardFileWriter {

	private final DesfireSession session;
	private final JSONObject json;

	public CardFileWriter(DesfireSession session, String cardJsonStr) {
		this.session = session;
		// The JSON is parsed once here, so a malformed string fails at construction rather than
		// when writing.
		this.json = new JSONObject(cardJsonStr);
	}

	public void writeCard()  {
		//Get the Hotel Identity and determine the type
		byte[] h = concatFields(json, new String[] {"HOTELFILE"});
		// Only the three branches below write anything; any other content type leaves the card
		// untouched.
		CardType cardType = CardType.getCardContentType(h);
		AppLogger.logInfo("Writing " + cardType.getDescription());
		FileDescriptor hotelIdentity = FileLayouts.getHotelIdentityFile();
		int hotelFileNo = hotelIdentity.getFileNumber();

		if (cardType.equals(CardType.USER) || cardType.equals(CardType.USER_KEYPLAN)) {
			boolean incKeyPlan = cardType.equals(CardType.USER_KEYPLAN);
			writeUserSections(hotelFileNo, h, incKeyPlan);
		} else if (cardType.equals(CardType.HISTORY)) {
			writeHistorySection(hotelFileNo, h);
		} else if (cardType.equals(CardType.SERVICE)) {
			writeServiceSection(hotelFileNo, h);
		}
	}

	public void writeExtendedCard()  {
		byte[] h = concatFields(json, new String[] {"HOTELFILE"});

		int hotelFileNo = FileLayouts.getLightHotelFile().getFileNumber();

		// write Hotel File
		this.session.writeData((byte) hotelFileNo, h);

		CardType cardType = CardType.getCardContentType(h);
		AppLogger.logInfo("Writing " + cardType.getDescription());

		// determine if keyplan should be in the bytes
		String[] partKeys = cardType.equals(CardType.USER_KEYPLAN)
				? new String[] {"VALIDATION", "TIMESHIFTEXT", "FREE", "RECODING", "KEYPLAN"} : new String[] {"VALIDATION"};

		int fileNo = FileLayouts.getLightValidationFile().getFileNumber();
		byte[] valBlock = concatFields(json, partKeys);

		this.session.writeData((byte) fileNo, valBlock);

	}

	private void writeUserSections(int hotelFileNo, byte[] h, boolean incKeyPlan)  {

		// The hotel identity file gets the hotel block followed directly by the validation bytes,
		// e.g. 28 + 8 = 36 bytes, because the reader takes VALIDATION from offset 28 of that file.
		byte[] val = HexUtil.fromHex(json.get("VALIDATION").toString());
		byte[] hotelFile = new byte[h.length + val.length];

		System.arraycopy(h, 0, hotelFile, 0, h.length);
		System.arraycopy(val, 0, hotelFile, h.length, val.length);
		this.session.writeData((byte) hotelFileNo, hotelFile);

		if (incKeyPlan) {
			String[] planKeys = new String[] {"TIMESHIFTEXT", "FREE", "RECODING", "KEYPLAN"};
			byte[] keyBlock = concatFields(json, planKeys);
			FileDescriptor keyplanFile = FileLayouts.getAccessKeyplanFile();
			int fileNo = keyplanFile.getFileNumber();

			this.session.writeData((byte) fileNo, keyBlock);
		}
	}

	private void writeServiceSection(int hotelFileNo, byte[] h)  {
		byte[] valBlock = concatFields(json, new String[] {"SERVICEFILE"});
		FileDescriptor serviceFile = FileLayouts.getServiceFile();
		int fileNo = serviceFile.getFileNumber();
		// write hotel block
		this.session.writeData((byte) hotelFileNo, h);
		// write service block
		this.session.writeData((byte) fileNo, valBlock);
	}

	private void writeHistorySection(int hotelFileNo, byte[] h)  {

		byte[] s = concatFields(json, new String[] {"HISTORYFILE"});
		FileDescriptor hFile = FileLayouts.getAuditTrailFile();
		int fileNo = hFile.getFileNumber();
		// write hotel block
		this.session.writeData((byte) hotelFileNo, h);
		// write this payload
		this.session.writeData((byte) fileNo, s);
	}

	/**
	 * The hex strings are joined before one decode, so the result follows the key order; a missing
	 * key makes json.get throw.
	 */
	private static byte[] concatFields(JSONObject json, String[] keys) {
		StringBuilder valBlock = new StringBuilder();
		for (String key : keys) {
			valBlock.append(json.get(key).toString());
		}

		return HexUtil.fromHex(valBlock.toString());
	}
}
