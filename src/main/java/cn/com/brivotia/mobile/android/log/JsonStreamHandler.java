/*
 * Publishes log records by formatting them with the handler's formatter and passing the text to
 * IMSSdk.transferLogRecord, after the usual level and filter checks.
 */
package cn.com.brivotia.mobile.android.log;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class JsonStreamHandler extends StreamHandler {

    @Override
    public synchronized void publish(LogRecord logRecord) {
        // the handler's level and filter decide, as in Handler.isLoggable (there is no stream to write to)
        if (logRecord.getLevel().intValue() < getLevel().intValue() || (getFilter() != null && !getFilter().isLoggable(logRecord))) {
            return;
        }
        super.publish(logRecord);
        String s;
        try {
            s = getFormatter().format(logRecord);
        } catch (Exception e) {
            // A formatting exception is reported to the ErrorManager as FORMAT_FAILURE, and the
            // record is dropped.
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }

        IMSSdk.transferLogRecord(s);
    }
}
