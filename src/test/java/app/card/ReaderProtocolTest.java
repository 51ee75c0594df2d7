/*
 * Checks ResponseParser and CommandBuilder byte for byte: parse feeds a hex reply and a numeric
 * type to parseResponse, and the tests read back data, return code and description, while the
 * command tests compare built APDUs as hex. It also runs both classes' main methods with standard
 * output captured, and checks how CardTypeResolver maps version strings to DesfireCardType values.
 */
package app.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.reader.HexUtil;

class ReaderProtocolTest {

	final ResponseParser parser = ResponseParser.getInstance();
	final CommandBuilder commands = CommandBuilder.getInstance();

	/**
	 * The type selects the parsing rule; hex must have an even length, since fromHex drops a
	 * trailing odd digit.
	 */
	CardResult parse(String hex, int type) {
		return parser.parseResponse(HexUtil.fromHex(hex), type);
	}

	@Test
	void readResponses() {
		String data = "DE".repeat(48);
		// 48 data bytes followed by status 9000 come back as data, with the status split off.
		CardResult ok = parse(data + "9000", 1);
		assertEquals(data, ok.data);
		assertEquals("9000", ok.returnCode);
		assertEquals("Operation Successful", ok.description);

		// A bare 6300 status gives no data, only the failure code and its text.
		CardResult failed = parse("6300", 1);
		assertNull(failed.data);
		assertEquals("6300", failed.returnCode);
		assertEquals("Operation Failed", failed.description);

		// Type 6 maps 24 bytes of FF to the KEY_ASCII_ZERO constant, while 8 other bytes come back
		// as their hex.
		assertEquals(ResponseParser.KEY_ASCII_ZERO, parse("FF".repeat(24) + "9000", 6).data);
		assertEquals("3132333435363738", parse("3132333435363738" + "9000", 6).data);
	}

	@Test
	void statusWordResponses() {
		// Types 4 and 5 report only the status word, and a three-byte reply of type 2 yields
		// return code -1.
		assertEquals("9000", parse("9000", 5).returnCode);
		assertEquals("6300", parse("6300", 4).returnCode);
		assertEquals("-1", parse("900000", 2).returnCode);
	}

	@Test
	void uidResponses() {
		CardResult uid = parse("2C4BBCC89000", 3);
		assertEquals("2C4BBCC8", uid.data);
		assertEquals("9000", uid.returnCode);
		assertEquals("6300", parse("6300", 3).returnCode);
		// 8-byte UID as the card sends it, least significant byte first
		CardResult extended = parse("6E55443322110 2D09000".replace(" ", ""), 8);
		assertEquals("D0021122334455 6E".replace(" ", ""), extended.data);
		assertEquals("9000", extended.returnCode);
	}

	@Test
	void versionResponses() {
		// Seven version bytes ending in 91AF give data plus return code 9000; an unrecognised
		// trailing status makes the whole reply the return code, and a bare 91AE is returned as it
		// is.
		CardResult first = parse("0401013300180591AF", 9);
		assertEquals("04010133001805", first.data);
		assertEquals("9000", first.returnCode);
		assertEquals("04010133001805917E", parse("04010133001805917E", 9).returnCode);
		assertEquals("91AE", parse("91AE", 9).returnCode);
	}

	@Test
	void builtCommands() {
		// Load key is FF 82 00 20, then length 06, then the six key bytes.
		assertEquals("FF82002006A0A1A2A3A4A5", HexUtil.toHex(commands.buildLoadKey("A0A1A2A3A4A5")));
		// The first argument lands as the block byte and the second picks 60 for 00 or 61 for 01,
		// between a fixed 01 00 and a trailing 20.
		assertEquals("FF860000050100806020", HexUtil.toHex(commands.buildAuthenticate("80", "00")));
		assertEquals("FF860000050100046120", HexUtil.toHex(commands.buildAuthenticate("04", "01")));
		// A read puts block 04 in P2 and F0 as the expected length; a write puts block 07, length
		// 10 (16) and then the 16 data bytes.
		assertEquals("FFB00004F0", HexUtil.toHex(commands.buildReadBlock("04", "F0")));
		assertEquals("FFD600071" + "0" + "A0".repeat(16), HexUtil.toHex(commands.buildWriteBlock("07", "A0".repeat(16))));
		// The UID, version and additional-frame commands take no arguments and are fixed five-byte
		// APDUs.
		assertEquals("FFCA000000", HexUtil.toHex(commands.buildGetUid()));
		assertEquals("9060000000", HexUtil.toHex(commands.buildGetVersion()));
		assertEquals("90AF000000", HexUtil.toHex(commands.buildAdditionalFrame()));
	}

	@Test
	void developerEntryPointsPrintCommandsAndResponses() {
		// Standard output is swapped for a buffer and restored in finally, so a failing main does
		// not leave later tests writing into the buffer.
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed));
		try {
			CommandBuilder.main(new String[0]);
			ResponseParser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("Key   : A1A1A1A1A1A1"), text);
		assertTrue(text.contains("BlkNo : 0C"), text);
		assertTrue(text.contains("Data         : " + "DE".repeat(32)), text);
	}

	@Test
	void desfireTypeFromVersion() {
		// The version strings differ at byte 5: 16, 18 and 1A give the 2K, 4K and 8K types and 10
		// gives DEFAULT_CARD_UNKNOWN, while 04080130001305 gives DESFIRE_LIGHT.
		assertEquals(DesfireCardType.DESFIRE_EV3_2K, CardTypeResolver.detectTypeFromVersion("04010133001605"));
		assertEquals(DesfireCardType.DESFIRE_EV3_4K, CardTypeResolver.detectTypeFromVersion("04010133001805"));
		assertEquals(DesfireCardType.DESFIRE_EV3_8K, CardTypeResolver.detectTypeFromVersion("04010133001A05"));
		assertEquals(DesfireCardType.DESFIRE_LIGHT, CardTypeResolver.detectTypeFromVersion("04080130001305"));
		assertEquals(DesfireCardType.DEFAULT_CARD_UNKNOWN, CardTypeResolver.detectTypeFromVersion("04010133001005"));
	}
}
