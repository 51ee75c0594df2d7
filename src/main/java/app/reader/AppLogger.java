/*
 * Writes application messages to a rotating log file through one shared java.util.logging Logger.
 * initLogger must run first: it builds the logger once and ignores later calls. Every log method
 * dereferences the static logger, so logging before initLogger throws a NullPointerException.
 * Every message is logged at INFO level, and an ERROR: or WARNING: text prefix carries the
 * severity.
 */
package app.reader;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLogger {

    // Logging severity levels
    public static final short SEVERITY_ERROR = 0;
    public static final short SEVERITY_INFO = 1;
    public static final short SEVERITY_WARNING = 2;
    /**
     * Level.ALL lets every record through once initLogger applies it.
     */
    static Level logLevel = Level.ALL;

    static Logger logger;

    public static void initLogger(String logPath) {
        if (logger == null) {
            logger = createLogger(logPath, createFormatter());
            logger.setLevel(logLevel);
        }
    }

    public static void logError(String msg) {
        logWithSeverity(SEVERITY_ERROR, msg);
    }

    public static void logWarning(String msg) {
        logWithSeverity(SEVERITY_WARNING, msg);
    }

    public static void logInfo(String msg) {
        logWithSeverity(SEVERITY_INFO, msg);
    }


    public static void logWithSeverity(short severity, String msg) {
        switch (severity) {
            case SEVERITY_ERROR:
                logger.info("ERROR: " + msg);
                break;
            case SEVERITY_WARNING:
                logger.info("WARNING: " + msg);
                break;
            default:
                // Info and any other severity: log the message as is
                logger.info(msg);
                break;
        }
    }


    public static Logger createLogger(String fileName, Formatter formatter) {
        Logger logger = Logger.getLogger("com.lormeza.cisa.card");
        FileHandler fh;
        try {
            // Arguments: at most 1,024,000 bytes per file, rotated over 7 files, appending to
            // existing files. If the file cannot be opened, the stack trace is printed and the
            // logger is returned without a file handler.
            fh = new FileHandler(fileName, 1024000, 7, true);
            if (formatter != null) {
                fh.setFormatter(formatter);
            }
            logger.addHandler(fh);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logger;
    }

    public static Formatter createFormatter() {
        return new LogFormatter();
    }

}
