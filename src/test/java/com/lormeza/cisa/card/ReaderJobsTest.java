package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.AppHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.IntStream;

import javax.smartcardio.CardNotPresentException;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import app.card.CardReader;

/** Reader monitoring, the ST 4Kbit card, the same card left on, the stopped service. */
class ReaderJobsTest extends CardHarness {

	static final String ST_UID = "D00211223344556E";

	/**
	 * Each byte of the text, in the platform default charset, becomes two uppercase hex digits;
	 * the ASCII text here gives one byte per character.
	 */
	static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes())
			hex.append(String.format("%02X", b));
		return hex.toString();
	}

	@Test
	void stCardReadSendsIdentityDateAndCodes() throws Exception {
		answer(ST_UID, read());
		lay("st-4kbit.json");
		JSONObject card = shipped("st-4kbit.json");
		JSONObject sent = sent("READ");
		assertEquals("ST MicroElectronics 4Kbit", sent.getString("CARDTECH"));
		assertEquals(ST_UID, sent.getString("SILICONID"));
		// The READ stream is blocks 2 and 3, then block 7, then blocks 8 to 47.
		assertEquals(hexBlocks(card, 2, 3) + hexBlocks(card, 7) + hexBlocks(card, IntStream.range(8, 48).toArray()), sent.getString("STREAM"));
	}

	@Test
	void stCardWriteChangesDateAndCodes() throws Exception {
		StringBuilder codes = new StringBuilder();
		for (int i = 1; i <= 8; i++)
			codes.append(hex(String.format("NEW CODE %d ABCDEFGHI", i)));
		// 16 identity bytes (32 hex characters), then 4 bytes, then 8 codes of 20 characters. The
		// 4 + 160 = 164 bytes after the identity fill the 41 blocks 7 to 47 at 4 bytes each.
		String stream = hex("ST4K0002IDENTITY") + "915C7B4D" + codes;
		answer(ST_UID, entry("WRITE").put("STREAM", stream));

		// a code block the card refuses: the write error, nothing sent
		Files.writeString(READER.resolve("st-4kbit.json"), shipped("st-4kbit.json").put("locked", new JSONArray().put(13)).toString());
		waitFor("the write error", () -> status().equals(Start.bundle.getString("WriteError")));
		assertTrue(records("WRITE").isEmpty());
		takeOff("st-4kbit.json");

		lay("st-4kbit.json");
		JSONObject sent = sent("WRITE");
		// The WRITE record carries the identity as text and the rest as hex from character 32 on.
		assertEquals("ST4K0002IDENTITY" + stream.substring(32), sent.getString("STREAM"));
		JSONObject card = card("st-4kbit.json");
		assertEquals("915C7B4D" + codes, hexBlocks(card, IntStream.range(7, 48).toArray()));
		waitFor("the finished write", () -> "/tray-icon-green.png".equals(trayIcon()));
	}

	@Test
	void readerCommandsWithoutACardFailWithTheReadersError() {
		CardReader reader = CardReader.getInstance("");
		// With no card on the reader, both calls throw CardNotPresentException.
		assertThrows(CardNotPresentException.class, () -> reader.readUid());
		assertThrows(CardNotPresentException.class, () -> reader.sendToTerminal("04", "30"));
	}

	@Test
	void theSameCardLeftOnIsSkippedAfter40Handlings() throws Exception {
		answer("2C4BABC8", entry("NOP"));
		lay("mifare-1k-user.json");
		// This wait is given longer. 41 HELO requests must be recorded before the status settles
		// on remove-card with the warning icon.
		waitFor("remove card", 120, () -> status().equals("Please remove the card"));
		assertEquals("/tray-icon-warning.png", trayIcon());
		assertEquals(41, records("HELO").size());
	}

	@Test
	void readerRemovedAndBackAndNoInternet() throws Exception {
		// Deleting the reader folder takes the reader away and recreating it brings it back; both
		// changes are logged.
		Files.delete(READER);
		waitFor("no reader", () -> status().equals("No USB reader connected") && "/tray-icon-warning.png".equals(trayIcon()));
		Files.createDirectories(READER);
		waitFor("the reader back", () -> status().equals("Connected: ACS ACR128U PICC Interface 0"));
		waitFor("the monitor's log", () -> log().contains("Card Reader disconnected: ACS ACR128U PICC Interface 0")
				&& log().contains("Card Reader connected: ACS ACR128U PICC Interface 0"));

		answer("5A6B7C8D", entry("NOP"));
		// Clearing the proxy host cuts the app off from the gateway, so no request is recorded.
		// The value is put back in finally for later tests.
		String proxy = System.clearProperty("http.proxyHost");
		try {
			lay("mifare-1k-blank.json");
			waitFor("the no internet warning", () -> messages.contains(Start.bundle.getString("NoInternetWarning")));
			assertTrue(records().isEmpty());
		} finally {
			System.setProperty("http.proxyHost", proxy);
		}
	}

	@Test
	void stoppedServiceRestartsTheProgram() throws Exception {
		Files.createFile(READER.resolve("service-stopped"));
		try {
			// A service-stopped file leads to exit code 0.
			waitFor("the restart", () -> exits.contains(0));
		} finally {
			Files.delete(READER.resolve("service-stopped"));
			// the trapped exit left this run's poll timer stuck: monitoring as the restarted program does
			SwingUtilities.invokeAndWait(() -> {
				CardReaderService.getInstance().stopMonitoring();
				CardReaderService.getInstance().startMonitoring();
			});
		}
		assertTrue(log().contains("Application needs to be restarted"));
		// Only the first recorded exit is compared.
		assertEquals(List.of(0), exits.subList(0, 1));
	}

	static String log() {
		try {
			// Any failure to read the log gives an empty string, so waitFor conditions keep
			// polling instead of throwing.
			return Files.readString(DIR.resolve("reader-app.log.0"));
		} catch (Exception e) {
			return "";
		}
	}
}
