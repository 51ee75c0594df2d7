/*
 * Turns a MifareCard's sectors into output for a caller: serialize packs raw sector bytes into a
 * count-prefixed array, and buildAbstractStream produces a JSON string whose fields depend on the
 * card. buildAbstractStream routes service cards by the type byte in their hotel data, cards whose
 * content type is HISTORY to a header-plus-history dump, and every other content type to
 * buildHotelJson. The counts of small and large sectors drive both the serialize buffer length and
 * the history read length. The helpers only read from the card and keep no state between calls.
 */
package app.card.stream;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONObject;

import app.reader.AppLogger;
import app.reader.HexUtil;

public class AbstractStreamBuilder {
	
	private static int HEADER_SIZE = 1;		// The number of sectors
	private static int ENTRY_SIZE = 49;		// 1 byte for the sector number plus 3 blocks of 16 bytes
	private static int SUMMARY_SIZE = 241;	// 1 byte for the sector number plus 15 blocks of 16 bytes
	
	private final int HOTEL_FILE_SIZE = 28; 		// Length of the hotel file
	private final int FIXED_RECORD_COUNT = 6; 		// Small sectors not counted in the history file length
	private final int VALIDATION_FILE_ID = 0x02;

	public AbstractStreamBuilder() { super(); }
	
	// =========================================================================
	// Stream serialization methods
	// =========================================================================
	
	public byte[] serialize(MifareCard cardData) {
		byte amountOfSectors = cardData.getSectorCount();
		
		// Count small and large sectors to size the output
		int smallSectors = 0;
		int largeSectors = 0;
		for (int i = 0; i < cardData.getSectorCount(); i++) {
			Sector sector = cardData.getSector(i);
			if (Sector.isSmallSector(sector.getSectorNumber()))
				smallSectors++;
			else if (Sector.isLargeSector(sector.getSectorNumber()))
				largeSectors++;
		}
		
		// With 16 small sectors and no large ones the array is 1 + 16 * 49 = 785 bytes; each entry
		// is the sector number followed by 3 or 15 blocks of Sector.BLOCK_SIZE bytes.
		byte[] serializedCards = new byte[HEADER_SIZE + smallSectors * ENTRY_SIZE + largeSectors * SUMMARY_SIZE];
		
		int index = 0;
		serializedCards[index++] = amountOfSectors;
		
		for (int i = 0; i < cardData.getSectorCount(); i++) {
			Sector sector = cardData.getSector(i);
        	serializedCards[index++] = sector.getSectorNumber();
        	
        	// Any sector that is not small is written with 15 blocks, the block count that
        	// SUMMARY_SIZE allows for.
        	int numberOfBlocks = 3; // 3 data blocks for small sectors
        	if (!Sector.isSmallSector(sector.getSectorNumber()))
        		numberOfBlocks = 15;
        	
        	for (int blockNumber = 0; blockNumber < numberOfBlocks; blockNumber++) {
        		byte[] block = sector.getBlock(blockNumber);
        		for (int j = 0; j < Sector.BLOCK_SIZE; j++)
        			serializedCards[index++] = block[j];
			}
		}
		
		return serializedCards;
	}

	/**
	 * Serializes a Block Card into a Hotel JSON Representation.
	 */
	public String buildHotelJson(MifareCard cardData) {
		JSONObject stream = new JSONObject();

			byte[] hotelFile = cardData.readData(1, 0, HOTEL_FILE_SIZE);
			byte[] validation = cardData.readData(1, 2, 8);

			stream.put("HOTELFILE", HexUtil.toHex(hotelFile));
			stream.put("VALIDATION", HexUtil.toHex(validation));
			
			// Only USER_KEYPLAN content adds the sector 2 fields: block 1 as TIMESHIFTEXT, the two
			// 8-byte halves of block 0 as RECODING and FREE, and 160 bytes from readData(2, 2,
			// ...) as KEYPLAN.
			if (CardType.getCardContentType(hotelFile).equals(CardType.USER_KEYPLAN)) {
				byte[] timeShiftExt = cardData.getSector(2).getBlockRef((byte)1);
				byte[] recoding = cardData.getSector(2).readBlockData((byte)0, 0, 8);
				byte[] free = cardData.getSector(2).readBlockData((byte)0, 8, 8);
				byte[] keyplan = cardData.readData(2, 2, 160);
				stream.put("TIMESHIFTEXT", HexUtil.toHex(timeShiftExt));
				stream.put("RECODING", HexUtil.toHex(recoding));
				stream.put("FREE", HexUtil.toHex(free));
				stream.put("KEYPLAN", HexUtil.toHex(keyplan));
			}
			
			// ISUNIKA is written as the integer 1 or 0, not as a JSON boolean.
			int isUnika = isUnikaCard(cardData) ? 1 : 0;
			stream.put("ISUNIKA", isUnika);
		
		return stream.toString();
	}
	
	public String buildAbstractStream(MifareCard cardData, boolean isServiceCard) {
		JSONObject stream = new JSONObject();

		if (isServiceCard) {
			AppLogger.logInfo("Preparing Abstract Stream for Service Card");

			byte[] hotelFile = cardData.readData(0x00, 1, HOTEL_FILE_SIZE);

			// Byte 24 of the 28-byte hotel data selects the service type; an id with no
			// ServiceCardType match makes the method return an empty string instead of JSON, so
			// callers must handle that case.
			ServiceCardType serviceType = ServiceCardType.getServiceCardTypeById(hotelFile[24]);
			if (serviceType == null) {
				AppLogger.logInfo("UNMANAGED SERVICE CARD TYPE");
				return "";
			}
			AppLogger.logInfo("SERVICE CARD TYPE: " + serviceType.getDescription());

			// The length read comes from the matched type, for example 352 bytes for SYNCHRO or 32
			// for RESET.
			byte[] serviceFile = readServiceFile(cardData, serviceType);
			stream.put("SERVICEFILE", HexUtil.toHex(serviceFile));

			stream.put("HOTELFILE", HexUtil.toHex(hotelFile));
			return stream.toString();
		}

		byte[] hotelFile = cardData.readData(1, 0, HOTEL_FILE_SIZE);
		
		// Every content type other than HISTORY, not only USER_KEYPLAN, is treated as a block
		// card.
		if (!CardType.getCardContentType(hotelFile).equals(CardType.HISTORY)) {
			AppLogger.logInfo("Preparing Abstract Stream for Block Card");
			return buildHotelJson(cardData);
		}
		
		AppLogger.logInfo("Preparing Abstract Stream for History Card");
		byte[] historyFile = readHistoryFile(cardData);
		
		stream.put("HOTELFILE", HexUtil.toHex(hotelFile));
		stream.put("HISTORYFILE", HexUtil.toHex(historyFile));
		
		return stream.toString();
	}

	private byte[] readServiceFile(MifareCard cardData, ServiceCardType serviceCardType) {
		final int serviceFileId = 1;

		return cardData.readData(serviceFileId, 0, serviceCardType.getTotalBytes());
	}

	private byte[] readHistoryFile(MifareCard cardData) {
		int SMALL_SECTORS = 0;
		int LARGE_SECTORS = 0;
		for (int i = 0; i < cardData.getSectorCount(); i++) {
			
			Sector sector = cardData.getSector(i);
			
			if (Sector.isSmallSector(sector.getSectorNumber()))
				SMALL_SECTORS++;
			else if (Sector.isLargeSector(sector.getSectorNumber()))
				LARGE_SECTORS++;
		}

		// Small sectors count 48 bytes each beyond the first six and large sectors 240; with 32
		// small and 8 large sectors LENGTH is 26 * 48 + 8 * 240 = 3168.
		int LENGTH = (SMALL_SECTORS - FIXED_RECORD_COUNT) * 48 + (LARGE_SECTORS * 15 * 16);
		
		byte[] headerBlock = readHeaderBlock(cardData);
		// The result is the 16-byte header followed by LENGTH - 32 bytes from readData(6, 2, ...);
		// in the example above that is 16 + 3136 = 3152 bytes.
		return ArrayUtils.addAll(headerBlock, cardData.readData(6, 2, LENGTH - 32));
	}
	
	private boolean isUnikaCard(MifareCard cardData) {
		String UNIKA_CARD_DATA = "FFFF";
		
		// True only when bytes 14 and 15 of block 2 in sector 0 are both 0xFF; the hex comparison
		// ignores case.
		byte[] result = cardData.getSector(0).readBlockData((byte)2, 14, 2);
		
		return HexUtil.toHex(result).equalsIgnoreCase(UNIKA_CARD_DATA);
	}
	
	/**
	 * Builds a 16 byte header block from the first 8 bytes of blocks 0 and 1 of sector 6. 
	 */
	private byte[] readHeaderBlock(MifareCard cardData) {
		
		byte[] result = new byte[16];
		
		int currentPos = 0;
		
		for (int n = 0; n < 2; n++) {
			// Bytes 0 to 7 of the result come from block 0 and bytes 8 to 15 from block 1.
			System.arraycopy(cardData.getSector(6).readBlockData((byte)n, 0, 8), 0, result, currentPos, 8);
			currentPos += 8;
		}
		
		return result;
	}
}
