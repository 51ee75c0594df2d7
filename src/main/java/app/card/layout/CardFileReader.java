package app.card.layout;

import java.util.Arrays;

import org.json.JSONObject;

import app.card.stream.CardType;
import app.card.stream.ServiceCardType;
import app.reader.AppLogger;
import app.reader.HexUtil;

/**
 * Turns card files read over an authenticated DesfireSession into a JSON object of hex strings,
 * one key per section.
 */
public class CardFileReader {

	private final DesfireSession session;

	// Byte counts for sections in HotelFile
	private static final int HOTEL_FILE_SIZE = 28;
	/**
	 * The section sizes add up in order: 8 + 16 + 8 + 8 + 160 = 200 bytes for a card with a
	 * keyplan, or 8 bytes for validation alone.
	 */
	private static final int VALIDATION_SIZE = 8;
	private static final int TIMESHIFT_SIZE = 16;
	private static final int FREE_SIZE = 8;
	private static final int RECODING_SIZE = 8;
	private static final int KEYPLAN_SIZE = 160;

	public CardFileReader(DesfireSession session) {
		this.session = session;
	}

	public JSONObject readCard() {
		JSONObject card = new JSONObject();
		// HotelIdentity is the first file to read
		FileDescriptor hotelIdentity = FileLayouts.getHotelIdentityFile();
		byte[] fileNo = {(byte) hotelIdentity.getFileNumber()};
		int fileSize = this.session.getFileSize(fileNo[0]);
		byte[] rawData = this.session.readData(fileNo[0], fileSize);
		// Arrays.copyOfRange fills with zeros when the file is shorter than 28 bytes, so a short
		// file gives a zero tail rather than an error.
		byte[] h = Arrays.copyOfRange(rawData, 0, HOTEL_FILE_SIZE);
		// Add the base data to the card
		putFields(h, card, new String[]{"HOTELFILE"}, new int[]{HOTEL_FILE_SIZE});

		// The content type picks which further files are read; a type matched by none of the
		// branches returns only HOTELFILE.
		CardType cardType = CardType.getCardContentType(h);
		AppLogger.logInfo("Preparing Stream for " + cardType.getDescription());

		if (cardType.equals(CardType.USER) || cardType.equals(CardType.USER_KEYPLAN)) {
			boolean incKeyPlan = cardType.equals(CardType.USER_KEYPLAN);
			addUserSections(incKeyPlan, card);
		} else if (cardType.equals(CardType.HISTORY)) {
			addHistorySection(card);
		} else if (cardType.equals(CardType.SERVICE)) {
			addServiceSection(h, card);
		}
		return card;
	}

	public JSONObject readExtendedCard() {
		JSONObject card = new JSONObject();
		// Hotel File is the first file to read
		FileDescriptor hotelFile = FileLayouts.getLightHotelFile();
		byte[] fileNo = {(byte) hotelFile.getFileNumber()};
		int fileSize = this.session.getFileSize(fileNo[0]);
		byte[] rawData = this.session.readData(fileNo[0], fileSize);
		byte[] hotelBlock = Arrays.copyOfRange(rawData, 0, HOTEL_FILE_SIZE);

		putFields(hotelBlock, card, new String[]{"HOTELFILE"}, new int[]{HOTEL_FILE_SIZE});

		FileDescriptor valFile = FileLayouts.getLightValidationFile();
		fileNo = new byte[]{(byte) valFile.getFileNumber()};
		fileSize = this.session.getFileSize(fileNo[0]);
		rawData = this.session.readData(fileNo[0], fileSize);

		// Parse content type from the Hotel block
		CardType cardType = CardType.getCardContentType(hotelBlock);
		AppLogger.logInfo("Preparing Stream for " + cardType.getDescription());

		// In this layout the validation file holds all sections back to back, in the order
		// VALIDATION, TIMESHIFTEXT, FREE, RECODING, KEYPLAN.
		if (cardType.equals(CardType.USER_KEYPLAN)) { // if a keyplan is included
			// parse from the raw byte array at correct offsets
			String[] sectionKeys =
					new String[]{"VALIDATION", "TIMESHIFTEXT", "FREE", "RECODING", "KEYPLAN"};
			int[] sectionSizes = new int[]{VALIDATION_SIZE, TIMESHIFT_SIZE, FREE_SIZE, RECODING_SIZE,
					KEYPLAN_SIZE};
			putFields(rawData, card, sectionKeys, sectionSizes);
		} else {
			String[] sectionKeys = new String[]{"VALIDATION"};
			int[] sectionSizes = new int[]{VALIDATION_SIZE};
			putFields(rawData, card, sectionKeys, sectionSizes);
		}
		return card;
	}

	/*
	 * Individual method implementations to handle a particular card formatting type
	 */
	private void addUserSections(boolean withKeyplan, JSONObject card) {
		FileDescriptor hotelFile = FileLayouts.getHotelIdentityFile();
		byte[] fileNo = {(byte) hotelFile.getFileNumber()};
		int fileSize = this.session.getFileSize(fileNo[0]);
		// The hotel identity file is read a second time; validation follows the hotel block at
		// bytes 28 to 35.
		byte[] rawData = this.session.readData(fileNo[0], fileSize);

		int offset = HOTEL_FILE_SIZE; // Parsed Hotel Block
		int length = VALIDATION_SIZE;
		String key = "VALIDATION";
		// Read the correct range of the Hotel File block
		byte[] valBlock = Arrays.copyOfRange(rawData, offset, offset + length);
		putFields(valBlock, card, new String[]{key}, new int[]{length});

		if (withKeyplan) {
			// Keyplan exists in its own File
			FileDescriptor keyFile = FileLayouts.getAccessKeyplanFile();
			fileNo = new byte[]{(byte) keyFile.getFileNumber()};
			fileSize = this.session.getFileSize(fileNo[0]);
			rawData = this.session.readData(fileNo[0], fileSize);

			String[] keysArr =
					new String[]{"TIMESHIFTEXT", "FREE", "RECODING", "KEYPLAN"};
			int[] lenArr = new int[]{TIMESHIFT_SIZE, FREE_SIZE, RECODING_SIZE, KEYPLAN_SIZE};

			putFields(rawData, card, keysArr, lenArr);
		}
	}

	private void addHistorySection(JSONObject card) {
		FileDescriptor histFile = FileLayouts.getAuditTrailFile();
		byte[] fileNo = {(byte) histFile.getFileNumber()};

		int fileSize = this.session.getFileSize(fileNo[0]);
		byte[] rawData = this.session.readData(fileNo[0], fileSize);

		// The whole file goes under one key, whatever its length.
		putFields(rawData, card, new String[]{"HISTORYFILE"}, new int[]{rawData.length});
	}

	/*
	 * Individual method implementations to handle a particular card formatting type
	 */
	private void addServiceSection(byte[] h, JSONObject card) {
		// Offset 24 lies inside the 28-byte block taken in readCard.
		int offset = 24; // Service card type id offset
		byte idByte = h[offset];
		ServiceCardType sT = ServiceCardType.getServiceCardTypeById(idByte);

		// An id matched by no service card type adds no SERVICEFILE key.
		if (sT != null) {
			FileDescriptor servFile = FileLayouts.getServiceFile();
			int totalLen = sT.getTotalBytes();

			byte[] fileNo = {(byte) servFile.getFileNumber()};
			// The length comes from the service card type, not from GetFileSettings.
			byte[] rawData = this.session.readData(fileNo[0], totalLen);

			putFields(rawData, card, new String[]{"SERVICEFILE"}, new int[]{rawData.length});
		}
	}

	/**
	 * Puts consecutive ranges of the given byte array into the card JSON as hex
	 * strings.
	 *
	 * @param bytes     the raw byte input
	 * @param card      JSONObject of the card
	 * @param fieldKeys the JSON keys of the ranges
	 * @param fieldLens the byte lengths of the ranges
	 */
	private void putFields(byte[] bytes, JSONObject card, String[] fieldKeys, int[] fieldLens) {
		// Ranges are taken back to back from offset 0; lengths 8 and 16 take bytes 0-7 and 8-23. A
		// range past the end is zero-filled, but a start offset beyond the array throws.
		int offset = 0;
		for (int i = 0; i < fieldKeys.length; i++) {
			int l = fieldLens[i];
			byte[] v = Arrays.copyOfRange(bytes, offset, offset + l);
			card.put(fieldKeys[i], HexUtil.toHex(v));
			offset += l;
		}
	}
}
