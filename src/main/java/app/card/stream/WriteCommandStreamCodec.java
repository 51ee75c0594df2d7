/*
 * Converts a MifareCard to and from a flat byte stream: a sector count byte, a 4-byte UID, then
 * for each sector its number and four Sector.BLOCK_SIZE blocks. encode writes blocks 0 to 2 as
 * stored and block 3 from buildTrailer, while decode checks the total length and then rebuilds
 * sectors with setBlock and parseTrailer. decode keeps the built card in the commandStream field
 * and returns it.
 */
package app.card.stream;

import cardexception.ProtocolException;

import app.reader.HexUtil;

public class WriteCommandStreamCodec {

	private MifareCard commandStream = null;

	private static int HEADER_SIZE = 1;        // The number of sectors
	private static int RECORD_SIZE = 65;        // 1 for sector number plus 64 for the blocks of block 0 to 3

    byte[] encode(MifareCard cardData) {

        byte numberOfSectors = cardData.getSectorCount();

        // Calculate INPUT size: 1 (NumberOfSectors) + 4 (UID) +
        // (Sectors * 65 bytes)
        int totalSize = HEADER_SIZE + 4 + (numberOfSectors * RECORD_SIZE);

        // For one sector the stream is 1 + 4 + 65 = 70 bytes.
        byte[] serializedCards = new byte[totalSize];
        int index = 0;
        serializedCards[index++] = numberOfSectors;

        // Only the first 4 bytes of the decoded UID are written; a UID that decodes to fewer bytes
        // makes the copy loop throw ArrayIndexOutOfBoundsException.
        byte[] uidBytes = HexUtil.fromHex(cardData.getUid());

        // Copy UID to the offset
        for (int i = 0; i < 4; i++) {
            serializedCards[index++] = uidBytes[i];
        }

        Sector[] sectors = cardData.getSectors();
        for (int i = 0; i < sectors.length; i++) {

            Sector sector = sectors[i];
            serializedCards[index++] = sector.getSectorNumber();

            // Blocks 0 to 2 are copied as stored, block 3 is the rebuilt trailer
            for (int j = 0; j < 4; j++) {

                byte[] block;
                
                if (j == 3)
                    block = sector.buildTrailer();
                else
                    block = sector.getBlock(j);

                for (int k = 0; k < Sector.BLOCK_SIZE; k++) {
                    serializedCards[index++] = block[k];
                }
            }
        }

        return serializedCards;
    }

	public MifareCard decode(byte[] cardDataSerialized) throws ProtocolException {

		byte amountOfSectors = cardDataSerialized[0];

		// A stream whose length does not match the count in byte 0 is rejected with code 106
		// before any card is built.
		if (cardDataSerialized.length != (HEADER_SIZE + 4 + amountOfSectors * RECORD_SIZE) ){
			throw new ProtocolException(106,"WriteCommandStream has invalid length!");
		}

		commandStream = new MifareCard(amountOfSectors);
		
		int index = 0;
		int count = 0;
		
		byte[] data = new byte[Sector.BLOCK_SIZE];
		byte[] uid = new byte[4];
		//UID
		for (int i = 1; i < 5; i++) {
			uid[index++] = cardDataSerialized[i];
		}
		commandStream.setUid(uid);
		// Sector records start after the count byte and the 4 UID bytes.
		index = 5;
		
		// The loop runs until the input is used up; after the length check the input holds exactly
		// amountOfSectors records, so count stays within the card's sectors.
		for (int i = 0; index < cardDataSerialized.length; i++) {
			Sector sector = commandStream.getSector(count++);
			sector.setSectorNumber(cardDataSerialized[index++]);
			sector.allocateBlocks();
			
			// For each block of each sector do..
			for (int j = 0; j < 4; j++) {
			
				for (int k = 0; k < Sector.BLOCK_SIZE; k++) {
					data[k] = cardDataSerialized[index++];
				}
				
				if (j == 3){
					sector.parseTrailer(data);
				} else {
					sector.setBlock(j, data);
				}
			}
		}

		return commandStream;
	}

	// Self test of class
    public static void runSelfTest(String[] args) throws ProtocolException {

        // Decodes a one-sector sample and prints the input hex and then the re-encoded hex for
        // comparison; in the second line the trailer comes from buildTrailer rather than being
        // copied.
        WriteCommandStreamCodec codec = new WriteCommandStreamCodec();

        // Example: 1 sector, UID 2C4BABC8, sector 1 with three data blocks and a trailer
        String cardHexDump = "012C4BABC801DEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEDEFFFFFFFFFFFF78897777FFFFFFFFFFFF";
        byte[] cardDataStream = HexUtil.fromHex(cardHexDump);

        MifareCard mifareCard = codec.decode(cardDataStream);

        System.out.println(cardHexDump);

        byte[] encodedStream = codec.encode(mifareCard);

        System.out.println(HexUtil.toHex(encodedStream));
    }
}
