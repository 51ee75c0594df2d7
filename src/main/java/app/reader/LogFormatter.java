/*
 * Formats each record as one CRLF-terminated line: the time of formatting (new Date(), not the
 * record's own time), the record's level and its raw message.
 */
package app.reader;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class LogFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        StringBuilder recordBuilder = new StringBuilder();
        recordBuilder.append(new Date())
                .append(" ").append(record.getLevel())
                .append(" ").append(record.getMessage())
                .append("\r\n");
        return recordBuilder.toString();
    }
}
