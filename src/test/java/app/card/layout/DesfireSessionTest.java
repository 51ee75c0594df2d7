/*
 * Drives DesfireSession over a javax.smartcardio channel against a card file copied into a
 * temporary folder named by the stub.reader.dir property. Each test opens a session with a key and
 * application A1B2C3 selected, then authenticates, reads file sizes, changes a key or loses the
 * card.
 */
package app.card.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.reader.HexUtil;

/** The DESFire session on the reader stand-in's EV3 user card, on a channel opened as CardReaderService opens it. */
class DesfireSessionTest {

	/**
	 * Both keys are 16 bytes long.
	 */
	static final byte[] WORK_KEY = HexUtil.fromHex("00112233445566778899AABBCCDDEEFF");
	static final byte[] DEFAULT_KEY = new byte[16];

	@TempDir
	Path reader;

	@BeforeEach
	void lay() throws Exception {
		// The property is set before any test looks up the terminal, and the card file is copied
		// fresh so that each test starts from the same card.
		System.setProperty("stub.reader.dir", reader.toString());
		Files.copy(Paths.get("../../stubs/cards/desfire-ev3-user.json"), reader.resolve("desfire-ev3-user.json"));
	}

	/**
	 * Connects with protocol T=1 and selects application A1B2C3 before returning, so every test
	 * starts inside that application.
	 */
	DesfireSession open(byte[] key) throws Exception {
		DesfireSession session = new DesfireSession(TerminalFactory.getDefault().terminals()
				.getTerminal("ACS ACR128U PICC Interface 0").connect("T=1").getBasicChannel(), key);
		session.selectApplication(HexUtil.fromHex("A1B2C3"));
		return session;
	}

	@Test
	void aSecondAuthenticationCountsItsCommandsAnew() throws Exception {
		DesfireSession session = open(WORK_KEY);
		session.authenticate((byte) 2);
		assertEquals(64, session.getFileSize((byte) 0));
		// Authenticating again on the same session must still leave file 0 readable as 64 bytes.
		session.authenticate((byte) 2);
		assertEquals(64, session.getFileSize((byte) 0));
	}

	@Test
	void changingAnotherKeyIsCountedAndTheSessionGoesOn() throws Exception {
		DesfireSession session = open(DEFAULT_KEY);
		session.authenticate((byte) 0);
		// After changeKey on key 2 while authenticated with key 0, file 0 is still readable.
		session.changeKey((byte) 0, (byte) 2, WORK_KEY, DEFAULT_KEY);
		assertEquals(64, session.getFileSize((byte) 0));
	}

	@Test
	void aCardTakenOffFailsWithTheReadersError() throws Exception {
		DesfireSession session = open(WORK_KEY);
		// Removing the card file after the session is open makes the next authenticate throw
		// CardException.
		Files.delete(reader.resolve("desfire-ev3-user.json"));
		assertThrows(CardException.class, () -> session.authenticate((byte) 2));
	}
}
