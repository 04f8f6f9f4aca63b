/*
 * Calc failure for an aggregate without a value; the message gives the aggregate type and the
 * field path.
 */
package com.sollaren.customappbuilder.calc;

public class CABCalcMissingAggregateFunctionValueException extends CABCalcException {

    public CABCalcMissingAggregateFunctionValueException(CABCalcTokenType aggregate, String fieldPath) {
        super("Missing " + aggregate + " value: " + fieldPath);
    }
}
