package com.sollaren.customappbuilder.calc;

import java.util.Locale;

/**
 * A syntax error at a position of the expression, with the token text when one was read.
 */
public class CABCalcParseException extends Exception {

    public CABCalcParseException(String message, int index, String token) {
        super(String.format(Locale.US, "%s at %d: %s", message, index, token));
    }
}
