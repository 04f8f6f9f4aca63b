/*
 * Sends every reported throwable to CrashReporter's shared instance; report and recordException
 * behave the same.
 */
package app.ui.ids.reporting;

public class ErrorReporter {
    public static final ErrorReporter reporter = new ErrorReporter();

    public void report(Throwable throwable) {
        CrashReporter.instance.logException(throwable);
    }

    public void recordException(Throwable throwable) {
        report(throwable);
    }
}
