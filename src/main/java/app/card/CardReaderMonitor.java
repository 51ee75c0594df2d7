/*
 * Watches for the app's card reader being attached or detached and logs each change. One shared
 * instance runs on a background thread. It records the reader found at start, then loops: it waits
 * up to 5 s for a reader change, re-reads the reader, and compares the name against the previous
 * one. Only the reader that CardReaderService.findReader returns is tracked, so the set holds at
 * most one name. Failures go through helpers that hide some known PC/SC error codes.
 */
package app.card;

import com.lormeza.cisa.card.CardReaderService;
import com.lormeza.cisa.card.Start;
import app.reader.AppLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * Monitors card reader connection state.
 * Runs in a background thread to detect reader additions and removals.
 */
public class CardReaderMonitor implements Runnable {
	/**
	 * Stays null until the first getInstance call and then holds the only monitor handed out.
	 */
	private static CardReaderMonitor instance = null;
    private final CardTerminals terminals;
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Fixed at construction from Start.isMac. When true, names are compared without a trailing
     * index, so the same reader listed with a different number counts as unchanged.
     */
    private final boolean shouldStripReaderNumber = Start.isMac;

    private CardReaderMonitor(CardTerminals terminals) {
        this.terminals = terminals;
    }

    /**
     * Builds the monitor only on the first call. Later calls return that same instance and ignore
     * their terminals argument.
     */
    public static CardReaderMonitor getInstance(CardTerminals terminals) {
        if (instance == null) {
            instance = new CardReaderMonitor(terminals);
        }
        return instance;
    }

    @Override
    public void run() {
        // 1) Read initial list of readers
        Set<String> present = new HashSet<>();
        try {
            // The list() result is discarded. If it throws, findReader is skipped and the failure
            // is logged, leaving the start set empty.
            terminals.list();
            CardTerminal cardTerminal = CardReaderService.findReader(terminals);
            if (cardTerminal != null) {
				present.add(terminalName(cardTerminal));
				logInfo("Northwind Reader detected at App start: " + terminalName(cardTerminal));
			} else {
                logInfo("No Northwind Reader detected at App start");
			}
        } catch (CardException initialListException) {
            logListFailure(initialListException);
        }

        // 2) Wait for a change in the set of connected readers.
        // waitForChange detects only connection or disconnection event, not about the state of card inserted/removal from the readers.
        long timeout = 5000; // check every 5s
        // The loop stops once running is false or the thread's interrupt flag is set, for example
        // by pauseBriefly.
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // Returns on a reader change or after the 5000 ms timeout. The list is re-read
                // below either way, so a missed event is caught on a later pass.
                terminals.waitForChange(timeout);
            } catch (CardException ce) {
                logWaitFailure(ce);
                pauseBriefly();
                // Skips the re-read for this pass, so the set keeps its last value.
                continue;
            } catch (IllegalStateException ise) {
                // With exactly this message the loop retries at once, with no pause and no
                // re-read. Any other IllegalStateException is logged and falls through to the
                // re-read.
                if (ise.getMessage().equals("No terminals available")) {
                    continue; // no readers currently available
                }
                logInfo("Card reader monitoring waitForChange failed: " + ise.getMessage());
            } catch (Exception general) {
                logInfo("Card reader monitoring waitForChange failed: " + general.getMessage());
            }

            // 3) Get the new reader list and report the differences.
            try {
                terminals.list();
                Set<String> nowPresent = new HashSet<>();
                CardTerminal cardTerminal = CardReaderService.findReader(terminals);
                if (cardTerminal != null) {
                    nowPresent.add(terminalName(cardTerminal));
                }
                // Example: present {A} and nowPresent {B} log B as connected and then A as
                // disconnected.
                for (String rname : nowPresent) {
                    if (!present.contains(rname)) {
                        logInfo("Card Reader connected: " + rname);
                    }
                }
                for (String rname : present) {
                    if (!nowPresent.contains(rname)) {
                        logInfo("Card Reader disconnected: " + rname);
                    }
                }
                // The new set replaces the old one, so the next pass compares against it.
                present = nowPresent;
            } catch (CardException e) {
                logListAfterWaitFailure(e);
                // A failed re-read counts as every tracked reader being gone. Clearing the set
                // means they are reported as connected again once listing succeeds.
                for (String rname : present) {
                    logInfo("Card Reader disconnected: " + rname);
                }
                present.clear();
                pauseBriefly();
            }
        }
    }

    /**
     * Waits one second after a failing pass. On interrupt it sets the flag again, so the loop
     * condition sees it and stops.
     */
    private void pauseBriefly() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    // Logging helpers
    private void logInfo(String msg) {
        AppLogger.logInfo(msg);
    }

    /**
     * Turns a no-readers cause into a plain start-up message. Other causes are logged with their
     * message, or with the exception's own message when the cause has none.
     */
    private void logListFailure(CardException ce) {
        if (ce.getCause() != null && ce.getCause().getMessage() != null) {
            String msg = ce.getCause().getMessage();
            if (msg.equals("SCARD_E_NO_READERS_AVAILABLE")) {
                logInfo("No internal/external smart card readers detected at App start");
            } else {
                logInfo("Card reader monitoring Initial list failed: " + msg);
            }
        } else {
            logInfo("Card reader monitoring Initial list failed: " + ce.getMessage());
        }
    }

    /**
     * Like logListFailure, but the no-readers cause is not logged at all, which keeps the log
     * quiet while no reader is attached.
     */
    private void logWaitFailure(CardException ce) {
        if (ce.getCause() != null && ce.getCause().getMessage() != null) {
            String msg = ce.getCause().getMessage();
            if (!msg.equals("SCARD_E_NO_READERS_AVAILABLE")) {
                logInfo("Card reader monitoring waitForChange failed: " + msg);
            }
        } else {
            logInfo("Card reader monitoring waitForChange failed: " + ce.getMessage());
        }
    }

    /**
     * Also hides SCARD_E_SERVICE_STOPPED. Every other cause is logged.
     */
    private void logListAfterWaitFailure(CardException e) {
        if (e.getCause() != null && e.getCause().getMessage() != null) {
            String msg = e.getCause().getMessage();
            if (!msg.equals("SCARD_E_NO_READERS_AVAILABLE") && !msg.equals("SCARD_E_SERVICE_STOPPED")) {
                logInfo("Failed to list terminals after waitForChange: " + msg);
            }
        } else {
            logInfo("Failed to list terminals after waitForChange: " + e.getMessage());
        }
    }

    private String terminalName(CardTerminal t) {
        return shouldStripReaderNumber ? stripReaderNumber(t.getName()) : t.getName();
    }

    /**
     * Example: "Reader A (1) " and "Reader A (0)" both become "Reader A". A null name is returned
     * as null.
     */
    private static String stripReaderNumber(String s) {
        if (s == null) return null;
        // Remove all trailing variants like "(0)", " (1)", "  (22)" at the end
        return s.replaceAll("\\s*\\(\\d+\\)\\s*$", "");
    }
}
