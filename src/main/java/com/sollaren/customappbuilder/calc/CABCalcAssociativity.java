/*
 * Says whether an operator token groups from the left or the right.
 */
package com.sollaren.customappbuilder.calc;

public enum CABCalcAssociativity {
    LeftAssociative,
    RightAssociative
}
