/*
 * Drives the tray menu through click() and queued dialog codes. It checks the menu labels, the
 * tray icon, the messages, the exit codes, the config file and the gateway's requests. The gateway
 * maps verification codes 123456 and 654321 to two systems, while 999999 and 111111 are unknown to
 * it. Tests cover activation from the start-up tray, reconfiguring a connected device, the support
 * item, and Exit from both trays.
 */
package com.lormeza.cisa.card;

import static com.lormeza.cisa.card.AppHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The start-up tray, activation, the connected tray, reconfigure, exit and support. */
class TrayTest {

	@BeforeEach
	void setUp() throws Exception {
		freshFolder(true);
		startGateway(settings(Map.of(
				"123456", new JSONObject().put("PODSN", "POD-0001").put("DEVICENAME", "Front desk").put("IDS2P", "S2P-0001"),
				"654321", new JSONObject().put("PODSN", "POD-0002").put("DEVICENAME", "Back office").put("IDS2P", "S2P-0002"))));
	}

	@AfterEach
	void tearDown() throws Exception {
		stopApp();
	}

	@Test
	void activationWithAnUnknownCodeThenTheKnownOne() throws Exception {
		writeConfig();
		runMain();
		waitForTray();
		assertEquals("/tray-icon-err.png", trayIcon());

		// an unknown code: its message and the dialog again, cancelled: not activated
		codes.add("999999");
		click("Verification code");
		waitFor("the unknown code's message", () -> messages.size() == 1);
		assertEquals(Start.bundle.getString("InvalidVerificationCode"), messages.get(0));
		waitFor("the cancelled dialog", () -> cancelled == 1);
		// Nothing is saved to the config after the unknown code.
		assertFalse(readConfig().containsKey("SerialNumber"));

		codes.add("123456");
		click("Verification code");
		waitFor("the connected tray", () -> menuLabels().get(0).equals("Card Reader App: Front desk"));
		// The labels of the connected tray; the icon is a warning because no reader is connected
		// here.
		assertEquals(List.of("Card Reader App: Front desk", "Software version: 2.6.1", "Serial: POD-0001", "-",
				"No USB reader connected", "-", "Last connection: none", "-", "Verification code", "-", "Exit", "support@helpdesk.example"), menuLabels());
		assertEquals("/tray-icon-warning.png", trayIcon());
		Properties config = readConfig();
		assertEquals("POD-0001", config.getProperty("SerialNumber"));
		assertEquals("Front desk", config.getProperty("DeviceName"));

		List<JSONObject> requests = records();
		// Each activation try sends a request whose PODSN is SNFORACT followed by the code;
		// request 0 is the first HELO.
		assertEquals("SNFORACT999999", requests.get(1).getString("PODSN"));
		assertEquals("SNFORACT123456", requests.get(2).getString("PODSN"));
		JSONObject activ = records("ACTIV").get(0);
		assertEquals("S2P-0001", activ.getString("IDS2P"));
		// PODINFO joins the reader name, version 2.6, a single space and the machine serial with
		// "||".
		assertEquals("ACS ACR128U PICC Interface 0||2.6|| ||" + Start.systemSerial, activ.getString("PODINFO"));
		// The exchange ends with REQKEY.
		assertEquals("REQKEY", requests.get(requests.size() - 1).getString("CMD"));
	}

	@Test
	void reconfigureWithAnUnknownThenANewCode() throws Exception {
		writeConfig("SerialNumber", "POD-0001", "DeviceName", "Front desk");
		runMain();
		waitForTray();
		assertEquals("Card Reader App: Front desk", menuLabels().get(0));

		codes.add("111111");
		click("Verification code");
		waitFor("the no system message", () -> messages.size() == 1);
		// On a connected device an unknown code gives NoSystemFound rather than
		// InvalidVerificationCode.
		assertEquals(Start.bundle.getString("NoSystemFound"), messages.get(0));

		codes.add("654321");
		click("Verification code");
		waitFor("the new labels", () -> menuLabels().get(0).equals("Card Reader App: Back office"));
		assertEquals("Serial: POD-0002", menuLabels().get(2));
		// The new serial must reach the session as well as the labels.
		assertEquals("POD-0002", Start.appSession.serialNumber);
		assertEquals("Back office", readConfig().getProperty("DeviceName"));

		// a new configuration that cannot be read: its message, and the reader monitored again
		writeConfig("SerialNumber", "POD-0002", "DeviceName", "Back office", "SingleInstancePort", "port");
		codes.add("123456");
		click("Verification code");
		waitFor("the configuration's message", () -> messages.size() == 2);
		assertEquals(Start.bundle.getString("CheckVersion") + "\r\n" + Start.bundle.getString("PleaseRetry"), messages.get(1));
		assertTrue(CardReaderService.getInstance().pollTimer.isRunning());
	}

	@Test
	void supportShowsItsMessageAndExitEndsTheConnectedTray() throws Exception {
		writeConfig("SerialNumber", "POD-0001", "DeviceName", "Front desk");
		runMain();
		waitForTray();
		click("support@helpdesk.example");
		waitFor("the support message", () -> messages.size() == 1);
		assertEquals(Start.bundle.getString("SupportMessage"), messages.get(0));

		click("Exit");
		waitFor("the exit", () -> exits.size() == 1);
		assertEquals(List.of(0), exits);
		// After Exit the tray icon is gone.
		assertEquals(null, trayIcon());
	}

	@Test
	void exitEndsTheStartupTray() throws Exception {
		writeConfig();
		runMain();
		waitForTray();
		click("Exit");
		waitFor("the exit", () -> exits.size() == 1);
		assertEquals(List.of(0), exits);
		// Exit from the start-up tray leaves only the first HELO.
		assertTrue(records("HELO").size() == 1);
	}
}
