/*
 * Checked base exception for calc failures; it keeps the message as given.
 */
package com.sollaren.customappbuilder.calc;

public class CABCalcException extends Exception {

    public CABCalcException(String message) {
        super(message);
    }
}
