/*
 * Round-trips the read-command and write-stream codecs and checks that a length mismatch is
 * refused, then checks Sector block numbering, trailer handling and MifareCard block access. Hex
 * strings are decoded with HexUtil, and results are compared as uppercase hex.
 */
package app.card.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.reader.HexUtil;
import cardexception.ProtocolException;
import cardexception.TransmitException;

class StreamCodecTest {

	/**
	 * 70 bytes: a leading 01, the UID 2C4BABC8, sector number 01, three 16-byte data blocks, then
	 * the trailer of key A, access bits FF078069 and key B.
	 */
	static final String WRITE_STREAM = "012C4BABC801"
			+ "000102030405060708090A0B0C0D0E0F" + "101112131415161718191A1B1C1D1E1F" + "202122232425262728292A2B2C2D2E2F"
			+ "A0A1A2A3A4A5FF078069B0B1B2B3B4B5";

	@Test
	void readCommandsRoundTripAndWrongLengthIsRefused() throws Exception {
		ReadCommandCodec codec = new ReadCommandCodec();
		// Count 03, then sectors 00, 05 and 27 (39); encoding gives the same bytes back.
		ReadCommand[] commands = codec.decodeCommands(HexUtil.fromHex("03000527"));
		assertEquals(3, commands.length);
		assertEquals(39, commands[2].getSector());
		assertEquals("03000527", HexUtil.toHex(codec.encodeCommands(commands)));
		// A count of 3 with only two sector bytes throws TransmitException.
		assertThrows(TransmitException.class, () -> codec.decodeCommands(HexUtil.fromHex("030005")));
	}

	@Test
	void writeStreamRoundTripAndWrongLengthIsRefused() throws Exception {
		WriteCommandStreamCodec codec = new WriteCommandStreamCodec();
		MifareCard card = codec.decode(HexUtil.fromHex(WRITE_STREAM));
		assertEquals("2C4BABC8", card.getUid());
		Sector sector = card.getSector(0);
		assertEquals(1, sector.getSectorNumber());
		assertEquals("202122232425262728292A2B2C2D2E2F", HexUtil.toHex(sector.getBlock(2)));
		assertEquals("A0A1A2A3A4A5", HexUtil.toHex(sector.getKeyA()));
		assertEquals("B0B1B2B3B4B5", HexUtil.toHex(sector.getKeyB()));
		assertEquals(WRITE_STREAM, HexUtil.toHex(codec.encode(card)));
		// One extra byte after a valid stream throws ProtocolException.
		assertThrows(ProtocolException.class, () -> codec.decode(HexUtil.fromHex(WRITE_STREAM + "00")));
	}

	@Test
	void blockNumbersOfSmallAndLargeSectors() {
		// Sectors below 32 have four blocks starting at sector*4: sector 1 spans 04 to 07, with 06
		// the last data block and 07 the trailer, and sector 31 ends at 7F (127).
		assertEquals("04", HexUtil.toHex(Sector.getFirstBlock(1)));
		assertEquals("06", HexUtil.toHex(Sector.getLastBlock(1)));
		assertEquals("07", HexUtil.toHex(Sector.getEndBlock(1)));
		assertEquals("7F", HexUtil.toHex(Sector.getEndBlock(31)));
		// From sector 32 on, sectors are 16 blocks starting at 128: sector 33 starts at 128+16 =
		// 0x90, and sector 39 starts at 128+7*16 = 0xF0 and ends at 0xFF.
		assertEquals("80", HexUtil.toHex(Sector.getFirstBlock(32)));
		assertEquals("8F", HexUtil.toHex(Sector.getEndBlock(32)));
		assertEquals("90", HexUtil.toHex(Sector.getFirstBlock(33)));
		assertEquals("F0", HexUtil.toHex(Sector.getFirstBlock(39)));
		assertEquals("FF", HexUtil.toHex(Sector.getEndBlock(39)));
		// ReadCommand reports the same first block as Sector.
		assertEquals("90", HexUtil.toHex(new ReadCommand(33).getFirstBlock()));
	}

	@Test
	void aCardOfSomeSectorsHoldsTheirDataBlocks() {
		MifareCard card = new MifareCard((byte) 2);
		byte[] block = HexUtil.fromHex("000102030405060708090A0B0C0D0E0F");
		// Block 2 is written and read back whole, at offset 0 with length 16.
		assertTrue(card.writeBlock(1, 2, block));
		assertArrayEquals(block, card.readBlock(1, 2, 0, 16));
		assertTrue(card.describe().contains("Sector Number : 01"));
		// the trailer is kept as keys and access bits, not as a data block
		assertFalse(card.writeBlock(1, 3, block));
	}

	@Test
	void sectorTrailerIsKeyAAccessBitsKeyB() {
		Sector sector = new Sector((byte) 2);
		byte[] trailer = HexUtil.fromHex("A0A1A2A3A4A5FF078069B0B1B2B3B4B5");
		// Parsing and then building returns the same 16 bytes: 6 of key A, 4 access bytes and 6 of
		// key B.
		sector.parseTrailer(trailer);
		assertArrayEquals(trailer, sector.buildTrailer());
		assertEquals("FF078069", HexUtil.toHex(sector.getAccessBits()));
	}
}
