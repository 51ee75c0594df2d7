package com.lormeza.cisa.card;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import app.reader.CodeEntryDialog;
import stub.gateway.GatewayStub;

/**
 * Runs the program as its user does, in the test's JVM: the gateway stand-in, a config.properties in the
 * working folder (target/test-run), System.exit trapped, and a hand that answers the program's dialogs.
 */
public class AppHarness {

	/**
	 * Resolved once, when the class loads; config, keys, log and gateway folder all sit under it.
	 */
	public static final Path DIR = Paths.get("").toAbsolutePath();
	public static final Path GATEWAY = DIR.resolve("gateway");

	/** what the program showed in its message dialogs, in order */
	public static final List<String> messages = new CopyOnWriteArrayList<>();
	/** codes typed into the next verification code dialogs; none left: Cancel */
	public static final Queue<String> codes = new ConcurrentLinkedQueue<>();
	/**
	 * Exit statuses the program asked for, in order; stopApp clears them.
	 */
	public static final List<Integer> exits = new CopyOnWriteArrayList<>();
	/** code dialogs cancelled */
	public static volatile int cancelled;

	static GatewayStub gateway;
	/** tray icons the program showed: a removed one keeps the menu until it lets it go */
	static final List<TrayIcon> seenIcons = new ArrayList<>();

	/** thrown in place of System.exit; an Error, so that the program's catch (Exception) lets it through */
	public static class ExitTrapped extends Error {
		ExitTrapped(int status) {
			super("System.exit(" + status + ")");
		}
	}

	/** a fresh working folder: no config, keys, log or updater of an earlier run; trapped exits; dialogs answered */
	public static void freshFolder(boolean keepKeys) throws IOException {
		// Only regular files are deleted, so subfolders stay; reader-app.log files always survive,
		// and _key.pem files survive only when keepKeys is true.
		try (var files = Files.list(DIR)) {
			for (Path file : files.collect(Collectors.toList())) {
				String name = file.getFileName().toString();
				if (Files.isRegularFile(file) && !(keepKeys && name.endsWith("_key.pem")) && !name.startsWith("reader-app.log"))
					Files.delete(file);
			}
		}
		// Allows everything except exit; recent JDKs refuse this unless
		// java.security.manager=allow is set.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// the test runner's own exit at the end goes through
				if (StackWalker.getInstance().walk(frames -> frames.map(StackWalker.StackFrame::getClassName)
						.filter(c -> !c.startsWith("java.") && !c.startsWith(AppHarness.class.getName())).findFirst()
						.orElse("").startsWith("org.apache.maven.surefire")))
					return;
				exits.add(status);
				throw new ExitTrapped(status);
			}
		});
		// Starts at most once per JVM.
		startDialogHand();
	}

	/** the gateway stand-in with these settings; its state (its keys, the CRA key it got) is kept across tests */
	public static void startGateway(JSONObject settings) throws Exception {
		Files.createDirectories(GATEWAY);
		Files.writeString(GATEWAY.resolve("settings.json"), settings.toString(2));
		// Every call clears the request record, while the stub starts only once and keeps its port
		// and state.
		Files.deleteIfExists(GATEWAY.resolve("record.jsonl"));
		if (gateway == null)
			gateway = GatewayStub.start(0, GATEWAY.resolve("state"), GATEWAY.resolve("settings.json"), GATEWAY.resolve("record.jsonl"));
		// the program's internet check goes to www.google.com through this proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + gateway.port());
	}

	public static void writeSettings(JSONObject settings) throws IOException {
		Files.writeString(GATEWAY.resolve("settings.json"), settings.toString(2));
	}

	/** config.properties as shipped, pointed at the gateway stand-in, plus the given keys */
	public static void writeConfig(String... keyValues) throws IOException {
		// Later pairs override these defaults; an odd number of keyValues throws at the last key.
		Properties prop = new Properties();
		prop.setProperty("ClientID", "CLIENT-0001");
		prop.setProperty("Language", "en");
		prop.setProperty("MachineID", "BIOS");
		prop.setProperty("AEROCloudURI", "http://127.0.0.1:" + gateway.port());
		// A port that was free when checked, so runs in one JVM need no fixed port.
		prop.setProperty("SingleInstancePort", "" + freePort());
		for (int i = 0; i < keyValues.length; i += 2)
			prop.setProperty(keyValues[i], keyValues[i + 1]);
		try (var out = Files.newOutputStream(DIR.resolve("config.properties"))) {
			// A null comment still leaves the timestamp line that Properties.store always writes.
			prop.store(out, null);
		}
	}

	public static Properties readConfig() throws IOException {
		Properties prop = new Properties();
		try (var in = Files.newInputStream(DIR.resolve("config.properties"))) {
			prop.load(in);
		}
		return prop;
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Start.main as its user starts it; a trapped exit ends it */
	public static void runMain() {
		try {
			Start.main(new String[0]);
		} catch (ExitTrapped e) {
			// the program ended itself
		}
	}

	/** waits for the tray that Start.main sets up on the event thread */
	public static void waitForTray() throws Exception {
		waitFor("the tray icon", () -> Start.systemTray.getTrayIcons().length > 0);
	}

	/** ends a run of the program in this JVM, so that the next test can start it again */
	public static void stopApp() throws Exception {
		// Frees the single-instance port for the next run in this JVM.
		if (Start.singleInstanceSocket != null)
			Start.singleInstanceSocket.close();
		SwingUtilities.invokeAndWait(() -> {
			// Icons remembered by click are included, so icons already removed also let go of the
			// menu.
			Collections.addAll(seenIcons, Start.systemTray.getTrayIcons());
			for (TrayIcon icon : seenIcons) {
				icon.setPopupMenu(null);
				Start.systemTray.remove(icon);
			}
			seenIcons.clear();
			Start.trayMenu.removeAll();
		});
		// The cancelled count is not reset and keeps adding up across runs.
		messages.clear();
		exits.clear();
		codes.clear();
	}

	/** every request the gateway stand-in got, in order */
	public static List<JSONObject> records() throws IOException {
		Path record = GATEWAY.resolve("record.jsonl");
		// No record file yet means no requests: an empty list, not an error.
		if (!Files.exists(record))
			return Collections.emptyList();
		List<JSONObject> lines = new ArrayList<>();
		for (String line : Files.readAllLines(record))
			lines.add(new JSONObject(line));
		return lines;
	}

	public static List<JSONObject> records(String cmd) throws IOException {
		// optString gives "" for a record without CMD, so such records never match a non-empty
		// cmd.
		return records().stream().filter(r -> cmd.equals(r.optString("CMD"))).collect(Collectors.toList());
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		waitFor(what, 30, condition);
	}

	public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms and fails the test once the deadline has passed.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
		// what the event thread is doing now ends first
		try {
			SwingUtilities.invokeAndWait(() -> { });
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AssertionError(e);
		}
	}

	public static BooleanSupplier recorded(String cmd, int count) {
		return () -> {
			try {
				return records(cmd).size() >= count;
			} catch (IOException e) {
				// A read error counts as not yet recorded, so waitFor keeps polling.
				return false;
			}
		};
	}

	/** a click on the tray menu item whose label starts so, on the event thread as a real click */
	public static void click(String labelStart) throws Exception {
		// Icons are remembered here for stopApp.
		Collections.addAll(seenIcons, Start.systemTray.getTrayIcons());
		for (int i = 0; i < Start.trayMenu.getItemCount(); i++) {
			MenuItem item = Start.trayMenu.getItem(i);
			if (item.getLabel().startsWith(labelStart)) {
				for (ActionListener listener : item.getActionListeners())
					SwingUtilities.invokeLater(() -> listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand())));
				// Only the first item whose label matches is clicked.
				return;
			}
		}
		throw new AssertionError("no tray menu item " + labelStart + " in " + menuLabels());
	}

	public static List<String> menuLabels() {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < Start.trayMenu.getItemCount(); i++)
			labels.add(Start.trayMenu.getItem(i).getLabel());
		return labels;
	}

	/** the tray icon shown, told by its colour */
	public static String trayIcon() {
		TrayIcon[] icons = Start.systemTray.getTrayIcons();
		if (icons.length == 0)
			return null;
		// Drawn onto a 16x16 image, so pixel (8, 8) is compared the same way for every icon.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawImage(icons[0].getImage(), 0, 0, null);
		// Alpha is masked off, and a colour not listed gives null.
		return Map.of(0x1E6EC8, "/tray-icon.png", 0xC82828, "/tray-icon-err.png", 0xE6A014, "/tray-icon-warning.png",
				0x28AA3C, "/tray-icon-green.png").get(image.getRGB(8, 8) & 0xFFFFFF);
	}

	private static Thread hand;
	private static final Set<Window> handled = Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));

	/** answers each dialog the program opens: a message is read and closed with its button, a code dialog gets the next code or Cancel */
	static synchronized void startDialogHand() {
		// synchronized so that two callers cannot start two hands.
		if (hand != null)
			return;
		hand = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(100);
					for (Window window : Window.getWindows()) {
						// add returns false for a dialog already taken, so each showing dialog is
						// answered once.
						if (window instanceof JDialog && window.isShowing() && handled.add(window))
							SwingUtilities.invokeLater(() -> answer((JDialog) window));
					}
					// Closed dialogs are forgotten, so a dialog shown again is answered again.
					handled.removeIf(w -> !w.isShowing());
				} catch (InterruptedException e) {
					return;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}, "dialog hand");
		// A daemon thread does not keep the JVM alive.
		hand.setDaemon(true);
		hand.start();
	}

	private static void answer(JDialog dialog) {
		List<Component> all = new ArrayList<>();
		collect(dialog.getContentPane(), all);
		if (dialog instanceof CodeEntryDialog) {
			// Null when no code is queued, and that means Cancel.
			String code = codes.poll();
			if (code != null) {
				List<JTextField> digits = all.stream().filter(c -> c instanceof JTextField).map(c -> (JTextField) c).collect(Collectors.toList());
				// Needs at least six characters and six text fields, in component order, or it
				// throws.
				for (int i = 0; i < 6; i++)
					digits.get(i).setText(code.substring(i, i + 1));
			}
			// Labels come from the program's bundle, so they follow its language.
			button(all, code != null ? Start.bundle.getString("ButtonOK") : Start.bundle.getString("ButtonCancel")).doClick();
			if (code == null)
				cancelled++;
			return;
		}
		for (Component c : all) {
			if (c instanceof JOptionPane)
				messages.add(String.valueOf(((JOptionPane) c).getMessage()).trim());
		}
		// Message dialogs must carry a button labelled exactly OK.
		button(all, "OK").doClick();
	}

	private static AbstractButton button(List<Component> all, String text) {
		for (Component c : all)
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		throw new AssertionError("no button " + text);
	}

	private static void collect(Container container, List<Component> all) {
		// Depth first, each container before its children.
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container)
				collect((Container) c, all);
		}
	}

	/** the settings of a gateway that knows the given activation codes */
	public static JSONObject settings(Map<String, JSONObject> activation) {
		// The map becomes a JSON object keyed by activation code.
		return new JSONObject().put("ACTIVATION", activation);
	}
}
