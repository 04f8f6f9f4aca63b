package app.ui.ids.reporting;

import com.microsoft.appcenter.crashes.Crashes;

/**
 * Sends handled exceptions to App Center Crashes as non-fatal errors.
 */
public class CrashReporter {
    public static final CrashReporter instance = new CrashReporter();

    public void logException(Throwable throwable) {
        Crashes.trackError(throwable);
    }
}
