/*
 * Calc failure whose message names the field path that has no value.
 */
package com.sollaren.customappbuilder.calc;

public class CABCalcMissingValueException extends CABCalcException {

    public CABCalcMissingValueException(String fieldPath) {
        super("Missing value: " + fieldPath);
    }
}
