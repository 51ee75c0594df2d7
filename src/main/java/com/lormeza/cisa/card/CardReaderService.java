/*
 * Polls a PC/SC card reader on a Swing timer and runs a server-directed read or write for each
 * card placed on it. On each tick the poll listener finds the reader, connects to the card, checks
 * network reach and passes the detected card type to handleCard. handleCard reads the UID, sends a
 * HELO handshake to the gateway and, depending on the reply's CMD, reads or writes an ISOB_ST_4K,
 * DESFire or MIFARE card, then reports the data back. Shared static state (busy, lastUid,
 * sameCardCount, writeInProgress, writeErrorCount, cardError) makes later ticks skip a finished or
 * failed card until it is removed, and removal resets that state.
 */
package com.lormeza.cisa.card;

import app.card.CardReader;
import app.card.CardReaderMonitor;
import app.card.CardReaderUtil;
import app.card.CardResult;
import app.card.CardType;
import app.card.CardTypeResolver;
import app.card.DesfireCardType;
import app.card.ResponseParser;
import app.card.StandardCardType;
import app.card.stream.AbstractStreamBuilder;
import app.card.stream.MifareCard;
import app.card.stream.ReadCommand;
import app.card.stream.ReadCommandCodec;
import app.card.stream.Sector;
import app.card.stream.WriteCommandStreamCodec;
import app.card.layout.CardContentTypes;
import app.card.layout.CardFileReader;
import app.card.layout.CardFileWriter;
import app.card.layout.DesfireSession;
import app.reader.AppLogger;
import app.reader.CardError;
import app.reader.HexUtil;
import app.reader.StatusMessages;
import app.constants.AppConfig;
import app.protocol.MessageType;
import app.crypto.KeyManager;
import cardexception.ConnectionException;
import cardexception.ResponseException;
import desfire.ApplicationNotFoundException;
import desfire.AuthenticationException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.pkcs.PKCSException;
import org.json.JSONObject;

public class CardReaderService {

    /**
     * Status code from the last connectReader call made by startMonitoring: 0 when a reader was
     * found, the reader-unavailable code otherwise.
     */
    int lastStatus;
    /**
     * Cleared at the start of every tick and by stopMonitoring, and set true for the current tick
     * once findReader returns a terminal.
     */
    boolean terminalDetected = false;
    boolean readerConnected = false;
    boolean monitoring = false;
    /**
     * Swing timer that fires pollListener every pollIntervalMs; startMonitoring creates and starts
     * it, and stopMonitoring stops it.
     */
    Timer pollTimer;
    /**
     * Number of terminals the PC/SC layer listed on the latest lookup; connectReader forces it to
     * 0 when listing throws.
     */
    int terminalCount = 0;
    /**
     * Re-entry guard shared by all instances. handleCard sets it true and the poll listener clears
     * it at the end of each tick, so a tick that begins while a card is still being handled
     * returns at once.
     */
    private static boolean busy = false;

    /**
     * Hex read-command stream for MIFARE_CLASSIC_1K cards. readMifareCard hex-decodes it, and
     * ReadCommandCodec turns it into ReadCommands that each name one sector to read.
     */
    public static String mifareReadCommand = "06000102030405";
    /**
     * Longer read-command stream used for every other card type that reaches readMifareCard; it is
     * decoded the same way.
     */
    public static String readCommand4K = "28000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F2021222324252627";

    // System Configuration Constants
    private static String zoneASize = "30";
    /**
     * zoneASize and zoneBSize are byte counts written in hex and parsed with radix 16 in
     * readMifareCard: 0x30 = 48 bytes for a small sector and 0xF0 = 240 bytes for a large one.
     * zoneASize is also the length of every single read request.
     */
    private static String zoneBSize = "F0";

    /**
     * Block addresses as two-digit hex strings, passed straight to CardReader. dateBlock and
     * block1 to block8 hold the ISOB_ST_4K date and eight code fields, which readIdentityBlocks
     * reads and writeIdentityBlocks writes. block1 to block8 step by 5 (0x08, 0x0D, 0x12 ...
     * 0x2B).
     */
    private static String zeroBlock = "00";
    private static String identityBlock = "02";
    private static String dateBlock = "07";
    private static String block1 = "08";
    private static String block2 = "0D";
    private static String block3 = "12";
    private static String block4 = "17";
    private static String block5 = "1C";
    private static String block6 = "21";
    private static String block7 = "26";
    private static String block8 = "2B";
    /**
     * Hex lengths passed with the block reads in readIdentityBlocks: blockLength for each code
     * block, identityLength for the identity block and dateLength for the date block.
     */
    private static String blockLength = "14";
    private static String identityLength = "08";
    private static String dateLength = "04";

    public static int baseYear = 1988;
    /**
     * Name of the terminal found by connectReader; every gateway message sends it as HWVER.
     */
    public static String readerName = "";
    // message bundle
    static ResourceBundle messages = Start.bundle;
    /**
     * When true, findReader takes the first terminal that holds a card instead of looking up fixed
     * reader names. The value is copied from Start.isMac when the class loads.
     */
    static boolean autoDetectReader = Start.isMac;

    private static CardReaderService instance = null;
    // constants
    private final int pollIntervalMs = 1200;
    /**
     * At the 1200 ms poll interval, 40 repeats amount to roughly 48 seconds of consecutive ticks
     * on the same card.
     */
    private final int maxSameCardReads = 40; // no of times to read the card continuously
    /**
     * Write attempts allowed per card. After failures 1 to 9 the next tick retries; the 10th
     * failure stops retrying and signals the reader.
     */
    private final int maxWriteRetries = 10;
    /**
     * UID of the card most recently handled. Each new UID is compared with it to count repeats,
     * and it is cleared whenever the card or the reader disappears.
     */
    private String lastUid = "";
    static int sameCardCount = 0;
    static int writeErrorCount = 0;
    /**
     * writeInProgress is set once handleCard is done with a card (written, read without
     * solicitation, or session key undecryptable), and it makes later ticks skip that card. It is
     * cleared on card removal, on a CardException in the listener, or after a write failure that
     * can still be retried.
     */
    static boolean writeInProgress = false;
    static boolean writeFailed = false;
    /**
     * Set when a card cannot be processed: a missing DESFire application, failed DESFire
     * authentication, or a write stream whose UID differs from the card's. handleCard then refuses
     * the card until removal resets the flag in the poll listener.
     */
    private static boolean cardError = false;

    /**
     * starts the card reader monitor
     */
    public CardReaderService() {
        startReaderMonitor();
    }

    /**
     * Creates the shared instance lazily on the first call; creating it also starts the reader
     * monitor thread through the constructor.
     */
    public static CardReaderService getInstance() {
        if (instance == null) {
            instance = new CardReaderService();
        }
        return instance;
    }

    /**
     * Looks up the reader once and updates the status text, tray icon and readerName. Returns 0
     * when findReader yields a terminal and the reader-unavailable code otherwise. A CardException
     * while listing terminals is logged, with the cause's message preferred when present, and is
     * treated like no reader.
     */
    public int connectReader() {

        CardTerminals terminals = TerminalFactory.getDefault().terminals();
        CardTerminal terminal = null;

        try {
            terminalCount = terminals.list().size();
            terminal = this.findReader(terminals);
        } catch (CardException e) {
            terminalCount = 0;
            if (e.getCause() != null && e.getCause().getMessage() != null) {
                AppLogger.logError("Error while getting card terminal - " + e.getCause().getMessage());
            } else {
                AppLogger.logError("Error while getting card terminal - " + e.getMessage());
            }
        }

        if (terminal != null) {
            readerConnected = true;
            System.out.println("Reader : " + terminal.getName());
            AppLogger.logInfo("Reader : " + terminal.getName());
            Start.setStatus(messages.getString("ChangeStatusConn") + terminal.getName());
            Start.setTrayIcon("/tray-icon.png");
            readerName = terminal.getName();
            return 0;
        }

        Start.setStatus(messages.getString("ChangeStatusNoUSB"));
        Start.setTrayIcon("/tray-icon-warning.png");
        // SCARD_E_READER_UNAVAILABLE
        return -2146435049;

    }

    /**
     * Stops the poll timer and clears the repeat and retry counters, so a later startMonitoring
     * begins fresh; the status text and tray icon show that no reader is attached.
     */
    public void stopMonitoring() {
        monitoring = false;
        terminalDetected = false;

        if (pollTimer != null) {
            pollTimer.stop();
        }

        lastUid = "";
        sameCardCount = 0;
        writeFailed = false;
        writeErrorCount = 0;
        Start.setStatus(messages.getString("ChangeStatusNoUSB"));
        Start.setTrayIcon("/tray-icon-warning.png");
    }

    /**
     * Tries to connect once and sets the tray icon from the result. It then starts a new poll
     * timer in either case, so the poll listener finds a reader that is attached later. A failed
     * connect also resets the per-card counters.
     */
    public void startMonitoring() {
        lastStatus = connectReader();
        if (lastStatus != 0) {
            Start.setTrayIcon("/tray-icon-warning.png");
            monitoring = false;
            lastUid = "";
            sameCardCount = 0;
            writeFailed = false;
            writeErrorCount = 0;
        } else {
            Start.setTrayIcon("/tray-icon.png");
        }
        monitoring = true;
        pollTimer = new Timer(pollIntervalMs, pollListener);
        pollTimer.start();
    }

    /**
     * Reports network reach by opening a connection to a fixed public web address: true once
     * connect succeeds, false on any IOException. The check blocks the calling thread, which for
     * the poll listener is the Swing event thread.
     */
    private static boolean hasInternetConnection() {
        boolean hasInternet = false;
        try {
            URL url = new URL("http://www.google.com");
            URLConnection con = url.openConnection();
            con.connect();
            hasInternet = true; //has internet
            ((HttpURLConnection) con).disconnect();

        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            //No internet
        }
        return hasInternet;
    }

    /**
     * Runs on the Swing event thread at each timer tick. It locates the reader and connects to any
     * card with protocol T=1, then takes one of three outcomes. No reader: the reader state is
     * reset. Reader but no card: per-card state is cleared and the reader returns to direct mode
     * if a card had been finished. Card present: the network is checked, the card type is detected
     * and handleCard is called unless the card was already finished.
     */
    ActionListener pollListener = (ActionEvent ae) -> {
        // Skips this tick while an earlier tick's handleCard is still marked busy.
        if (busy) {
            return;
        }
        terminalDetected = false;
        CardTerminals terminals = TerminalFactory.getDefault().terminals();
        CardTerminal terminal = null;
        Card card = null;

        try {
            terminalCount = terminals.list().size();
            terminal = this.findReader(terminals);
        } catch (CardException e) {
            // A listing failure leaves terminal null, so the tick falls into the no-reader branch
            // below.
            handleReaderException(e);
        }

        if (terminal == null) {
            resetReaderState();
        } else {
            terminalDetected = true;
            if (!writeInProgress) {
                Start.setTrayIcon("/tray-icon.png");
            }
            if (terminalDetected) {
                try {
                    // load the connection to card
                    card = terminal.connect("T=1");
                } catch (CardNotPresentException e) {
                } catch (CardException ce) {
                    // A missing card is expected and ignored. Any other connect failure is logged
                    // and leaves card null, so no type is detected and handleCard is not called
                    // this tick.
                    AppLogger.logError("Error establishing connection to the card: " + ce.getMessage());
                }

                try {
                    // if for some reason card has been removed
                    if (!terminal.isCardPresent()) {
                        // Removal ends the cycle for that card: every per-card flag is cleared so
                        // the next card placed is handled from scratch.
                        Start.setStatus(messages.getString("ChangeStatusConn") + terminal.getName());
                        lastUid = "";
                        sameCardCount = 0;
                        writeFailed = false;
                        writeErrorCount = 0;
                        cardError = false;

                        // writeInProgress means finishWrite, the final-failure path or a key error
                        // already configured the reader for the finished card; removal is the
                        // point where direct mode is restored.
                        if (writeInProgress) {
                            // switch back to normal mode
                            CardReaderUtil.sendModeConfig(CardReaderUtil.DIRECT_MODE);
                            writeInProgress = false;
                        }
                    } else {
                        // check internet connection here
                        if (!hasInternetConnection()) {
                            // Without network the gateway handshake cannot run, so a modal error
                            // dialog is shown and the tick returns. The same card is tried again
                            // on a later tick.
                            Start.setStatus(messages.getString("ChangeStatusNetwork"));
                            Start.setTrayIcon("/tray-icon-warning.png");

                            // Raises the shared root frame and keeps it on top so the dialog is
                            // not hidden behind other windows.
                            JOptionPane.getRootFrame().toFront();
                            JOptionPane.getRootFrame().setAlwaysOnTop(true);

                            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("NoInternetWarning") + "\r\n", messages.getString("lbAppName") + " - Network Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        } else {
                            CardType cardType = null;
                            if (card != null) {
                                // Type detection needs the live connection. Without it the card is
                                // logged as undetected and is not handled this tick.
                                cardType = CardTypeResolver.detectCardType(card);
                            } else {
                                AppLogger.logError("Error, unable to detect card");
                            }
                            // handleCard runs only when a type was detected and the card is not
                            // already finished; a finished card keeps the status that finishWrite
                            // or the failure path set.
                            if (!writeInProgress && cardType != null) {
                                Start.setTrayIcon("/tray-icon.png");
                                Start.setStatus(messages.getString("ChangeStatusCard"));
                                handleCard(cardType);
                            }
                        }
                    }
                } catch (CardException e) {
                    // A card or reader error during the tick clears per-card state,
                    // writeInProgress and cardError, as if the card had been taken away.
                    // CardExceptions re-thrown unchecked from handleCard are caught here too,
                    // because the catch matches the runtime type.
                    resetReaderState();
                    writeInProgress = false;
                    cardError = false;
                } catch (Exception e) {
                    // Everything else thrown by type detection or handleCard, including checked
                    // exceptions re-thrown unchecked, is logged here. One failed card therefore
                    // ends only the current tick and does not stop the timer.
                    System.out.println("Unhandled error: " + e.getMessage());
                    AppLogger.logError("Unhandled error: " + e.getMessage());
                }
            }
        }
        // Every path that reaches the end of the tick clears the flag, including paths after
        // exceptions. The early returns above happen before handleCard can set it.
        busy = false;
    };

    /**
     * Sorts a terminal-listing failure by the PC/SC message in its cause. A stopped smart card
     * service restarts the whole application, and the no-readers error is routine while no reader
     * is attached, so it is not logged. Other messages, or a cause without a message, are logged.
     */
    private void handleReaderException(CardException e) {
        if (e.getCause() != null && e.getCause().getMessage() != null) {
            String message = e.getCause().getMessage();

            if (isServiceStopped(message)) {
                AppLogger.logError("Smart Card Service Stopped");
                // restartApplication exits this JVM, so nothing after it runs in that case.
                restartApplication();
            }

            if (!isNoReadersError(message)) {
                AppLogger.logError("Error while getting card terminal - " + message);
            }
        } else {
            AppLogger.logError("Error while getting card terminal - " + e.getMessage());
        }
    }

    /**
     * Puts the UI into the no-reader state and clears the repeat and retry counters;
     * writeInProgress and cardError are left to the caller.
     */
    private void resetReaderState() {
        Start.setStatus(messages.getString("ChangeStatusNoUSB"));
        Start.setTrayIcon("/tray-icon-warning.png");
        lastUid = "";
        sameCardCount = 0;
        writeFailed = false;
        writeErrorCount = 0;
    }

    private boolean isServiceStopped(String message) {
        return message.equals("SCARD_E_SERVICE_STOPPED");
    }

    private boolean isNoReadersError(String message) {
        return message.equals("SCARD_E_NO_READERS_AVAILABLE");
    }

    /**
     * Starts a fresh copy of the application and exits this one. When the bundled JRE's java.exe
     * exists under the working directory, that JRE's windowless javaw.exe runs the jar; otherwise
     * the java command on the PATH does. The exit status is 0 after a launch and -1 if the launch
     * throws.
     */
    private static void restartApplication() {
        AppLogger.logInfo("Application needs to be restarted");
        File f = new File(".\\jre\\bin\\java.exe");
        String[] strAry;
        if (f.exists()) {
            System.out.println("Run ReaderApp from local JRE");
            strAry = new String[]{".\\jre\\bin\\javaw.exe", "-jar", "CardReaderApp.jar"};
        } else {
            System.out.println("Run ReaderApp from ENV JRE");
            strAry = new String[]{"java", "-jar", "CardReaderApp.jar"};
        }
        try {
            Runtime.getRuntime().exec(strAry);
        } catch (Exception e) {
            AppLogger.logInfo("Unable To Launch ReaderApp: " + e);
            System.exit(-1);
        }
        AppLogger.logInfo("ReaderApp Launched");
        System.exit(0);
    }

    /**
     * Reads the ISOB_ST_4K layout: the identity block, the date block and the eight code blocks,
     * all before any status is checked. The statuses are then checked in that same order, and the
     * first one not equal to SW_OK throws ConnectionException. Otherwise the data parts are
     * concatenated as identity, date, then codes 1 to 8, and sent to the gateway as a READ; the
     * reply is only printed.
     */
    private void readIdentityBlocks(String ids2p, String siliconId, CardType cardType) {
        try {
            CardReader cardReader = CardReader.getInstance("");

            CardResult codeId, dataAtt, code01, code02, code03, code04, code05, code06, code07, code08;
            codeId = cardReader.readBlock(identityBlock, identityLength);
            System.out.println("IdentityCODE : " + codeId.data);

            dataAtt = cardReader.readBlockWithLength(dateBlock, dateLength);
            System.out.println("Data Attivazione : " + dataAtt.data);

            code01 = cardReader.readBlock(block1, blockLength);
            System.out.println("Codice 1 : " + code01.data);

            code02 = cardReader.readBlock(block2, blockLength);
            System.out.println("Codice 2 : " + code02.data);

            code03 = cardReader.readBlock(block3, blockLength);
            System.out.println("Codice 3 : " + code03.data);

            code04 = cardReader.readBlock(block4, blockLength);
            System.out.println("Codice 4 : " + code04.data);

            code05 = cardReader.readBlock(block5, blockLength);
            System.out.println("Codice 5 : " + code05.data);

            code06 = cardReader.readBlock(block6, blockLength);
            System.out.println("Codice 6 : " + code06.data);

            code07 = cardReader.readBlock(block7, blockLength);
            System.out.println("Codice 7 : " + code07.data);

            code08 = cardReader.readBlock(block8, blockLength);
            System.out.println("Codice 8 : " + code08.data);

            System.out.println("Packing data....");

            StringBuffer identityBlocks = new StringBuffer();
            if (!codeId.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- codeId --- " + codeId.description);
                AppLogger.logError(codeId.description);
                throw new ConnectionException(Integer.parseInt(codeId.returnCode), codeId.description);
            } else {
                identityBlocks.append(codeId.data);
            }
            if (!dataAtt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- datt --- " + dataAtt.description);
                AppLogger.logError(dataAtt.description);
                throw new ConnectionException(Integer.parseInt(dataAtt.returnCode), dataAtt.description);
            } else {
                identityBlocks.append(dataAtt.data);
            }

            if (!code01.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- code1 --- " + code01.description);
                AppLogger.logError(code01.description);
                throw new ConnectionException(Integer.parseInt(code01.returnCode), code01.description);
            } else {
                identityBlocks.append(code01.data);
            }
            if (!code02.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- code 2 --- " + code02.description);
                AppLogger.logError(code02.description);
                throw new ConnectionException(Integer.parseInt(code02.returnCode), code02.description);
            } else {
                identityBlocks.append(code02.data);
            }
            if (!code03.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- code 3 --- " + code03.description);
                AppLogger.logError(code03.description);
                throw new ConnectionException(Integer.parseInt(code03.returnCode), code03.description);
            } else {
                identityBlocks.append(code03.data);
            }
            if (!code04.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- code 4 --- " + code04.description);
                AppLogger.logError(code04.description);
                throw new ConnectionException(Integer.parseInt(code04.returnCode), code04.description);
            } else {
                identityBlocks.append(code04.data);
            }
            if (!code05.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- code 5 --- " + code05.description);
                AppLogger.logError(code05.description);
                throw new ConnectionException(Integer.parseInt(code05.returnCode), code05.description);
            } else {
                identityBlocks.append(code05.data);
            }
            if (!code06.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- code 6 --- " + code06.description);
                AppLogger.logError(code06.description);
                throw new ConnectionException(Integer.parseInt(code06.returnCode), code06.description);
            } else {
                identityBlocks.append(code06.data);
            }
            if (!code07.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- code 7 --- " + code07.description);
                AppLogger.logError(code07.description);
                throw new ConnectionException(Integer.parseInt(code07.returnCode), code07.description);
            } else {
                identityBlocks.append(code07.data);
            }
            if (!code08.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println(" ----- ERROR ---- code 8 --- " + code08.description);
                AppLogger.logError(code08.description);
                throw new ConnectionException(Integer.parseInt(code08.returnCode), code08.description);
            } else {
                identityBlocks.append(code08.data);
            }

            System.out.println("Packaged");
            System.out.println(identityBlocks.toString());

            JSONObject jsonResponse = null;

            // A null or empty ids2p skips the report; the card is still read and checked.
            if (ids2p != null && !ids2p.isEmpty()) {
                System.out.println("CardType: " + cardType);
                AppLogger.logInfo("CardType: " + cardType);
                jsonResponse = sendCommandToServer(MessageType.READ, ids2p, siliconId, cardType, identityBlocks.toString(), "");
            }

            if (jsonResponse != null && jsonResponse.getString("CMD").equals("ACK")) {
                System.out.println("WRITE ?");
                System.out.println(jsonResponse.toString());
            }
        } catch (Throwable ex) {
            // Any Throwable, checked or not, leaves unchanged through rethrowUnchecked and reaches
            // the poll listener.
            throw rethrowUnchecked(ex);
        }

    }

    /**
     * Drives one card through the gateway cycle. It reads the UID, resolves the exact DESFire
     * variant from the version data, applies the repeat-card limit and sends HELO. An ERR or NOP
     * reply ends the call. Any other reply has its session key unwrapped and the per-type keys
     * decrypted from CARDSCONFIG, and its CMD then selects a write or a read by card family.
     * Results go into the shared flags that the poll listener reads on later ticks.
     */
    public void handleCard(CardType cardtype) {
        try {
            // Set first so that overlapping ticks skip; the poll listener clears it after this
            // call returns or throws.
            busy = true;
            // Becomes 1 for DESFire cards and then selects the DESFire read and write paths below.
            int cardTypeReq = 0;

            // a write has already finished on this card
            if (writeInProgress) {
                // set busy status message
                Start.setStatus(messages.getString("RemoveCard"));
                System.out.println("Skip Card Handling, Write operation ended");
                AppLogger.logWarning("Skip Card Handling, Write operation ended");

                // end method execution
                return;
            }

            // A card already marked unprocessable is not retried until it is removed.
            if (cardError) {
                Start.setStatus(messages.getString("RemoveCard"));
                Start.setTrayIcon("/tray-icon-warning.png");
                return;
            }

            String uid = "";
            CardResult cardUid = null;
            JSONObject jsonResponse = null;
            // read card UID
            CardReader cardReader = CardReader.getInstance("");
            System.out.println("Reading the Card Unique ID");
            AppLogger.logInfo("Reading the Card Unique ID");
            try {
                // Any failure of the extended UID read falls back to the plain UID read; the UID
                // status is checked only after the handshake.
                cardUid = cardReader.readUidExtended();
            } catch (Exception e) {
                cardUid = cardReader.readUid();
            }
            // DESFire: resolve the exact type from the version data
            if (cardtype.equals(StandardCardType.DESFIRE)) {
                CardResult cardVersion = cardReader.getVersion();
                if (!cardVersion.returnCode.equals(ResponseParser.SW_OK)) {
                    AppLogger.logError("Unable to read DesFire Card Version");
                    throw new ConnectionException(Integer.parseInt(cardVersion.returnCode), "Unable to read DesFire Card Version");
                }
                // The generic DESFire type is replaced by the exact variant, which later code
                // casts to DesfireCardType and compares with DESFIRE_LIGHT.
                cardtype = CardTypeResolver.detectTypeFromVersion(cardVersion.data);
                cardTypeReq = 1;
            }

            uid = cardUid.data;

            // Repeat limit: each tick with the same UID increments sameCardCount, and at
            // maxSameCardReads the card is skipped. Example with NOP replies: the first tick
            // stores the UID with count 0, ticks 2 to 41 raise the count to 40, and tick 42 skips
            // without contacting the server.
            if (lastUid.equals(uid) && sameCardCount == maxSameCardReads) {
                // if same card put on reader again and again then skip that card
                Start.setStatus(messages.getString("RemoveCard"));
                Start.setTrayIcon("/tray-icon-warning.png");
                System.out.println("Skip Card Handling");
                return;
            } else if (lastUid.equals(uid)) {
                sameCardCount++;
            } else {
                // update last UID
                sameCardCount = 0;
                lastUid = cardUid.data;
                writeFailed = false;
                writeErrorCount = 0;
            }

            // handshake with the server
            Start.setTrayIcon("/tray-icon.png");

            // HELO carries no IDS2P and no card data; the UID is sent as SILICONID.
            jsonResponse = sendCommandToServer(MessageType.HELO, "", uid, cardtype, "", "");

            // An ERR reply ends the cycle before the UID status is looked at; that status matters
            // only when the server answers otherwise.
            if (jsonResponse.get("CMD").equals(MessageType.ERR.toString())) {
                return;
            } else if (!cardUid.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                AppLogger.logError("Unable to read Card UID");
                throw new ResponseException(109, "Unable to read Card UID");
            } else {
                System.out.println("CardUID: " + cardUid.data);
                AppLogger.logInfo("CardUID: " + cardUid.data);
                // With NOP the server wants nothing from this card, and the repeat counter keeps
                // its value.
                if (jsonResponse.get("CMD").equals(MessageType.NOP.name())) {
                    return;
                }
                // Any reply other than ERR or NOP resets the repeat counter, so only cards the
                // server keeps answering with ERR or NOP build up toward the limit.
                sameCardCount = 0;
                lastUid = cardUid.data;
                Key decryptKey;
                String sessionKey = jsonResponse.get("ENCKEY").toString();

                try {
                    // The server's ENCKEY is unwrapped into the key that decrypts every encrypted
                    // field of this reply.
                    decryptKey = KeyManager.decryptSessionKey(sessionKey);
                } catch (PKCSException e) {
                    // A key that cannot be decrypted shows an error dialog and sets
                    // writeInProgress, so the card is not handled again until it is removed.
                    JOptionPane.getRootFrame().toFront();
                    JOptionPane.getRootFrame().setAlwaysOnTop(true);
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("PrivateKeyDecryptionError"), messages.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
                    writeInProgress = true;
                    return;
                }

                // hardwareType is the CARDSCONFIG entry name for this card type; ISOB_ST_4K cards
                // take no keys from the configuration.
                String hardwareType = cardtype.getCardConfigType();
                JSONObject cardsConfig = jsonResponse.getJSONObject("CARDSCONFIG");
                String workKey = null;
                String[] workKeys = null;
                String defaultKey = null;
                String applicationId = null;
                JSONObject cardConfig = null;

                if (cardsConfig != null && !hardwareType.equals(StandardCardType.ISOB_ST_4K.getCardConfigType())) {
                    // fetch card configuration
                    cardConfig = cardsConfig.optJSONObject(hardwareType);
                    // card config check to avoid null pointer exception
                    if (cardConfig == null) {
                        // When no entry matches the card's config type, the entry whose name
                        // org.json lists first is used instead.
                        cardConfig = cardsConfig.getJSONObject(cardsConfig.names().getString(0));
                    }
                    String jsonWorkKey = cardConfig.get("ENCWORKKEY").toString();
                    // ENCWORKKEY decrypts to keys joined by ';'. The MIFARE paths try the split
                    // keys in order, while the DESFire paths hex-decode the whole decrypted string
                    // as one key.
                    if (!StringUtils.isEmpty(jsonWorkKey)) {
                        workKey = KeyManager.decryptAes(decryptKey, jsonWorkKey);
                        workKeys = workKey.split(";");
                    }
                    // Only DESFire cards read APPLICATIONID and ENCDEFAULTKEY; for other types
                    // defaultKey and applicationId stay null.
                    if (cardTypeReq != 0) {
                        applicationId = cardConfig.getString("APPLICATIONID");
                        String defaultKeyString = cardConfig.get("ENCDEFAULTKEY").toString();
                        if (!StringUtils.isEmpty(defaultKeyString)) {
                            defaultKey = KeyManager.decryptAes(decryptKey, defaultKeyString);
                        }
                    }
                }

                // WRITE: ENCSTREAM is decrypted into the write command and dispatched by card
                // family. ISOB_ST_4K goes to writeIdentityBlocks; DESFire goes to writeDesfireCard
                // with the decrypted ENCABSTRACTSTREAM and PURPOSE; everything else goes to
                // writeMifareCard with the split work keys.
                if ((jsonResponse.get("CMD").equals(MessageType.WRITE.name()))) {

                    WriteResult writeResult = WriteResult.WRITE_NO_ERROR;

                    String writeStream = jsonResponse.get("ENCSTREAM").toString();
                    String writeCommand = KeyManager.decryptAes(decryptKey, writeStream);
                    if (hardwareType.equals(StandardCardType.ISOB_ST_4K.getCardConfigType())) {
                        writeResult = writeIdentityBlocks(jsonResponse.getString("IDS2P"), uid, cardtype, writeCommand);
                    } else if (cardTypeReq != 0) {
                        String purpose = jsonResponse.get("PURPOSE").toString();
                        String absWriteStream = jsonResponse.get("ENCABSTRACTSTREAM").toString();
                        String absWriteCommand = KeyManager.decryptAes(decryptKey, absWriteStream);
                        writeResult = writeDesfireCard(jsonResponse.getString("IDS2P"), uid, (DesfireCardType) cardtype, HexUtil.fromHex(workKey), HexUtil.fromHex(defaultKey), HexUtil.fromHex(applicationId), absWriteCommand, purpose);
                    } else {
                        System.out.println("=====> WriteCommand " + writeCommand);
                        writeResult = writeMifareCard(jsonResponse.getString("IDS2P"), uid, cardtype, writeCommand, workKeys);
                    }
                    // cardError outranks the write result: the reader is signalled and later ticks
                    // refuse the card, and no retry is counted.
                    if (cardError) {
                        showProcessingError();
                        return;
                    }

                    // Marks the card finished so that later ticks skip it; the retry branch below
                    // clears the flag again.
                    writeInProgress = true;

                    if (writeResult != WriteResult.WRITE_NO_ERROR) {

                        // increase write error counter
                        writeErrorCount++;

                        // The WriteResult description is a key into the message bundle, used for
                        // the status text.
                        Start.setStatus(messages.getString(writeResult.getDescription()));
                        Start.setTrayIcon("/tray-icon-warning.png");
                        System.out.println("Error To Write card : " + writeResult.getDescription());
                        AppLogger.logWarning("Error To Write card : " + writeResult.getDescription());

                        writeFailed = true;

                        // RETRY
                        if (writeErrorCount < maxWriteRetries) {
                            // With maxWriteRetries at 10, failures 1 to 9 clear writeInProgress so
                            // the next tick writes again. The 10th failure leaves the flag set and
                            // sends WRITE_FAILED_CONFIG, and the card then waits for removal.
                            writeInProgress = false; //to retry card write again
                        } // FINAL FAILURE
                        else {
                            CardReaderUtil.sendConfig(CardReaderUtil.WRITE_FAILED_CONFIG);
                        }
                    } // SUCCESSFUL WRITE
                    else {
                        // Success clears the failure tracking and signals completion through
                        // finishWrite.
                        writeFailed = false;
                        writeErrorCount = 0;
                        finishWrite();
                    }
                } else if ((jsonResponse.get("CMD").equals(MessageType.READ.name()))) { // read command
                    // READ: dispatched by the same family rules, with the keys decrypted above.
                    if (hardwareType.equals(StandardCardType.ISOB_ST_4K.getCardConfigType())) {
                        readIdentityBlocks(jsonResponse.getString("IDS2P"), uid, cardtype);
                    } else if (cardTypeReq != 0) {
                        readDesfireCard(jsonResponse.getString("IDS2P"), uid, (DesfireCardType) cardtype, HexUtil.fromHex(workKey), HexUtil.fromHex(defaultKey), HexUtil.fromHex(applicationId));
                    } else {
                        readMifareCard(jsonResponse.getString("IDS2P"), uid, cardtype, workKeys);
                    }
                    if (cardError) {
                        showProcessingError();
                        return;
                    }
                    // sameCardCount was reset to 0 above, so a SOLICITATION of NO finishes the
                    // card as if written and later ticks skip it. Any other value leaves the card
                    // to be read again on the next tick.
                    if (jsonResponse.get("SOLICITATION").equals("NO") && sameCardCount == 0) {
                        writeInProgress = true;
                        finishWrite();
                    }
                } // read command over
            }
        } catch (Throwable ex) {
            // Checked exceptions from the card and network calls leave unchanged and undeclared,
            // and the poll listener catches them.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Shows the finished state and sends the done mode and config to the reader. Callers set
     * writeInProgress so later ticks skip the card until removal, when the listener restores
     * direct mode.
     */
    private void finishWrite() {
        // update status message now
        Start.setStatus(messages.getString("RemoveCard"));
        // update tray icon
        Start.setTrayIcon("/tray-icon-green.png");

        // configuration messages to stop LED Blinking and Buzzer
        CardReaderUtil.sendModeConfig(CardReaderUtil.WRITE_DONE_MODE);
        CardReaderUtil.sendConfig(CardReaderUtil.WRITE_DONE_CONFIG);

        System.out.println("Skip Card Handling, Write operation ended");
        AppLogger.logWarning("Skip Card Handling, Write operation ended");
    }

    /**
     * Signals a card that cannot be processed: warning status, warning tray icon, then
     * CARD_ERROR_CONFIG to the reader. The cardError flag set by the failing method keeps later
     * ticks from retrying.
     */
    private void showProcessingError() {
        // update status message now
        Start.setStatus(messages.getString("RemoveCard"));
        // update tray icon
        Start.setTrayIcon("/tray-icon-warning.png");

        AppLogger.logWarning("Error occurred, can't process the card further");
        System.out.println("Error occurred, can't process the card further");

        // configuration message for the reader
        CardReaderUtil.sendConfig(CardReaderUtil.CARD_ERROR_CONFIG);
    }

    /**
     * Reads a DESFire card through a fresh channel and a session started with the work key.
     * DESFIRE_LIGHT selects the application by ISO select and other variants by native select.
     * Authentication on the plant key number tries the work key and then, on
     * AuthenticationException, the default key. The file contents come back as JSON and are sent
     * as both streams. A missing application or failed authentication is reported through
     * sendErrorToServer and sets cardError.
     */
    private void readDesfireCard(String ids2p, String siliconId, DesfireCardType cardType, byte[] workKey, byte[] defaultKey, byte[] appId) {
        try {
            try {
                CardChannel channel = openCardChannel();
                DesfireSession session = new DesfireSession(channel, workKey);

                if (cardType.equals(DesfireCardType.DESFIRE_LIGHT)) {
                    session.isoSelectApplication(appId);
                } else {
                    session.selectApplication(appId);
                }

                // let's try to auth using workkey, if failed then use DEFAULTKEY
                byte plantKeyNo = CardContentTypes.getPlantKeyNumber();
                try {
                    AppLogger.logInfo(StatusMessages.AUTHENTICATING_WORK_KEY);
                    session.authenticate(plantKeyNo);
                } catch (AuthenticationException e) {
                    AppLogger.logInfo(e.getMessage());
                    AppLogger.logInfo("Authenticating with DefaultKey");
                    session.setKey(defaultKey);

                    // A failure here propagates to the AuthenticationException handler below,
                    // which reports it to the server.
                    session.authenticate(plantKeyNo);
                }

                JSONObject abstractStream = readAbstractStream(cardType, session);

                if (ids2p != null && !ids2p.isEmpty()) {
                    System.out.println("CardType: " + cardType);
                    AppLogger.logInfo("CardType: " + cardType);
                    sendCommandToServer(MessageType.READ, ids2p, siliconId, cardType, abstractStream.toString(), abstractStream.toString());
                }

                // release resources
                if (cardType.equals(DesfireCardType.DESFIRE_LIGHT)) {
                    // Only the DESFIRE_LIGHT path disconnects after reading, and it resets the
                    // card when it does.
                    channel.getCard().disconnect(true);
                }

                System.out.println("Read abstract stream: " + abstractStream);

            } catch (ApplicationNotFoundException e) {
                AppLogger.logError(e.getMessage());
                CardError error = CardError.ApplicationNotFound;
                sendErrorToServer(ids2p, siliconId, cardType, error.getErrCode(), error.getErrMsg());
                cardError = true;
            } catch (AuthenticationException e) {
                AppLogger.logError(e.getMessage());
                CardError error = CardError.AuthenticationError;
                sendErrorToServer(ids2p, siliconId, cardType, error.getErrCode(), error.getErrMsg());
                cardError = true;
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * DESFIRE_LIGHT uses the extended file-layout read; every other DESFire variant uses the
     * standard one.
     */
    private static JSONObject readAbstractStream(DesfireCardType cardType, DesfireSession session) {
        CardFileReader reader = new CardFileReader(session);

        // read DESFire card
        JSONObject abstractStream;
        if (cardType != DesfireCardType.DESFIRE_LIGHT) {
            abstractStream = reader.readCard();
        } else {
            abstractStream = reader.readExtendedCard();
        }
        return abstractStream;
    }

    /**
     * Writes a DESFire card. It opens a channel, selects the application as readDesfireCard does,
     * authenticates and rotates the plant key according to purpose, writes the decrypted abstract
     * stream and reports it as a WRITE. A missing application or failed authentication is
     * reported, sets cardError and falls through to WRITE_NO_ERROR; handleCard checks cardError
     * first, so that result is not used. Any other exception returns WRITE_ERROR, which counts as
     * a retriable failure.
     */
    private WriteResult writeDesfireCard(String ids2p, String siliconId, DesfireCardType cardType, byte[] workKey, byte[] defaultKey, byte[] appId, String absWriteCommand, String purpose) {
        try {
            CardChannel channel = openCardChannel();
            DesfireSession session;

            session = new DesfireSession(channel, workKey);

            if (cardType.equals(DesfireCardType.DESFIRE_LIGHT)) {
                session.isoSelectApplication(appId);
            } else {
                session.selectApplication(appId);
            }

            // let's try to auth using workkey, if failed try with default key
            authenticateDesfireSector(workKey, defaultKey, purpose, session);

            // write card
            CardFileWriter writer = new CardFileWriter(session, absWriteCommand);
            // DESFIRE_LIGHT cards take the extended write path, mirroring the extended read.
            if (cardType != DesfireCardType.DESFIRE_LIGHT) {
                writer.writeCard();
            } else {
                writer.writeExtendedCard();
            }

            JSONObject response = null;
            if (ids2p != null && !ids2p.isEmpty()) {
                response = sendCommandToServer(MessageType.WRITE, ids2p, siliconId, cardType, absWriteCommand, absWriteCommand);
            }

            if (response != null && response.getString("CMD").equals(MessageType.ACK.name())) {
                System.out.println("WRITE TERMINATED");
                System.out.println(response);
            }

        } catch (ApplicationNotFoundException e) {
            AppLogger.logError(e.getMessage());
            CardError error = CardError.ApplicationNotFound;
            sendErrorToServer(ids2p, siliconId, cardType, error.getErrCode(), error.getErrMsg());
            cardError = true;
        } catch (AuthenticationException e) {
            AppLogger.logError(e.getMessage());
            CardError error = CardError.AuthenticationError;
            sendErrorToServer(ids2p, siliconId, cardType, error.getErrCode(), error.getErrMsg());
            cardError = true;
        } catch (Exception ex) {
            AppLogger.logError("Unknown error encountered during writing Desfire card: " + ex.getMessage());
            return WriteResult.WRITE_ERROR;
        }

        return WriteResult.WRITE_NO_ERROR;
    }

    /**
     * Authenticates on the plant key number and leaves the plant key in the state that purpose
     * asks for. INIT with the work key accepted: authenticate the master key with the default key,
     * change the plant key from the work key to the default key, then re-authenticate. Work key
     * rejected, for any purpose: authenticate with the default key; unless the purpose is INIT,
     * change the plant key back to the work key through the master key and re-authenticate with
     * it. The master key is authenticated with the default key on both paths.
     */
    private static void authenticateDesfireSector(byte[] workKey, byte[] defaultKey, String purpose, DesfireSession session) throws Exception {
        // let's try to auth using workkey, if failed try with default key
        byte plantKeyNo = CardContentTypes.getPlantKeyNumber();
        try {
            session.authenticate(plantKeyNo);

            if (purpose.equalsIgnoreCase("INIT")) {
                AppLogger.logInfo("Changing Plant Key to DEFAULTKEY");
                session.setKey(defaultKey);
                byte masterKeyNo = CardContentTypes.getMasterKeyNumber();
                session.authenticate(masterKeyNo);

                // change plant key to default key
                session.changeKey(masterKeyNo, plantKeyNo, workKey, defaultKey);

                // authenticate again with key 2 to write
                session.authenticate(plantKeyNo);
            }
        } catch (AuthenticationException e) {
            // An AuthenticationException from the INIT steps above also lands here and starts the
            // default-key path. An authentication failure inside this block leaves the method to
            // the caller's handler.
            AppLogger.logInfo(e.getMessage());

            AppLogger.logInfo("Authenticating with Default Key");
            session.setKey(defaultKey);
            session.authenticate(plantKeyNo);

            if (!purpose.equalsIgnoreCase("INIT")) {
                AppLogger.logInfo("Changing Plant Key to WORKKEY");

                byte masterKeyNo = CardContentTypes.getMasterKeyNumber();
                // let's change back to work key
                session.authenticate(masterKeyNo);
                session.changeKey(masterKeyNo, plantKeyNo, defaultKey, workKey);

                // The session key must switch to the work key before re-authenticating, because
                // the plant key now holds the work key.
                session.setKey(workKey);
                // take back control using workkey
                session.authenticate(plantKeyNo);
            }
        }
    }

    /**
     * Reads a MIFARE card sector by sector and reports it. The type's hex read-command stream is
     * decoded into ReadCommands, one per sector. For each sector, the work keys are tried on its
     * first block, the sector is read in 48-byte chunks, and the data is split into 16-byte blocks
     * of a MifareCard. The dump is sent as a hex serialization plus an abstract stream: hotel JSON
     * for 1K cards, otherwise built with the alternate-key flag.
     */
    private void readMifareCard(String ids2p, String siliconId, CardType cardType, String workKeys[]) {
        try {
            System.out.println("CARDTYPEREQ: " + cardType);
            boolean useAlternateKey = false;

            // get reference to card reader
            CardReader cardReader = CardReader.getInstance("");

            // MIFARE_CLASSIC_1K uses the short command stream; every other type reaching this
            // method uses the 4K stream.
            String readCommandStream = cardType.equals(StandardCardType.MIFARE_CLASSIC_1K) ? mifareReadCommand : readCommand4K;
            System.out.println("Got ReadCommand Stream : " + readCommandStream);
            AppLogger.logInfo("Got ReadCommand Stream : " + readCommandStream);

            byte[] readCommandArr = HexUtil.fromHex(readCommandStream);
            System.out.println("Parsed the ReadCommandStream..");

            // use the codec to decode
            ReadCommandCodec readCommandCodec = new ReadCommandCodec();
            ReadCommand[] readCommands = readCommandCodec.decodeCommands(readCommandArr);

            // Only 4K cards probe for the alternate key; for any other type the flag stays false.
            if (cardType.equals(StandardCardType.MIFARE_CLASSIC_4K)) {
                useAlternateKey = hasAlternateKey(workKeys);
            }

            System.out.println("Creating MifareMemoryMap. Number of Sectors : " + readCommands.length);
            AppLogger.logInfo("Creating MifareMemoryMap. Number of Sectors : " + readCommands.length);
            MifareCard cardDump = new MifareCard((byte) readCommands.length);
            for (int i = 0; i < readCommands.length; i++) {
                ReadCommand readCommand = readCommands[i];
                String firstBlockBaseN = HexUtil.toHex(Sector.getFirstBlock(readCommand.getSector()));
                byte firstBlockZeroBased = Sector.getFirstBlock(readCommand.getSector());

                System.out.println("Attempting authentication using supplied passwords...");
                CardResult loadAuthResult = null;
                boolean authSuccessful = false;
                // The key that authenticates is swapped to index 0 of workKeys, so the next sector
                // tries it first; the caller's array is reordered in place.
                for (int keyIndex = 0; keyIndex < workKeys.length; keyIndex++) {

                    loadAuthResult = cardReader.loadAndAuthenticate(firstBlockBaseN, workKeys[keyIndex] + "00");
                    if (loadAuthResult.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                        // move the key that worked to the front of the array
                        if (keyIndex > 0) {
                            String firstKey = workKeys[0];
                            workKeys[0] = workKeys[keyIndex];
                            workKeys[keyIndex] = firstKey;
                        }
                        authSuccessful = true;
                        break;
                    }
                }

                // A sector that no key opens is only logged. The read below still runs, and a
                // non-OK status there throws ConnectionException.
                if (!authSuccessful) {
                    System.out.println("Error in Card Authentication!");
                    AppLogger.logError("Error in Card Authentication!2");
                } else {
                    System.out.println("Authentication Successful!");
                    AppLogger.logInfo("Authentication Successful!");
                }

                CardResult cardResp = null;
                StringBuffer compositeDataBlock = new StringBuffer();

                String zoneSize = "";
                if (Sector.isSmallSector(readCommand.getSector())) {
                    zoneSize = zoneASize;
                } else {
                    zoneSize = zoneBSize;
                }
                System.out.println("Type of Sector : " + ((Sector.isSmallSector(readCommand.getSector()) == true)
                        ? "ZONE A Sector [0 - 31], Read 48  Bytes [3  Data blocks]"
                        : "ZONE B Sector [32- 39], Read 240 Bytes [15 Data blocks]"));
                System.out.println("Size to Be Read : " + zoneSize);
                System.out.println("Currently processing Sector Number : " + readCommand.getSector());
                System.out.println("Before data read, blkno=" + firstBlockBaseN + "; iblkno=" + firstBlockZeroBased);
                AppLogger.logInfo("Size to Be Read : " + zoneSize);
                // Chunk count from the hex size: 0x30 = 48 gives 1 chunk and 0xF0 = 240 gives 5
                // chunks.
                int numberOfChunks = Integer.valueOf(zoneSize, 16) / 48;
                System.out.println("Number of chunks: " + numberOfChunks);
                AppLogger.logInfo("Number of chunks: " + numberOfChunks);

                // read the sector in chunks of 3 blocks
                for (int x = 0; x < numberOfChunks; x++) {

                    System.out.println("reading ...");
                    // Each request reads zoneASize (48 bytes, three blocks) and starts three
                    // blocks further on per chunk. For example, in a large sector chunk x = 2
                    // starts at the first block + 6.
                    cardResp = cardReader.sendToTerminal(HexUtil.toHex((byte) (firstBlockZeroBased + (3 * x))), zoneASize);

                    System.out.println("response from card: " + cardResp.returnCode);
                    AppLogger.logInfo("response from card: " + cardResp.returnCode);

                    // check the return value for any error

                    if (!cardResp.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                        System.out.println(" ----- ERROR ---- " + cardResp.description);
                        AppLogger.logError(cardResp.description);
                        throw new ConnectionException(Integer.parseInt(cardResp.returnCode), cardResp.description);
                    } else {
                        compositeDataBlock.append(cardResp.data);
                    }

                    System.out.println("readed");

                } // end of read

                System.out.println("END read");
                AppLogger.logInfo("END Reading");
                String sectorStreamData = compositeDataBlock.toString();
                cardDump.getSector(i).setSectorNumber((byte) readCommand.getSector());
                cardDump.getSector(i).allocateBlocks();
                // small sectors hold 3 data blocks, large ones 15
                int numberOfBlocksToRead = Sector.isSmallSector(readCommand.getSector()) ? 3 : 15;
                for (int y = 0; y < numberOfBlocksToRead; y++) { // write block by block
                    AppLogger.logInfo("WRITE Block : " + y);
                    // Block y occupies characters 32*y to 32*y+31 of the hex data. For example,
                    // block 14 of a large sector is characters 448 to 479, the end of the 480
                    // characters read in five chunks.
                    System.out.println("Block : " + y + " :: " + sectorStreamData.substring(y * 32, y * 32 + 32));
                    cardDump.writeBlock(i, y, HexUtil.fromHex(sectorStreamData.substring(y * 32, y * 32 + 32)));
                }
            } // master for loop ends here

            System.out.println("Successfully Completed Read Operation!");
            AppLogger.logInfo("Operation Completed");

            AbstractStreamBuilder absStreamBuilder = new AbstractStreamBuilder();
            // serialize gives the binary dump that is sent in hex as the card stream; the abstract
            // stream travels alongside it.
            byte[] responseStreamBytes = absStreamBuilder.serialize(cardDump);
            String abstractStream;
            if (cardType.equals(StandardCardType.MIFARE_CLASSIC_1K)) {
                abstractStream = absStreamBuilder.buildHotelJson(cardDump);
            } else {
                abstractStream = absStreamBuilder.buildAbstractStream(cardDump, useAlternateKey);
            }
            System.out.println("Abstract Response Stream: " + abstractStream);
            String responseStream = HexUtil.toHex(responseStreamBytes);
            System.out.println("Response Stream:" + responseStream);

            JSONObject jsonResponse = null;

            if (ids2p != null && !ids2p.isEmpty()) {
                System.out.println("CardType: " + cardType);
                AppLogger.logInfo("CardType: " + cardType);
                jsonResponse = sendCommandToServer(MessageType.READ, ids2p, siliconId, cardType, responseStream, abstractStream);
            }

            if (jsonResponse != null && jsonResponse.getString("CMD").equals(MessageType.ACK.name())) {
                System.out.println("WRITE ?");
                System.out.println(jsonResponse.toString());
            }
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }

    }

    /**
     * Decides whether a 4K card uses the alternate key by pairing each key with a probe sector:
     * key 0 is tried on sector 1 and key 1 on sector 0. The first pair that authenticates ends the
     * search, and the result is true only when that pair is key 1; no success gives false.
     * workKeys is expected to hold at most two entries, one per probe sector.
     */
    private boolean hasAlternateKey(String[] workKeys) {
        boolean useAlternateKey = false;

        CardReader cardReader = CardReader.getInstance("");
        int[] sectors = {1, 0};

        CardResult loadAuthResult = null;
        for (int keyIndex = 0; keyIndex < workKeys.length; keyIndex++) {
            String firstBlockBaseN = HexUtil.toHex(Sector.getFirstBlock(sectors[keyIndex]));

            loadAuthResult = cardReader.loadAndAuthenticate(firstBlockBaseN, workKeys[keyIndex] + "00");

            if (loadAuthResult.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                useAlternateKey = keyIndex == 1;
                break;
            }
        }

        return useAlternateKey;
    }

    /**
     * Appends '0' characters until s reaches length n and returns longer strings as they are.
     * Example: padRight("ABC", 5) gives "ABC00".
     */
    private static String padRight(String s, int n) {
        StringBuilder result = new StringBuilder(s);
        while (result.length() < n) {
            result.append('0');
        }
        return result.toString();
    }

    /**
     * Writes the ISOB_ST_4K layout from the decrypted write command, a hex string of at least 360
     * characters. Characters 0 to 31 are hex-decoded to UTF-8 text that only goes into the report;
     * 32 to 39 go to the date block; eight 40-character slices covering 40 to 359 go to block1
     * through block8. The first non-OK status returns WRITE_ERROR, with earlier blocks already
     * written. On success the text plus the rest of the command is reported as a WRITE.
     */
    private WriteResult writeIdentityBlocks(String ids2p, String siliconId, CardType cardType, String writeCommand) {
        try {
            JSONObject jsonResponse;
            String id4KCommand = "";
            String zeroCode = "0000000000000000000000000000000000000000";
            CardResult responsedt;
            CardReader cardReader = CardReader.getInstance("");
            byte[] dataBytes;
            String idCode4K;
            String dataString;
            String code00, code01, code02, code03, code04, code05, code06, code07;
            // Hex.decodeHex throws on odd length or non-hex characters, and that failure leaves
            // through rethrowUnchecked.
            dataBytes = Hex.decodeHex(writeCommand.substring(0, 32).toCharArray());
            idCode4K = new String(dataBytes, "UTF-8");
            System.out.println(idCode4K);
            dataString = writeCommand.substring(32, 40);
            responsedt = cardReader.writeBlock(dateBlock, dataString);

            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing date");
                AppLogger.logError("Error " + responsedt.description + "Error while writing date");
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W date: " + dataString);

            // Slice i (0 to 7) covers characters 40 + 40*i to 79 + 40*i; for example, block4
            // receives characters 160 to 199.
            code00 = padRight(writeCommand.substring(40, 80), 40);
            responsedt = cardReader.writeBlock(block1, code00);
            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing to block number : " + 1);
                AppLogger.logError("Error " + responsedt.description + "Error while writing to block number : " + 1);
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W block1: " + code00);
            code01 = padRight(writeCommand.substring(80, 120), 40);
            responsedt = cardReader.writeBlock(block2, code01);
            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing to block number : " + 2);
                AppLogger.logError("Error " + responsedt.description + "Error while writing to block number : " + 2);
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W block2: " + code01);
            code02 = padRight(writeCommand.substring(120, 160), 40);
            responsedt = cardReader.writeBlock(block3, code02);
            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing to block number : " + 2);
                AppLogger.logError("Error " + responsedt.description + "Error while writing to block number : " + 2);
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W block3: " + code02);
            code03 = padRight(writeCommand.substring(160, 200), 40);
            responsedt = cardReader.writeBlock(block4, code03);
            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing to block number : " + 2);
                AppLogger.logError("Error " + responsedt.description + "Error while writing to block number : " + 2);
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W block4: " + code03);
            code04 = padRight(writeCommand.substring(200, 240), 40);
            responsedt = cardReader.writeBlock(block5, code04);
            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing to block number : " + 2);
                AppLogger.logError("Error " + responsedt.description + "Error while writing to block number : " + 2);
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W block5: " + code04);
            code05 = padRight(writeCommand.substring(240, 280), 40);
            responsedt = cardReader.writeBlock(block6, code05);
            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing to block number : " + 2);
                AppLogger.logError("Error " + responsedt.description + "Error while writing to block number : " + 2);
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W block6: " + code05);
            code06 = padRight(writeCommand.substring(280, 320), 40);
            responsedt = cardReader.writeBlock(block7, code06);
            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing to block number : " + 2);
                AppLogger.logError("Error " + responsedt.description + "Error while writing to block number : " + 2);
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W block7: " + code06);
            code07 = padRight(writeCommand.substring(320, 360), 40);
            responsedt = cardReader.writeBlock(block8, code07);
            if (!responsedt.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + responsedt.description + "Error while writing to block number : " + 2);
                AppLogger.logError("Error " + responsedt.description + "Error while writing to block number : " + 2);
                return WriteResult.WRITE_ERROR;
            }

            System.out.println("W block8: " + code07);

            id4KCommand = idCode4K + writeCommand.substring(32);
            jsonResponse = null;

            if (ids2p != null && !ids2p.isEmpty()) {
                jsonResponse = sendCommandToServer(MessageType.WRITE, ids2p, siliconId, cardType, id4KCommand, "");
            }

            if (jsonResponse != null && jsonResponse.getString("CMD").equals(MessageType.ACK.name())) {
                System.out.println("WRITE TERMINATED");
                System.out.println(jsonResponse);
            }
            return WriteResult.WRITE_NO_ERROR;
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }

    }

    /**
     * Writes a MIFARE card from the decrypted write command stream. The stream is decoded into a
     * MifareCard whose UID must match the card on the reader. Each sector is then authenticated on
     * its trailer block with the work keys; its data blocks 0 to 2 go out in one multi-block
     * write, and the trailer built by the Sector is written last. The first failure returns
     * INVALID_WRITE_STREAM, CARD_AUTH_ERROR or WRITE_ERROR, leaving earlier sectors written.
     */
    private WriteResult writeMifareCard(String ids2p, String siliconId, CardType cardType, String writeCommandStream, String workKeys[]) {
        JSONObject jsonResponse;
        // convert hex Stream to cardDump
        byte[] bytea = HexUtil.fromHex(writeCommandStream);
        WriteCommandStreamCodec codec = new WriteCommandStreamCodec();
        MifareCard cardDump = null;
        try {
            cardDump = codec.decode(bytea);
        } catch (Exception e) {
            return WriteResult.INVALID_WRITE_STREAM;
        }

        CardReader cardReader = CardReader.getInstance("");

        // validate the supplied UID against the UID in the write stream to ensure
        // that only the desired card is written with data
        if (!siliconId.equalsIgnoreCase(cardDump.getUid())) {
            System.out.println("Supplied UID [" + siliconId + "] not equal to card present on the reader[" + cardDump.getUid() + "]!");
            AppLogger.logWarning("Supplied UID [" + siliconId + "] not equal to card present on the reader[" + cardDump.getUid() + "]!");
            // A mismatch sets cardError, so handleCard refuses this card instead of retrying the
            // write.
            cardError = true;

            return WriteResult.WRITE_ERROR;
        }

        Sector[] sectors = cardDump.getSectors();
        CardResult writeDataResponse = null;

        for (int sectorIndex = 0; sectorIndex < sectors.length; sectorIndex++) {
            Sector sector = sectors[sectorIndex];
            System.out.println("Currently Writing Sector : " + HexUtil.toHex(sector.getSectorNumber()));
            AppLogger.logInfo("Currently Writing Sector : " + HexUtil.toHex(sector.getSectorNumber()));
            String trailerBlockNumBaseN = HexUtil
                    .toHex(Sector.getEndBlock(sector.getSectorNumber()));
            System.out.println("Attempting authentication to Sector Trailer Block : "
                    + trailerBlockNumBaseN);

            CardResult loadAuthResult = null;

            boolean authSuccessful = false;

            // Same key rotation as in readMifareCard: the accepted key moves to index 0 so later
            // sectors try it first.
            for (int k = 0; k < workKeys.length; k++) {

                loadAuthResult = cardReader.loadAndAuthenticate(trailerBlockNumBaseN, workKeys[k] + "00");
                if (loadAuthResult.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                    // move the key that worked to the front of the array
                    if (k > 0) {
                        String firstKey = workKeys[0];
                        workKeys[0] = workKeys[k];
                        workKeys[k] = firstKey;
                    }
                    authSuccessful = true;
                    break;
                }
            }

            if (!authSuccessful) {
                System.out.println("Error in Card Authentication!");
                AppLogger.logError("Error in Card Authentication!3");
                return WriteResult.CARD_AUTH_ERROR;
            } else {
                System.out.println("Authentication Successful!");
            }
            System.out.println("Attempting to write Datablocks in MultiBlock mode...");
            AppLogger.logInfo("Attempting to write Datablocks in MultiBlock mode...");
            StringBuffer sb = new StringBuffer();

            // Only the first three data blocks of the decoded sector go into the payload,
            // concatenated as hex.
            for (int blk = 0; blk < 3; blk++) {
                // Ignore block 0 of Sector 0
                if (sector.getSectorNumber() == 0 && blk == 0) {
                    continue;
                }
                String blockData = HexUtil.toHex(sector.getBlock(blk));
                sb.append(blockData);
            }

            String payload = null;
            byte sectorNum;
            byte firstBlockZeroBased;
            String firstBlockBaseN;

            sectorNum = sector.getSectorNumber();
            // In sector 0 the write starts one block past the first block, matching the payload
            // that left block 0 out; other sectors start at their first block.
            if (sectorNum == 0) {
                firstBlockZeroBased = (byte) (Sector.getFirstBlock(sectorNum) + 1);
                firstBlockBaseN = HexUtil.toHex(firstBlockZeroBased);
                payload = sb.toString();
                System.out.println("Operating on Sector Zero, skipping Block 0...");
            } else {
                firstBlockBaseN = HexUtil.toHex(Sector.getFirstBlock(sectorNum));
                payload = sb.toString();
            }

            System.out.println("Operating on Sector " + sectorNum + ". Starting from Block Number : " + firstBlockBaseN);
            AppLogger.logInfo("Operating on Sector " + sectorNum + ". Starting from Block Number : " + firstBlockBaseN);

            writeDataResponse = cardReader.writeBlock(firstBlockBaseN, payload);

            if (!writeDataResponse.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + writeDataResponse.description + "Error while writing to block number : " + firstBlockBaseN);
                AppLogger.logError("Error " + writeDataResponse.description + "Error while writing to block number : " + firstBlockBaseN);
                return WriteResult.WRITE_ERROR;
            }
            System.out.println("Data Blocks for Sector " + sectorNum + " written successfully..");
            AppLogger.logInfo("Data Blocks for Sector " + sectorNum + " written successfully..");
            System.out.println("Attempting to write Sector Trailer Block..");

            // The trailer is written only after the data blocks succeed, without a new
            // authentication.
            payload = HexUtil.toHex(sector.buildTrailer());
            firstBlockBaseN = HexUtil.toHex(Sector.getEndBlock(sectorNum)); // sector trailer block
            writeDataResponse = cardReader.writeBlock(firstBlockBaseN, payload);

            if (!writeDataResponse.returnCode.equalsIgnoreCase(ResponseParser.SW_OK)) {
                System.out.println("Error " + writeDataResponse.description + "Error while writing to sector trailer : " + firstBlockBaseN);
                return WriteResult.WRITE_ERROR;
            }
            System.out.println("Trailer Block for Sector " + sectorNum + " written successfully..");
            AppLogger.logInfo("Trailer Block for Sector " + sectorNum + " written successfully..");

        }

        System.out.println("Write Operation completed successfully!");
        AppLogger.logInfo("Write Operation completed successfully!");

        jsonResponse = null;

        if (ids2p != null && !ids2p.isEmpty()) {
            // The report sends back the write stream as received from the server, not data read
            // back from the card.
            jsonResponse = sendCommandToServer(MessageType.WRITE, ids2p, siliconId, cardType, writeCommandStream, "");
        }

        if (jsonResponse != null && jsonResponse.getString("CMD").equals(MessageType.ACK.name())) {
            System.out.println("WRITE TERMINATED");
            System.out.println(jsonResponse);
        }

        return WriteResult.WRITE_NO_ERROR;
    }

    /**
     * sends card IDS2P, UID and card tech as JSON to Web server
     *
     * @param cardType
     */
    private JSONObject sendCommandToServer(MessageType cmdType, String ids2p, String siliconId, CardType cardType, String cardStream, String absStream) {
        // Builds the gateway JSON for cmdType, posts it to Start.gatewayUrl plus the configured
        // gateway path and returns the parsed reply. HASH is the lowercase hex digest, using the
        // configured algorithm, of pod serial + command + timestamp + nonce. A non-empty
        // cardStream gets a freshly generated AES key, wrapped into ENCKEY, that encrypts both
        // streams; otherwise both stream fields are empty and absStream is ignored. Every failure
        // leaves as an unchecked re-throw.
        JSONObject jsonResponse = null;

        // Each message uses a new HTTP client, which the try-with-resources closes.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            String serverUrl = Start.gatewayUrl + AppConfig.GATEWAY_PATH;
            String nonce = HexUtil.generateNonce();
            String date = new SimpleDateFormat(AppConfig.DATE_FORMAT).format(Calendar
                    .getInstance().getTime());
            String cmd = cmdType.name();
            String hashString = Start.podSerialNumber + cmd + date + nonce;
            MessageDigest digest = MessageDigest.getInstance(AppConfig.HASH_ALGORITHM);
            digest.update(hashString.getBytes());
            String hash = DatatypeConverter.printHexBinary(digest.digest()).toLowerCase();

            JSONObject json = new JSONObject();

            json.put("CMD", cmd);
            json.put("PODSN", Start.podSerialNumber);
            json.put("STATE", "CARD");
            json.put("IDS2P", ids2p);//CardIdSilicon
            json.put("CARDTECH", cardType.getCardTech());
            json.put("SILICONID", siliconId);//siliconId
            json.put("HWVER", readerName);
            json.put("SWVER", "2.6");
            json.put("FWVER", "");
            json.put("SYSVER", Start.systemSerial);
            json.put("HASH", hash);
            json.put("DT", date);

            if (!StringUtils.isEmpty(cardStream)) {
                Key encryptKey = KeyManager.generateAesKey();
                json.put("ENCKEY", KeyManager.encryptSessionKey(encryptKey));
                json.put("ENCSTREAM", KeyManager.encryptAes(encryptKey, cardStream));
                json.put("ENCABSTRACTSTREAM", KeyManager.encryptAes(encryptKey, absStream));
            } else {
                json.put("ENCSTREAM", "");
                json.put("ENCABSTRACTSTREAM", "");
            }

            System.out.println("Json ==> : " + json);
            System.out.println();
            AppLogger.logInfo("Json ==> : " + json);
            AppLogger.logInfo("");
            // Convert Json object to String Entity
            StringEntity params = new StringEntity(json.toString());
            HttpPost request = new HttpPost(serverUrl);
            request.addHeader("content-type", "application/x-www-form-urlencoded");
            request.setEntity(params);
            HttpResponse response = null;
            try {
                // A failed request shows an error dialog before the exception ends the call, so
                // each unreachable attempt prompts the user.
                response = client.execute(request);
            } catch (Exception ex) {
                JOptionPane.getRootFrame().toFront();
                JOptionPane.getRootFrame().setAlwaysOnTop(true);
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occurred while contacting the server", messages.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
                // Now throw the exception to stop remaining execution
                throw new Exception("An error occurred while contacting the server");
            }

            String jsonString = EntityUtils.toString(response.getEntity(), "UTF-8");
            client.close();
            // A reply that is not JSON makes this constructor throw, and that also leaves
            // unchecked.
            jsonResponse = new JSONObject(jsonString);
            Start.setLastConnectionText(messages.getString("MenuItemLastConnection") + new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
            System.out.println("Json <== : " + jsonResponse);
            AppLogger.logInfo("Json <== : " + jsonResponse);
            System.out.println("CMD From Server: " + jsonResponse.getString("CMD"));

            // handleServerError sees every reply before the caller inspects CMD.
            Start.handleServerError(jsonResponse, false);
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }

        return jsonResponse;
    }

    /**
     * Reports a card failure to the gateway with CMD ERR plus the error code and message from
     * CardError. The message shape and hash follow sendCommandToServer, but the path, timestamp
     * format and SHA-256 are written inline here and no stream fields are sent. The reply only
     * passes through handleServerError.
     */
    private void sendErrorToServer(String ids2p, String siliconId, CardType cardType, int errCode, String errMessage) {
        JSONObject jsonResponse = null;

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            String serverUrl = Start.gatewayUrl + "/Extensions/epod/gw.php";
            String nonce = HexUtil.generateNonce();
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar
                    .getInstance().getTime());
            String cmd = MessageType.ERR.name();
            String hashString = Start.podSerialNumber + cmd + date + nonce;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(hashString.getBytes());
            String hash = DatatypeConverter.printHexBinary(digest.digest()).toLowerCase();

            JSONObject json = new JSONObject();

            json.put("CMD", cmd);
            json.put("PODSN", Start.podSerialNumber);
            json.put("STATE", "CARD");
            json.put("IDS2P", ids2p);//CardIdSilicon
            json.put("CARDTECH", cardType.getCardTech());
            json.put("SILICONID", siliconId);//siliconId
            json.put("HWVER", readerName);
            json.put("SWVER", "2.6");
            json.put("FWVER", "");
            json.put("SYSVER", Start.systemSerial);
            json.put("HASH", hash);
            json.put("DT", date);
            json.put("ERRCODE", errCode);
            json.put("ERRMSG", errMessage);

            System.out.println("Json ==> : " + json);
            System.out.println();
            AppLogger.logInfo("Json ==> : " + json);
            AppLogger.logInfo("");
            // Convert Json object to String Entity
            StringEntity params = new StringEntity(json.toString());
            HttpPost request = new HttpPost(serverUrl);
            request.addHeader("content-type", "application/x-www-form-urlencoded");
            request.setEntity(params);
            HttpResponse response = null;
            try {
                response = client.execute(request);
            } catch (Exception ex) {
                JOptionPane.getRootFrame().toFront();
                JOptionPane.getRootFrame().setAlwaysOnTop(true);
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occurred while contacting the server", messages.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
                // Now throw the exception to stop remaining execution
                throw new Exception("An error occurred while contacting the server");
            }

            String jsonString = EntityUtils.toString(response.getEntity(), "UTF-8");
            client.close();
            jsonResponse = new JSONObject(jsonString);
            Start.setLastConnectionText(messages.getString("MenuItemLastConnection") + new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()));
            System.out.println("Json <== : " + jsonResponse);
            AppLogger.logInfo("Json <== : " + jsonResponse);
            System.out.println("CMD From Server: " + jsonResponse.getString("CMD"));

            Start.handleServerError(jsonResponse, false);
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }

    }

    /**
     * Returns the reader terminal, or null. With autoDetectReader, any terminal holding a card
     * wins. Otherwise two fixed terminal names are looked up in order, and getTerminal returns
     * null when no terminal has that name.
     */
    public static CardTerminal findReader(CardTerminals terminals)
            throws CardException {
        CardTerminal terminal = null;
        if (autoDetectReader) {
            terminal = findReaderWithCard(terminals);
        } else {
            terminal = terminals.getTerminal("ACS ACR128U PICC Interface 0");

            if (terminal == null // new dual reader
                    ) {
                terminal = terminals
                        .getTerminal("ACS ACR1281 1S Dual Reader PICC 0");
            }
        }

        return terminal;
    }

    /**
     * Returns the first listed terminal with a card present. When none has one, it falls back to a
     * fixed terminal name, which may itself resolve to null.
     */
    private static CardTerminal findReaderWithCard(CardTerminals terminals)
            throws CardException {

        for (CardTerminal ct : terminals.list()) {
            if (ct.isCardPresent()) {
                return ct;
            }
        }

        CardTerminal terminal = terminals
                .getTerminal("ACS ACR1281 1S Dual Reader(2)");
        return terminal;
    }

    /**
     * Opens a new connection with protocol T=1 to the card on the reader and returns its basic
     * channel for a DESFire session. Connection failures are logged and re-thrown as a plain
     * Exception, which readDesfireCard re-throws and writeDesfireCard turns into WRITE_ERROR.
     */
    private CardChannel openCardChannel() throws Exception {
        CardTerminals terminals = TerminalFactory.getDefault().terminals();
        CardTerminal terminal = null;
        Card card = null;

        try {
            // load the connection to card
            terminal = CardReaderService.findReader(terminals);
            card = terminal.connect("T=1");
        } catch (CardException ce) {
            AppLogger.logError("Error establishing connection to the card: " + ce.getMessage());
            throw new Exception("Failed to get Card channel connection");
        }

        CardChannel cardChannel = null;
        try {
            cardChannel = card.getBasicChannel();
        } catch (Exception ce) {
            AppLogger.logError("Failed to get Card channel connection");
            throw ce;
        }
        return cardChannel;
    }

    /**
     * Starts the CardReaderMonitor singleton on its own named thread; a failure to start it is
     * only logged.
     */
    private void startReaderMonitor() {
        try {
            CardReaderMonitor rm = CardReaderMonitor.getInstance(TerminalFactory.getDefault().terminals());
            new Thread(rm, "ReaderConnectionMonitor").start();
        } catch (Exception e) {
            AppLogger.logInfo("Error occurred in starting the card reader monitor: ");
        }
    }

    /**
     * Throws ex unchanged while the compiler treats it as unchecked. T is inferred as
     * RuntimeException at the call sites and the cast is erased, so checked exceptions pass
     * without a throws clause. The method never returns; the RuntimeException return type lets
     * callers write throw rethrowUnchecked(ex), so they compile without a return after the catch.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
        throw (T) ex;
    }
}
