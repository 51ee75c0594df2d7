package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.AppHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** DESFire EV3 and Light cards on the reader stand-in, as the poll listener finds them. */
class DesfireJobsTest extends CardHarness {

	static final String[] EV3 = desfire("CARDCONFIG_DESFIRE_EV3", "A1B2C3");
	static final String[] LIGHT = desfire("CARDCONFIG_DESFIRE_LIGHT", "DF01");
	// a user card with keyplan to write
	static final JSONObject USER = new JSONObject().put("HOTELFILE", "0102" + "31".repeat(26)).put("VALIDATION", "32".repeat(8))
			.put("TIMESHIFTEXT", "33".repeat(16)).put("FREE", "34".repeat(8)).put("RECODING", "35".repeat(8)).put("KEYPLAN", "36".repeat(160));

	/**
	 * Offsets count bytes of a hex string, so they are doubled: file(card, "00", 28, 36) takes hex
	 * characters 56 to 72, the 8 bytes after the 28-byte hotel file.
	 */
	static String file(JSONObject card, String fileNo, int from, int to) {
		return card.getJSONObject("files").getString(fileNo).substring(2 * from, 2 * to);
	}

	/**
	 * The same USER JSON serves as both STREAM and ABSTRACTSTREAM, so a write test can check the
	 * card file against its fields: 28 + 8 + 16 + 8 + 8 + 160 bytes.
	 */
	static JSONObject write(String purpose, String... config) {
		return entry("WRITE", config).put("PURPOSE", purpose).put("STREAM", USER.toString()).put("ABSTRACTSTREAM", USER.toString());
	}

	@Test
	void ev3UserCardReadSendsItsFiles() throws Exception {
		answer("04A1B2C3D4E501", read(EV3));
		lay("desfire-ev3-user.json");
		JSONObject card = shipped("desfire-ev3-user.json");
		JSONObject sent = sent("READ");
		assertEquals("DESFIRE EV3 4K", sent.getString("CARDTECH"));
		JSONObject stream = new JSONObject(sent.getString("ABSTRACTSTREAM"));
		// On EV3, file 00 holds the 28-byte hotel file and then 8 bytes of validation. File 01
		// holds 16 + 8 + 8 bytes and then the 160-byte keyplan, ending at byte 192.
		assertEquals(Map.of("HOTELFILE", file(card, "00", 0, 28), "VALIDATION", file(card, "00", 28, 36),
				"TIMESHIFTEXT", file(card, "01", 0, 16), "FREE", file(card, "01", 16, 24), "RECODING", file(card, "01", 24, 32),
				"KEYPLAN", file(card, "01", 32, 192)), stream.toMap());
		// For DESFire the READ's STREAM must hold the same JSON as its abstract stream, compared
		// through the JSON text.
		assertEquals(stream.toString(), new JSONObject(sent.getString("STREAM")).toString());
		waitFor("the finished read", () -> "/tray-icon-green.png".equals(trayIcon()));
	}

	@Test
	void ev3HistoryAndServiceCardReads() throws Exception {
		answer("04A1B2C3D4E504", read(EV3));
		lay("desfire-ev3-history.json");
		JSONObject card = shipped("desfire-ev3-history.json");
		JSONObject history = new JSONObject(sent("READ").getString("ABSTRACTSTREAM"));
		assertEquals("DESFIRE EV3 8K", records("READ").get(0).getString("CARDTECH"));
		assertEquals(file(card, "00", 0, 28), history.getString("HOTELFILE"));
		// The history file is sent whole, not sliced.
		assertEquals(card.getJSONObject("files").getString("03"), history.getString("HISTORYFILE"));
		takeOff("desfire-ev3-history.json");

		answer("04A1B2C3D4E505", read(EV3));
		lay("desfire-ev3-service.json");
		card = shipped("desfire-ev3-service.json");
		JSONObject service = new JSONObject(sent("READ").getString("ABSTRACTSTREAM"));
		// The service field is the first 528 bytes of file 02.
		assertEquals(file(card, "02", 0, 528), service.getString("SERVICEFILE"));
	}

	@Test
	void ev3InitWriteLeavesKey2TheDefaultKey() throws Exception {
		answer("04A1B2C3D4E502", write("INIT", EV3));
		lay("desfire-ev3-blank.json");
		assertEquals(USER.toString(), new JSONObject(sent("WRITE").getString("ABSTRACTSTREAM")).toString());
		JSONObject card = card("desfire-ev3-blank.json");
		// An INIT write puts the data in both files but leaves key slot 2 at DEFAULT_KEY.
		assertEquals("0102" + "31".repeat(26) + "32".repeat(8), file(card, "00", 0, 36));
		assertEquals("33".repeat(16) + "34".repeat(8) + "35".repeat(8) + "36".repeat(160), file(card, "01", 0, 192));
		assertEquals(DEFAULT_KEY, card.getJSONObject("keys").getString("2"));
		waitFor("the finished write", () -> "/tray-icon-green.png".equals(trayIcon()));
	}

	@Test
	void writeToACardStillOnTheDefaultKeyMovesItToTheWorkKey() throws Exception {
		answer("04A1B2C3D4E503", write("CHECKIN", EV3));
		lay("desfire-ev3-defaultkey.json");
		sent("WRITE");
		JSONObject card = card("desfire-ev3-defaultkey.json");
		// A CHECKIN write to a card whose slot 2 still holds the default key ends with WORK_KEY
		// there, and the data is still written.
		assertEquals(WORK_KEY, card.getJSONObject("keys").getString("2"));
		assertEquals("0102" + "31".repeat(26) + "32".repeat(8), file(card, "00", 0, 36));
	}

	@Test
	void lightReadAndWrite() throws Exception {
		answer("04A1B2C3D4E507", read(LIGHT));
		lay("desfire-light.json");
		JSONObject card = shipped("desfire-light.json");
		JSONObject sent = sent("READ");
		assertEquals("DESFIRE Light", sent.getString("CARDTECH"));
		// On Light the hotel file sits alone in file 1F. File 00 starts with validation, and the
		// fields end at bytes 8, 24, 32 and 40, then the keyplan runs to byte 200.
		assertEquals(Map.of("HOTELFILE", file(card, "1F", 0, 28), "VALIDATION", file(card, "00", 0, 8),
				"TIMESHIFTEXT", file(card, "00", 8, 24), "FREE", file(card, "00", 24, 32), "RECODING", file(card, "00", 32, 40),
				"KEYPLAN", file(card, "00", 40, 200)), new JSONObject(sent.getString("ABSTRACTSTREAM")).toMap());
		takeOff("desfire-light.json");

		// Same UID as the read, with a new answer queued before the card is laid again.
		answer("04A1B2C3D4E507", write("CHECKIN", LIGHT));
		lay("desfire-light.json");
		sent("WRITE");
		card = card("desfire-light.json");
		assertEquals("0102" + "31".repeat(26), file(card, "1F", 0, 28));
		assertEquals("32".repeat(8) + "33".repeat(16) + "34".repeat(8) + "35".repeat(8) + "36".repeat(160), file(card, "00", 0, 200));
	}

	@Test
	void applicationNotFoundAndAuthenticationFailureGoToTheGateway() throws Exception {
		answer("04A1B2C3D4E506", read(EV3));
		lay("desfire-ev3-otherapp.json");
		JSONObject err = sent("ERR");
		// A card without the configured application gives error 51, the remove-card status and the
		// warning icon.
		assertEquals(51, err.getInt("ERRCODE"));
		assertEquals("Incorrect card configuration", err.getString("ERRMSG"));
		waitFor("remove card", () -> status().equals("Please remove the card") && "/tray-icon-warning.png".equals(trayIcon()));
		takeOff("desfire-ev3-otherapp.json");

		// Here the work and default keys are given explicitly instead of the EV3 ones. The user
		// card that read with EV3 now fails with error 52, and no READ is recorded.
		answer("04A1B2C3D4E501", read("CARDCONFIG_DESFIRE_EV3", "WORKKEY", "EE".repeat(16), "DEFAULTKEY", "DD".repeat(16), "APPLICATIONID", "A1B2C3"));
		lay("desfire-ev3-user.json");
		err = sent("ERR");
		assertEquals(52, err.getInt("ERRCODE"));
		assertEquals("Authentication Failed", err.getString("ERRMSG"));
		assertTrue(records("READ").isEmpty());
	}
}
