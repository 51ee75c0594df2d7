package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.AppHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** MIFARE Classic 1K and 4K cards laid on the reader stand-in, as the poll listener finds them. */
class MifareJobsTest extends CardHarness {

	static final String[] CONFIG_1K = {"CARDCONFIG_MIFARE_CLASSIC_1K", "WORKKEY", "A0A1A2A3A4A5"};
	/**
	 * The 4K config carries two six-byte values separated by a semicolon.
	 */
	static final String[] CONFIG_4K = {"CARDCONFIG_MIFARE_CLASSIC_4K", "WORKKEY", "A0A1A2A3A4A5;B0B1B2B3B4B5"};
	/**
	 * A 16-byte sector trailer, used as the last block of each written sector.
	 */
	static final String TRAILER = "A0A1A2A3A4A5FF078069B0B1B2B3B4B5";

	/** the data blocks of the given sectors, in order */
	static int[] dataBlocks(int fromSector, int toSector) {
		// Sectors 0 to 31 have 4 blocks with the trailer last, so sector 1 gives 4, 5, 6. Sectors
		// 32 and up have 16 blocks starting at 128, so sector 32 gives 128 to 142 and sector 39
		// gives 240 to 254.
		return IntStream.rangeClosed(fromSector, toSector).flatMap(s -> s < 32
				? IntStream.range(4 * s, 4 * s + 3) : IntStream.range(128 + 16 * (s - 32), 128 + 16 * (s - 32) + 15)).toArray();
	}

	@Test
	void oneKUserCardReadSendsTheHotelJsonAndTheDump() throws Exception {
		answer("2C4BABC8", read(CONFIG_1K));
		lay("mifare-1k-user.json");
		JSONObject card = shipped("mifare-1k-user.json");
		JSONObject sent = sent("READ");
		assertEquals("MIFARE CLASSIC 1K", sent.getString("CARDTECH"));
		assertEquals("2C4BABC8", sent.getString("SILICONID"));

		// The dump starts with the sector count 06. Then, for each of sectors 0 to 5, it has the
		// sector number as one hex byte followed by its three data blocks.
		StringBuilder dump = new StringBuilder("06");
		for (int s = 0; s < 6; s++)
			dump.append(String.format("%02X", s)).append(hexBlocks(card, dataBlocks(s, s)));
		assertEquals(dump.toString(), sent.getString("STREAM"));

		JSONObject hotel = new JSONObject(sent.getString("ABSTRACTSTREAM"));
		// The hotel file is the first 28 of the 32 bytes in blocks 4 and 5. Block 8 splits into 8
		// bytes of recoding and then 8 free bytes.
		assertEquals(hexBlocks(card, 4, 5).substring(0, 56), hotel.getString("HOTELFILE"));
		assertEquals(hexBlocks(card, 6).substring(0, 16), hotel.getString("VALIDATION"));
		assertEquals(hexBlocks(card, 8).substring(0, 16), hotel.getString("RECODING"));
		assertEquals(hexBlocks(card, 8).substring(16), hotel.getString("FREE"));
		assertEquals(hexBlocks(card, 9), hotel.getString("TIMESHIFTEXT"));
		// Ten blocks, 160 bytes, skipping trailers 11, 15 and 19 and the blocks 8 and 9 already
		// used.
		assertEquals(hexBlocks(card, 10, 12, 13, 14, 16, 17, 18, 20, 21, 22), hotel.getString("KEYPLAN"));
		assertEquals(1, hotel.getInt("ISUNIKA"));

		// read once (SOLICITATION NO): done, the reader's LED and buzzer told so
		waitFor("the finished read", () -> "/tray-icon-green.png".equals(trayIcon()));
		assertEquals("Please remove the card", status());
		String control = Files.readString(READER.resolve("control.log"));
		// Both reader commands must appear in the control log; the assertion prints the log if
		// they do not.
		assertTrue(control.contains("E00000290102") && control.contains("E0000028010A"), control);
		takeOff("mifare-1k-user.json");
	}

	@Test
	void fourKHistoryAndServiceCardsGiveTheirAbstractStreams() throws Exception {
		answer("3D5CBCD9", read(CONFIG_4K));
		lay("mifare-4k-history.json");
		JSONObject card = shipped("mifare-4k-history.json");
		JSONObject sent = sent("READ");
		assertEquals("MIFARE CLASSIC 4K", sent.getString("CARDTECH"));
		// 40 sectors: one count byte, 32 small sectors of 1 + 48 bytes and 8 large ones of 1 + 240
		// bytes. Doubled for hex, that is 2 * (1 + 1568 + 1928) = 6994 characters.
		assertEquals(2 * (1 + 32 * 49 + 8 * 241), sent.getString("STREAM").length());
		JSONObject history = new JSONObject(sent.getString("ABSTRACTSTREAM"));
		assertEquals(hexBlocks(card, 4, 5).substring(0, 56), history.getString("HOTELFILE"));
		// The history starts with 8 bytes each from blocks 24 and 25, then all of block 26, then
		// every data block of sectors 7 to 39.
		String header = hexBlocks(card, 24).substring(0, 16) + hexBlocks(card, 25).substring(0, 16);
		assertEquals(header + hexBlocks(card, 26) + hexBlocks(card, dataBlocks(7, 39)), history.getString("HISTORYFILE"));
		takeOff("mifare-4k-history.json");

		answer("4E6DCDEA", read(CONFIG_4K));
		lay("mifare-4k-service.json");
		card = shipped("mifare-4k-service.json");
		JSONObject service = new JSONObject(sent("READ").getString("ABSTRACTSTREAM"));
		// The service card's hotel file is in blocks 1 and 2 rather than 4 and 5, and its service
		// file spans sectors 1 to 11.
		assertEquals(hexBlocks(card, 1, 2).substring(0, 56), service.getString("HOTELFILE"));
		assertEquals(hexBlocks(card, dataBlocks(1, 11)), service.getString("SERVICEFILE"));
		takeOff("mifare-4k-service.json");
	}

	@Test
	void writeStreamGoesOnTheCardAndToTheGateway() throws Exception {
		String data = "11".repeat(48) + TRAILER;
		// Two sectors, 01 and 02, each with 48 data bytes plus the trailer, addressed to the card
		// UID 5A6B7C8D.
		String stream = "02" + "5A6B7C8D" + "01" + data + "02" + "22".repeat(48) + TRAILER;
		answer("5A6B7C8D", entry("WRITE", CONFIG_1K).put("STREAM", stream));
		lay("mifare-1k-blank.json");
		JSONObject sent = sent("WRITE");
		assertEquals(stream, sent.getString("STREAM"));
		// Sectors 1 and 2 are blocks 4 to 11, trailers included.
		assertEquals(data + "22".repeat(48) + TRAILER, hexBlocks(card("mifare-1k-blank.json"), 4, 5, 6, 7, 8, 9, 10, 11));
		waitFor("the finished write", () -> "/tray-icon-green.png".equals(trayIcon()));
		assertEquals("Please remove the card", status());
		takeOff("mifare-1k-blank.json");
	}

	@Test
	void aBlockTheCardRefusesFailsTheWrite() throws Exception {
		String stream = "02" + "5A6B7C8D" + "01" + "11".repeat(48) + TRAILER + "02" + "22".repeat(48) + TRAILER;
		answer("5A6B7C8D", entry("WRITE", CONFIG_1K).put("STREAM", stream));
		// Block 9 is marked locked in the card file before it reaches the reader, so the write
		// fails inside sector 2.
		Files.writeString(READER.resolve("mifare-1k-blank.json"), shipped("mifare-1k-blank.json").put("locked", new JSONArray().put(9)).toString());
		waitFor("the write error", () -> status().equals(Start.bundle.getString("WriteError")));
		assertEquals("/tray-icon-warning.png", trayIcon());
		assertTrue(records("WRITE").isEmpty());
		takeOff("mifare-1k-blank.json");
	}

	@Test
	void aStreamForAnotherCardOrOfTheWrongLengthWritesNothing() throws Exception {
		JSONObject blank = shipped("mifare-1k-blank.json");
		// The UID in the stream differs from the card's, so the write is refused with the warning
		// icon.
		answer("5A6B7C8D", entry("WRITE", CONFIG_1K).put("STREAM", "01" + "11223344" + "01" + "11".repeat(48) + TRAILER));
		lay("mifare-1k-blank.json");
		waitFor("the refused write", () -> "/tray-icon-warning.png".equals(trayIcon()) && status().equals("Please remove the card"));
		takeOff("mifare-1k-blank.json");

		// Sector 1 with 48 bytes and no trailer is too short, and the card file must stay exactly
		// as shipped.
		answer("5A6B7C8D", entry("WRITE", CONFIG_1K).put("STREAM", "01" + "5A6B7C8D" + "01" + "11".repeat(48)));
		lay("mifare-1k-blank.json");
		waitFor("the invalid stream's status", () -> status().equals(Start.bundle.getString("InvalidWriteStream")));
		assertEquals(blank.toString(), card("mifare-1k-blank.json").toString());
		assertTrue(records("WRITE").isEmpty());
		takeOff("mifare-1k-blank.json");
	}
}
