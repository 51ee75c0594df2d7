/*
 * Emulates one PC/SC terminal over the folder named by the system property stub.reader.dir.
 * connect() gets the card through current(), which loads the first card file by sorted name into
 * an EmulatedCard and loads it again whenever that file's modification time or size changes. Each
 * channel transmit goes through the synchronized Reader.transmit. When the card reports a change,
 * that method writes the file atomically through a temporary sibling and then refreshes the stamp,
 * so its own write is not mistaken for an outside edit.
 */
package stub.reader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reader stand-in (not the real ACR128U): the one terminal, its folder (system property
 * stub.reader.dir, read on each call) and the card laid on it: the first *.json card file there.
 * The card's state lives in one EmulatedCard per card file; what the card changes is written back.
 */
final class Reader extends CardTerminal {
	static final String NAME = "ACS ACR128U PICC Interface 0";
	static final int CONTROL_CODE = 0x42000DAC;
	static final Reader INSTANCE = new Reader();
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private EmulatedCard card;	// the card on the reader, null when none was seen
	private File file;	// its card file
	private String stamp;	// mtime and size of the card file as last read or written

	static File dir() {
		String d = System.getProperty("stub.reader.dir");
		return d == null ? null : new File(d);
	}

	static boolean present() {
		File d = dir();
		return d != null && d.isDirectory();
	}

	static boolean stopped() {
		return present() && new File(dir(), "service-stopped").exists();
	}

	static File cardFile() {
		File[] files = present() ? dir().listFiles((d, n) -> n.endsWith(".json")) : null;
		if (files == null || files.length == 0)
			return null;
		Arrays.sort(files);
		return files[0];
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String toString() {
		return "PC/SC terminal " + NAME + " (stand-in)";
	}

	@Override
	public boolean isCardPresent() {
		return cardFile() != null;
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException {
		return waitFor(true, timeout);
	}

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException {
		return waitFor(false, timeout);
	}

	private boolean waitFor(boolean present, long timeout) throws CardException {
		if (timeout < 0)
			throw new IllegalArgumentException("timeout must not be negative");
		long end = System.currentTimeMillis() + timeout;
		while (isCardPresent() != present) {
			if (timeout != 0 && System.currentTimeMillis() >= end)
				return false;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new CardException("wait interrupted", e);
			}
		}
		return true;
	}

	@Override
	public synchronized Card connect(String protocol) throws CardException {
		boolean direct = protocol.equalsIgnoreCase("direct");
		if (!direct && !protocol.equals("*") && !protocol.equalsIgnoreCase("T=1") && !protocol.equalsIgnoreCase("T=0"))
			throw new IllegalArgumentException("Unsupported protocol " + protocol);
		if (!present() || stopped())
			throw new CardException("connect() failed", new Exception(present() ? "SCARD_E_SERVICE_STOPPED" : "SCARD_E_READER_UNAVAILABLE"));
		EmulatedCard c = current();
		if (c == null && !direct)
			throw new CardNotPresentException("No card present", new Exception("SCARD_E_NO_SMARTCARD"));
		if (protocol.equalsIgnoreCase("T=0"))
			throw new CardException("connect() failed", new Exception("SCARD_E_PROTO_MISMATCH"));
		return new Connection(c, direct ? "DIRECT" : "T=1");
	}

	/** the card on the reader now, loaded anew when its card file was changed by someone else */
	private EmulatedCard current() throws CardException {
		File f = cardFile();
		if (f == null) {
			card = null;
			file = null;
			return null;
		}
		String s = stamp(f);
		if (card == null || !f.equals(file) || !s.equals(stamp)) {
			card = null;
			try {
				card = EmulatedCard.load(new JSONObject(Files.readString(f.toPath())));
			} catch (IOException | RuntimeException e) {
				throw new CardException("card file " + f + " unreadable: " + e, new Exception("SCARD_W_UNRESPONSIVE_CARD"));
			}
			file = f;
			stamp = s;
		}
		return card;
	}

	private static String stamp(File f) {
		try {
			return Files.getLastModifiedTime(f.toPath()) + " " + Files.size(f.toPath());
		} catch (IOException e) {
			return "gone";
		}
	}

	private synchronized byte[] transmit(EmulatedCard c, byte[] apdu) throws CardException {
		if (c == null)
			throw new CardException("transmit() failed", new Exception("SCARD_E_NOT_TRANSACTED"));
		if (current() != c)
			throw new CardException("transmit() failed", new Exception("SCARD_W_REMOVED_CARD"));
		byte[] reply = c.transmit(apdu);
		if (c.takeChanged()) {
			try {
				Path tmp = file.toPath().resolveSibling(".card-file.tmp");
				Files.writeString(tmp, pretty(c.toJson(), "") + "\n");
				Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				stamp = stamp(file);
			} catch (IOException e) {
				throw new CardException("card file " + file + " not written: " + e);
			}
		}
		return reply;
	}

	private synchronized void control(int code, byte[] command) throws CardException {
		String what = command.length == 6 && command[3] == 0x28 ? "LED/buzzer" : command.length == 6 && command[3] == 0x29 ? "mode" : "?";
		String line = LocalDateTime.now() + " control " + Integer.toHexString(code).toUpperCase() + " " + HEX.formatHex(command) + " " + what;
		System.out.println("[reader stand-in] " + line);
		if (code != CONTROL_CODE)
			throw new CardException("transmitControlCommand() failed", new Exception("SCARD_E_INVALID_PARAMETER"));
		try {
			Files.writeString(new File(dir(), "control.log").toPath(), line + "\n", StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new CardException("transmitControlCommand() failed", new Exception("SCARD_E_READER_UNAVAILABLE"));
		}
	}

	/** JSON with 2-space indents, "type" and "uid" first, numbered keys in number order */
	static String pretty(Object v, String indent) {
		String in = indent + "  ";
		List<String> parts = new ArrayList<>();
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			List<String> keys = new ArrayList<>(o.keySet());
			keys.sort((a, b) -> rank(a) != rank(b) ? rank(a) - rank(b)
					: rank(a) == 2 ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b));
			for (String k : keys)
				parts.add(in + JSONObject.quote(k) + ": " + pretty(o.get(k), in));
			return parts.isEmpty() ? "{}" : "{\n" + String.join(",\n", parts) + "\n" + indent + "}";
		}
		if (v instanceof JSONArray) {
			for (Object e : (JSONArray) v)
				parts.add(in + pretty(e, in));
			return parts.isEmpty() ? "[]" : "[\n" + String.join(",\n", parts) + "\n" + indent + "]";
		}
		return JSONObject.valueToString(v);
	}

	private static int rank(String key) {
		return key.equals("type") ? 0 : key.equals("uid") ? 1 : key.matches("\\d{1,18}") ? 2 : 3;
	}

	/** one connection: the card's state stays in the EmulatedCard, not here */
	private final class Connection extends Card {
		private final EmulatedCard emulated;
		private final String protocol;
		private final Channel channel = new Channel();
		private boolean open = true;

		Connection(EmulatedCard emulated, String protocol) {
			this.emulated = emulated;
			this.protocol = protocol;
		}

		private void check() {
			if (!open)
				throw new IllegalStateException("Card has been disconnected");
		}

		@Override
		public ATR getATR() {
			return new ATR(emulated == null ? new byte[0] : emulated.atr());
		}

		@Override
		public String getProtocol() {
			return protocol;
		}

		@Override
		public CardChannel getBasicChannel() {
			check();
			return channel;
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException("logical channels are not emulated");
		}

		@Override
		public void beginExclusive() {
			// Only checks that the connection is open, unlike the real PC/SC terminal, which takes
			// exclusive access to the card for this Card object; no other connection is locked out
			// here.
			check();
		}

		@Override
		public void endExclusive() {
			check();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			check();
			control(controlCode, command);
			// Always an empty reply in this stub, whereas a real reader returns the bytes it
			// answers the control command with.
			return new byte[0];
		}

		@Override
		public void disconnect(boolean reset) {
			if (!open)
				return;
			open = false;
			if (reset && emulated != null)
				synchronized (Reader.this) {
					emulated.reset();
				}
		}

		private final class Channel extends CardChannel {
			@Override
			public Card getCard() {
				return Connection.this;
			}

			@Override
			public int getChannelNumber() {
				check();
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				check();
				if (protocol.equals("DIRECT"))
					throw new CardException("transmit() failed", new Exception("SCARD_E_NOT_TRANSACTED"));
				return new ResponseAPDU(Reader.this.transmit(emulated, command.getBytes()));
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
				byte[] apdu = new byte[command.remaining()];
				command.get(apdu);
				byte[] reply = transmit(new CommandAPDU(apdu)).getBytes();
				response.put(reply);
				return reply.length;
			}

			@Override
			public void close() {
				throw new IllegalStateException("Cannot close basic channel");
			}
		}
	}
}
