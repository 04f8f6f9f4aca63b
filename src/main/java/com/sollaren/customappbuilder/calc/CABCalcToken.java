/*
 * Holds one calc token as a serializable bean: its type, its text or array elements, and a
 * precedence and associativity. The class only stores these values; it never works them out from
 * the type. The three predicates sort tokens by type into disjoint groups: an aggregate is neither
 * an operator nor an operand, and types outside all three lists match none of them.
 */
package com.sollaren.customappbuilder.calc;

import java.io.Serializable;

/**
 * One token of a calc expression. Array tokens carry their elements in tokenArrayValue, all other
 * tokens their text in tokenValue.
 */
public class CABCalcToken implements Serializable {

    /**
     * A fixed value keeps tokens serialized before a recompile readable; changing it makes tokens
     * stored with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private CABCalcTokenType tokenType;
    private String tokenValue;
    private String[] tokenArrayValue;
    /**
     * Stays 0, and associativity stays null, until a setter runs.
     */
    private int precedence;
    private CABCalcAssociativity associativity;

    public CABCalcTokenType getTokenType() {
        return tokenType;
    }

    public void setTokenType(CABCalcTokenType tokenType) {
        this.tokenType = tokenType;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public void setTokenValue(String tokenValue) {
        this.tokenValue = tokenValue;
    }

    public String[] getTokenArrayValue() {
        return tokenArrayValue;
    }

    public void setTokenArrayValue(String[] tokenArrayValue) {
        this.tokenArrayValue = tokenArrayValue;
    }

    public int getPrecedence() {
        return precedence;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public CABCalcAssociativity getAssociativity() {
        return associativity;
    }

    public void setAssociativity(CABCalcAssociativity associativity) {
        this.associativity = associativity;
    }

    /**
     * Arithmetic, comparison and logical operators. Parentheses, commas, functions and aggregates
     * are not operators.
     */
    public boolean isOperator() {
        // Switching on an enum calls ordinal(), so a null tokenType throws NullPointerException
        // here; the same holds in isOperand and isAggregate.
        switch (tokenType) {
            case Plus:
            case Minus:
            // Unary negation counts as an operator just like the binary ones.
            case UnaryMinus:
            case Mult:
            case Div:
            case Mod:
            case Equals:
            case NotEquals:
            case GreaterThan:
            case GreaterThanOrEqual:
            case LessThan:
            case LessThanOrEqual:
            case And:
            case Or:
                return true;
            default:
                return false;
        }
    }

    /**
     * Includes AggregateFieldPath, but not the aggregate function tokens themselves.
     */
    public boolean isOperand() {
        switch (tokenType) {
            case Integer:
            case Decimal:
            case String:
            case Array:
            case FieldPath:
            case AggregateFieldPath:
                return true;
            default:
                return false;
        }
    }

    /**
     * The five aggregate types; none of them is an operator or an operand.
     */
    public boolean isAggregate() {
        switch (tokenType) {
            case Sum:
            case Min:
            case Max:
            case Avg:
            case Count:
                return true;
            default:
                return false;
        }
    }
}
