package com.sollaren.customappbuilder.calc;

/**
 * Operand standing for a hidden or empty field value.
 */
public class CABCalcNullValue {
}
