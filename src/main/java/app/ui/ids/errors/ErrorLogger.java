/*
 * Exposes ErrorReporter's single shared reporter under this class as well.
 */
package app.ui.ids.errors;

import app.ui.ids.reporting.ErrorReporter;

public class ErrorLogger {
    public static final ErrorReporter reporter = ErrorReporter.reporter;
}
