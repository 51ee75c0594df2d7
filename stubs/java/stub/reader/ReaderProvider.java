package stub.reader;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Reader stand-in (not the real PC/SC service): the security provider put in place of SunPCSC
 * (stubs/reader.security), so TerminalFactory.getDefault() lists the emulated ACR128U reader
 * whose folder is the system property stub.reader.dir.
 */
public final class ReaderProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public ReaderProvider() {
		super("StubReader", "1.0", "Card reader stand-in: PC/SC over a folder of card files");
		put("TerminalFactory.PC/SC", Factory.class.getName());
	}

	public static final class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return Terminals.INSTANCE;
		}
	}

	/** the one emulated reader, listed while its folder exists */
	static final class Terminals extends CardTerminals {
		static final Terminals INSTANCE = new Terminals();
		private boolean cardSeen;	// card presence at the last waitForChange

		@Override
		public List<CardTerminal> list(State state) throws CardException {
			if (Reader.stopped())
				throw new CardException("list() failed", new Exception("SCARD_E_SERVICE_STOPPED"));
			List<CardTerminal> list = new ArrayList<>();
			Reader r = Reader.INSTANCE;
			boolean card = r.isCardPresent();
			boolean listed;
			synchronized (this) {
				switch (state) {
				case CARD_PRESENT: listed = card; break;
				case CARD_ABSENT: listed = !card; break;
				case CARD_INSERTION: listed = card && !cardSeen; break;
				case CARD_REMOVAL: listed = !card && cardSeen; break;
				default: listed = true;
				}
			}
			if (Reader.present() && listed)
				list.add(r);
			return list;
		}

		@Override
		public boolean waitForChange(long timeout) throws CardException {
			if (timeout < 0)
				throw new IllegalArgumentException("timeout must not be negative");
			if (Reader.stopped())
				throw new CardException("waitForChange() failed", new Exception("SCARD_E_SERVICE_STOPPED"));
			String before = snapshot();
			long end = System.currentTimeMillis() + timeout;
			boolean changed = false;
			while (!changed && (timeout == 0 || System.currentTimeMillis() < end)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new CardException("waitForChange() interrupted", e);
				}
				changed = !snapshot().equals(before);
			}
			synchronized (this) {
				cardSeen = Reader.INSTANCE.isCardPresent();
			}
			return changed;
		}

		/** what a change is: the service stopped or started, the reader plugged or unplugged, a card laid or taken */
		private static String snapshot() {
			return Reader.stopped() + " " + Reader.present() + " " + Reader.INSTANCE.isCardPresent();
		}
	}
}
