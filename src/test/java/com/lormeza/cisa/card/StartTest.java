package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.AppHarness.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import app.crypto.KeyManager;

/** Start, one instance, machine serial, version check and key exchange, through Start.main. */
class StartTest {

	/**
	 * Every test starts with a fresh folder and a gateway with empty settings, and tearDown stops
	 * the app.
	 */
	@BeforeEach
	void setUp() throws Exception {
		freshFolder(false);
		startGateway(new JSONObject());
	}

	@AfterEach
	void tearDown() throws Exception {
		stopApp();
	}

	static String pem(String file) throws Exception {
		return Files.readString(DIR.resolve(file));
	}

	static byte[] pemContent(String text) {
		// The regex removes the BEGIN and END armour lines; the MIME decoder then skips the line
		// breaks in between.
		return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
	}

	@Test
	void firstRunMakesTheKeyPairAndExchangesPublicKeys() throws Exception {
		writeConfig();
		runMain();
		waitForTray();

		List<JSONObject> requests = records();
		assertEquals("HELO", requests.get(0).getString("CMD"));
		// HELO comes first and carries a non-empty SYSVER.
		assertFalse(requests.get(0).getString("SYSVER").isEmpty(), "the machine serial goes with each request");
		JSONObject reqkey = records("REQKEY").get(0);
		// CRAPUBKEY is the Base64 of the whole PEM file, armour included, not of the key's DER
		// bytes.
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(DIR.resolve("cra_pub_key.pem"))), reqkey.getString("CRAPUBKEY"));
		assertEquals(Files.readString(GATEWAY.resolve("state/gw_pub_key.pem")), pem("gw_pub_key.pem"));
		assertTrue(pem("cra_priv_key.pem").contains("ENCRYPTED PRIVATE KEY"));
		PKCS8EncryptedPrivateKeyInfo info = (PKCS8EncryptedPrivateKeyInfo) new PEMParser(new StringReader(pem("cra_priv_key.pem"))).readObject();
		// The private key is stored encrypted, with PBES2 using AES-256-CBC as its scheme.
		assertEquals(NISTObjectIdentifiers.id_aes256_CBC,
				PBES2Parameters.getInstance(info.getEncryptionAlgorithm().getParameters()).getEncryptionScheme().getAlgorithm(), "PBES2 with AES-256");

		// the private key reads back with its password: it opens what the gateway sends under the public key
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
		// An AES key encrypted with RSA/OAEP under the public key must decrypt through KeyManager
		// back to the same bytes.
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemContent(pem("cra_pub_key.pem")))));
		Key aes = KeyManager.generateAesKey();
		Key opened = KeyManager.decryptSessionKey(Base64.getEncoder().encodeToString(rsa.doFinal(aes.getEncoded())));
		assertArrayEquals(aes.getEncoded(), opened.getEncoded());

		// not activated: the start-up tray
		assertEquals(List.of("Software version: 2.6.1", "Verification code", "-", "Exit"), menuLabels());
		// The config records Version 2.6 while the menu shows 2.6.1.
		assertEquals("2.6", readConfig().getProperty("Version"));
	}

	@Test
	void aPrivateKeyFileThatCannotBeWrittenEndsTheKeyExchange() throws Exception {
		// A directory in place of the private key file makes the write fail. It is removed in
		// finally so the folder can be used again.
		Files.createDirectory(DIR.resolve("cra_priv_key.pem"));
		try {
			writeConfig();
			runMain();
		} finally {
			Files.delete(DIR.resolve("cra_priv_key.pem"));
		}
		assertTrue(messages.get(0).startsWith("An error occurred while exchanging public keys"), messages.toString());
		assertEquals(List.of(-1), exits);
		// The failure ends with exit -1 before any REQKEY is sent.
		assertTrue(records("REQKEY").isEmpty());
	}

	@Test
	void versionCheckAnsweredErr16SendsTheKeyAgain() throws Exception {
		writeConfig();
		runMain();
		waitForTray();
		stopApp();
		// Removing the stored gateway key and the request log leaves only the second run's
		// requests to check.
		Files.delete(DIR.resolve("gw_pub_key.pem"));
		Files.delete(GATEWAY.resolve("record.jsonl"));

		// A HELO answered with ERR 16 makes the app send REQKEY again and go on to the tray
		// without exiting.
		writeSettings(new JSONObject().put("HELO", new JSONObject().put("CMD", "ERR").put("ERRCODE", 16)));
		runMain();
		waitForTray();
		assertEquals(List.of("HELO", "REQKEY"), records().stream().map(r -> r.getString("CMD")).toList());
		assertEquals(Files.readString(GATEWAY.resolve("state/gw_pub_key.pem")), pem("gw_pub_key.pem"));
		assertTrue(exits.isEmpty());
	}

	@Test
	void deviceResetClearsTheActivationAndMakesNewKeys() throws Exception {
		writeConfig();
		runMain();
		waitForTray();
		stopApp();
		String oldPublicKey = pem("cra_pub_key.pem");
		Files.delete(GATEWAY.resolve("record.jsonl"));

		writeConfig("SerialNumber", "POD-0001", "DeviceName", "Front desk");
		// A list of answers: ERR 12 for the first HELO and ACK for the second, matching the two
		// HELOs asserted below.
		writeSettings(new JSONObject().put("HELO", new JSONArray()
				.put(new JSONObject().put("CMD", "ERR").put("ERRCODE", 12)).put(new JSONObject().put("CMD", "ACK"))));
		runMain();
		waitForTray();

		// The reset moves the config and both key files to .bak, drops SerialNumber and
		// DeviceName, and makes a new key pair.
		assertEquals(List.of(Start.bundle.getString("AppIDDeviceNameResetMessage")), messages);
		Properties config = readConfig();
		assertFalse(config.containsKey("SerialNumber") || config.containsKey("DeviceName"));
		assertTrue(Files.readString(DIR.resolve("config.properties.bak")).contains("SerialNumber=POD-0001"));
		assertEquals(oldPublicKey, pem("cra_pub_key.pem.bak"));
		assertTrue(Files.exists(DIR.resolve("cra_priv_key.pem.bak")));
		assertNotEquals(oldPublicKey, pem("cra_pub_key.pem"), "a new key pair");

		List<JSONObject> requests = records();
		assertEquals(List.of("HELO", "HELO", "REQKEY"), requests.stream().map(r -> r.getString("CMD")).toList());
		assertEquals("POD-0001", requests.get(0).getString("PODSN"));
		// After the reset, the second HELO goes out with an empty PODSN.
		assertEquals("", requests.get(1).getString("PODSN"));
		assertEquals(Base64.getEncoder().encodeToString(pem("cra_pub_key.pem").getBytes()), requests.get(2).getString("CRAPUBKEY"));
		assertEquals("Verification code", menuLabels().get(1), "the start-up tray");
	}

	@Test
	void updateDownloadsTheUpdaterAndLaunchesIt() throws Exception {
		byte[] served = "the updater the gateway serves".getBytes();
		Files.write(GATEWAY.resolve("updater-served.jar"), served);
		// ERR 11 to HELO makes the app download the UPDATER file, save it as updater.jar and exit
		// with 0.
		writeSettings(new JSONObject().put("UPDATER", "updater-served.jar")
				.put("HELO", new JSONObject().put("CMD", "ERR").put("ERRCODE", 11)));
		writeConfig();
		runMain();

		assertArrayEquals(served, Files.readAllBytes(DIR.resolve("updater.jar")));
		assertEquals(List.of(0), exits);
		// The download is the request right after HELO.
		assertEquals("/Extensions/epod/dwja.php/type/upd", records().get(1).getString("GET"));
	}

	@ParameterizedTest
	@CsvSource({"2, PodSNError", "10, PodSNInvalid", "15, InvalidCRAPublicKey"})
	void versionCheckErrorsShowTheirMessageAndEnd(int errCode, String messageKey) throws Exception {
		writeSettings(new JSONObject().put("HELO", new JSONObject().put("CMD", "ERR").put("ERRCODE", errCode)));
		writeConfig();
		runMain();
		assertEquals(List.of(Start.bundle.getString(messageKey)), messages);
		assertEquals(List.of(-1), exits);
	}

	@Test
	void withoutGatewayTheCheckVersionErrorEndsIt() throws Exception {
		// Nothing listens on a free port, so contacting the server fails and both messages follow.
		writeConfig("AEROCloudURI", "http://127.0.0.1:" + freePort());
		runMain();
		assertEquals(List.of("An error occurred while contacting the server", "An error occurred while performing Check Version"), messages);
		assertEquals(List.of(-1), exits);
	}

	@Test
	void aSecondInstanceIsRefused() throws Exception {
		writeConfig();
		// Holding the configured single-instance port makes main exit with -1 before any request.
		// The socket closes after main returns.
		try (ServerSocket running = new ServerSocket(Integer.parseInt(readConfig().getProperty("SingleInstancePort")))) {
			runMain();
		}
		assertEquals(List.of(-1), exits);
		assertTrue(records().isEmpty());
	}

	@Test
	void machineSerialByUuidAndAnUnknownMachineId() throws Exception {
		writeConfig("MachineID", "UUID");
		runMain();
		waitForTray();
		// UUID gives 36 characters of uppercase hex digits and hyphens, which are also sent as
		// SYSVER.
		assertTrue(Start.systemSerial.matches("[0-9A-F-]{36}"), Start.systemSerial);
		assertEquals(Start.systemSerial, records().get(0).getString("SYSVER"));
		stopApp();

		// SERIAL is not supported and ends the run with its message.
		writeConfig("MachineID", "SERIAL");
		runMain();
		assertEquals(List.of("Unsupported MachineID: SERIAL"), messages);
		assertEquals(List.of(-1), exits);
	}

	@Test
	void withoutConfigTheEmptyConfigMessageEndsIt() throws Exception {
		// No config is written, so the run ends with the empty config message and exit -1.
		runMain();
		assertEquals(List.of(Start.bundle.getString("EmptyConfigFile")), messages);
		assertEquals(List.of(-1), exits);
	}
}
