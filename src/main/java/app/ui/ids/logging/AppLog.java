package app.ui.ids.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes exceptions that callers do not log themselves to the app log.
 */
public class AppLog {
    public static final AppLog logger = new AppLog();

    private static final Logger Log = LoggerFactory.getLogger(AppLog.class);

    public void logException(Throwable throwable) {
        Log.error("logException(): ", throwable);
    }
}
