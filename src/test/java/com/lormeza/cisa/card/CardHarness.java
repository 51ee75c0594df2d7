package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.AppHarness.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * The program activated and running, with the reader stand-in's folder in the working folder:
 * a test lays a card file of stubs/cards on the reader and reads the gateway stand-in's record.
 * The card job tests extend it.
 */
public class CardHarness {

	/**
	 * The shipped card files, two folders above the working folder.
	 */
	public static final Path CARDS = DIR.resolve("../../stubs/cards").normalize();
	public static final Path READER = DIR.resolve("reader");
	static final String WORK_KEY = "00112233445566778899AABBCCDDEEFF";
	static final String DEFAULT_KEY = "00000000000000000000000000000000";

	/** once a JVM (the private key is read once): first run, key exchange, the connected tray */
	@BeforeAll
	public static void startActivated() throws Exception {
		// Keys are not kept, so the run starts without key files.
		freshFolder(false);
		Files.createDirectories(READER);
		// Empties the reader folder so that no card from an earlier run is on it.
		try (var files = Files.list(READER)) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.delete(file);
		}
		System.setProperty("stub.reader.dir", READER.toString());
		startGateway(new JSONObject());
		writeConfig("SerialNumber", "POD-0001", "DeviceName", "Front desk");
		runMain();
		waitForTray();
		// Menu item 4 shows the reader status, and the wait ends once it names the terminal.
		waitFor("the reader", () -> menuLabels().get(4).equals("Connected: ACS ACR128U PICC Interface 0"));
	}

	/** the gateway answers the card with this UID so */
	public static void answer(String uid, JSONObject entry) throws Exception {
		// Replaces the whole settings file with a single CARDS entry.
		writeSettings(new JSONObject().put("CARDS", new JSONObject().put(uid, entry)));
		// Clears the record so that sent() sees only requests about this card.
		Files.deleteIfExists(GATEWAY.resolve("record.jsonl"));
	}

	public static JSONObject read(String... config) {
		return entry("READ", config).put("SOLICITATION", "NO");
	}

	/** a gateway answer with a card config: type, then its fields */
	public static JSONObject entry(String cmd, String... config) {
		JSONObject cardConfig = new JSONObject();
		// config[0] is the type, and the rest are field, value pairs from index 1.
		for (int i = 1; i < config.length; i += 2)
			cardConfig.put(config[i], config[i + 1]);
		JSONObject entry = new JSONObject().put("CMD", cmd).put("IDS2P", "S2P-0001");
		// With no config the answer has no CARDSCONFIG.
		return config.length == 0 ? entry : entry.put("CARDSCONFIG", new JSONObject().put(config[0], cardConfig));
	}

	public static String[] desfire(String type, String applicationId) {
		return new String[] {type, "WORKKEY", WORK_KEY, "DEFAULTKEY", DEFAULT_KEY, "APPLICATIONID", applicationId};
	}

	/** lays a copy of the card file on the reader */
	public static void lay(String cardFile) throws Exception {
		// Overwrites a card file of the same name already on the reader.
		Files.copy(CARDS.resolve(cardFile), READER.resolve(cardFile), StandardCopyOption.REPLACE_EXISTING);
	}

	/** the card as the reader stand-in left it */
	public static JSONObject card(String cardFile) throws Exception {
		return new JSONObject(Files.readString(READER.resolve(cardFile)));
	}

	public static JSONObject shipped(String cardFile) throws Exception {
		return new JSONObject(Files.readString(CARDS.resolve(cardFile)));
	}

	/** takes the card off and waits until the program sees it gone */
	public static void takeOff(String cardFile) throws Exception {
		Files.deleteIfExists(READER.resolve(cardFile));
		// Once the card is gone the status starts with "Connected: " again.
		waitFor("the card taken off", () -> menuLabels().get(4).startsWith("Connected: "));
	}

	/** after each test: no card left on the reader */
	@AfterEach
	public void clearReader() throws Exception {
		try (var files = Files.list(READER)) {
			for (Path file : (Iterable<Path>) files::iterator)
				if (file.toString().endsWith(".json"))
					takeOff(file.getFileName().toString());
		}
	}

	public static String status() {
		return menuLabels().get(4);
	}

	/** the record of a READ, WRITE or ERR the program sent, once it is there */
	public static JSONObject sent(String cmd) throws Exception {
		waitFor(cmd + " at the gateway", recorded(cmd, 1));
		// The first matching record is returned, not the latest.
		return records(cmd).get(0);
	}

	public static String hexBlocks(JSONObject card, int... blocks) {
		StringBuilder hex = new StringBuilder();
		JSONObject all = card.getJSONObject("blocks");
		for (int block : blocks)
			hex.append(all.optString("" + block, "00".repeat(card.getString("type").equals("ST_4K") ? 4 : 16)));
		return hex.toString();
	}
}
