/*
 * Converts an infix calculation expression into a list of tokens in postfix (reverse Polish)
 * order. nextToken is a hand-written lexer that walks infixChars from currIndex and builds one
 * typed token per call, each with a precedence and associativity. parseInfixExpression resets the
 * shared state, pulls tokens one at a time and runs a shunting-yard pass over an operator stack,
 * so operands are emitted as they arrive and operators follow their operands. The two methods
 * share currIndex, prevToken and prevAggregateToken: the lexer reads prevToken to tell unary minus
 * from binary minus, and it reads prevAggregateToken, which only the parser sets, to mark field
 * paths inside an aggregate's parentheses. Errors surface as CABCalcParseException carrying the
 * scan position and the offending text.
 */
package com.sollaren.customappbuilder.calc;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds scan state for one expression at a time, and every call to parseInfixExpression overwrites
 * whatever a previous call left behind.
 */
public class CABCalcParser {
    private static final Logger Log = LoggerFactory.getLogger(CABCalcParser.class);
    /**
     * Operator stack for the shunting-yard pass, replaced by a fresh stack at the start of every
     * parse.
     */
    private Stack<CABCalcToken> stack;
    /**
     * Last token that nextToken returned, or null before the first token; a minus that follows
     * null, an operator or "(" is lexed as unary.
     */
    private CABCalcToken prevToken;
    /**
     * Set when the parser pushes an aggregate such as sum or count, and cleared at the next right
     * parenthesis of any depth; while it is set, a bracketed field path lexes as
     * AggregateFieldPath.
     */
    private CABCalcToken prevAggregateToken;
    /**
     * currIndex is the next character to read and lastIndex is the last valid index (length minus
     * one), so every scan runs while index <= lastIndex; an empty expression gives lastIndex -1
     * and nextToken returns null at once.
     */
    private int currIndex;
    private int lastIndex;
    private String infixChars;


    /**
     * Logs each token's value at debug level, in list order.
     */
    public void dumpTokens(List<CABCalcToken> infixTokens) {
        for (CABCalcToken token : infixTokens) {
            Log.debug("Token: {}", token.getTokenValue().toString());
        }
    }

    // returns the next token of the infix expression, or null at the end
    public CABCalcToken nextToken() throws CABCalcParseException {
        // Skips whitespace, then builds exactly one token from the run starting at currIndex and
        // moves currIndex past it. The loop repeats only for whitespace; the break at the bottom
        // leaves after one token. When only whitespace remains, token stays null, and prevToken
        // becomes null as well.
        CABCalcToken token = null;

        while (currIndex <= lastIndex) {
            if (Character.isWhitespace(infixChars.charAt(currIndex))) {
                ++currIndex;
                continue;
            }

            // operators
            // unary minus may only occur under certain conditions
            // not an operator: - if the FIRST token (i.e. prevToken == null) or the prev token was an operator
            else if (infixChars.charAt(currIndex) == '+') {
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Plus);
                token.setTokenValue("+");
                // Precedence ladder used by the parser: or and comma 1, and 2, eq/ne 3,
                // gt/ge/lt/le 4, plus and binary minus 5, * / % 6, unary minus 7, functions and
                // aggregates 8, parentheses 0.
                token.setPrecedence(5);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
            } else if (infixChars.charAt(currIndex) == '-') {
                // potential unary minus situation
                if (prevToken == null || prevToken.isOperator() || prevToken.getTokenValue().equals("(")) {
                    // Unary minus binds tighter than * and / and is right-associative, so stacked
                    // signs stay on the stack together; for example "3*-2" yields 3 2 - *, with
                    // the minus as UnaryMinus.
                    token = new CABCalcToken();
                    token.setTokenType(CABCalcTokenType.UnaryMinus);
                    token.setAssociativity(CABCalcAssociativity.RightAssociative);
                    token.setTokenValue("-");
                    token.setPrecedence(7);

                } else { // minus is a subtraction operator
                    token = new CABCalcToken();
                    token.setTokenType(CABCalcTokenType.Minus);
                    token.setTokenValue("-");
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                    token.setPrecedence(5);
                }

                ++currIndex;
            } else if (infixChars.charAt(currIndex) == '*') {
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Mult);
                token.setTokenValue("*");
                token.setPrecedence(6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
            } else if (infixChars.charAt(currIndex) == '/') {
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Div);
                token.setTokenValue("/");
                token.setPrecedence(6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
            } else if (infixChars.charAt(currIndex) == '%') {
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.Mod);
                token.setTokenValue("%");
                token.setPrecedence(6);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
            } else if (infixChars.charAt(currIndex) == '(') {
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.LeftParen);
                token.setTokenValue("(");
                // Parentheses get precedence 0, so the parser's operator-popping loop stops at a
                // "(" instead of moving it off the stack.
                token.setPrecedence(0);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                ++currIndex;
            } else if (infixChars.charAt(currIndex) == ')') {
                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.RightParen);
                token.setTokenValue(")");
                token.setPrecedence(0);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
            }

            // arrays and fields
            // cannot nest array or fields
            else if (infixChars.charAt(currIndex) == '[') {
                // Scans from the "[" to the first "]" and does not track nesting. Any capital P
                // inside the brackets makes the whole run a field path; otherwise the run is an
                // array literal. For example, "[1,2,3]" becomes an Array token with the values
                // "1", "2" and "3", while a field path keeps its brackets in the token value.
                boolean foundIt = false;

                // scan ahead for the ending bracket
                int tempIndex = currIndex;
                boolean fieldPath = false;

                while (tempIndex <= lastIndex) {
                    // assuming a field path or error
                    if (infixChars.charAt(tempIndex) == 'P') {
                        fieldPath = true;
                    }

                    if (infixChars.charAt(tempIndex) == ']') {
                        foundIt = true;
                        ++tempIndex;
                        break;
                    }

                    ++tempIndex;
                }

                // tempIndex now points one past the "]", so the substring includes both brackets;
                // without a "]", the scan runs to the end of the input and that text goes into the
                // exception.
                String tokenString = infixChars.substring(currIndex, tempIndex);
                token = new CABCalcToken();

                if (!foundIt) {
                    throw new CABCalcParseException("Missing ending bracket", currIndex, tokenString);
                }


                if (fieldPath) {
                    if (prevAggregateToken != null) {
                        token.setTokenType(CABCalcTokenType.AggregateFieldPath);
                    } else {
                        token.setTokenType(CABCalcTokenType.FieldPath);
                    }
                } else {
                    token.setTokenType(CABCalcTokenType.Array);
                }

                // String.split keeps inner spaces and returns one empty string for empty brackets,
                // so "[1, 2]" yields "1" and " 2", and "[]" yields a single empty entry.
                if (token.getTokenType() == CABCalcTokenType.Array) {
                    // remove beginning and ending brackets
                    String tokenStringBrackets = tokenString.substring(1, tokenString.length() - 1);
                    // make into list of indices here, commas will be removed
                    token.setTokenArrayValue(tokenStringBrackets.split(","));
                } else {
                    token.setTokenValue(tokenString);
                }

                currIndex = tempIndex;
            }
            // string
            // the opening quote stays in the value
            else if (infixChars.charAt(currIndex) == '\"') {
                boolean endQuoteFound = false;
                // Scanning starts after the opening quote and stops at the next quote, so a string
                // cannot contain a quote character.
                int tempIndex = currIndex + 1;

                while (tempIndex <= lastIndex) {
                    // look for the next quote
                    if (infixChars.charAt(tempIndex) == '\"') {
                        endQuoteFound = true;
                        ++tempIndex;
                        break;
                    }

                    ++tempIndex;
                }

                // After the loop, tempIndex is one past the closing quote, so ending the substring
                // at tempIndex - 1 drops that quote. For the input "ab" starting at 0, the closing
                // quote sits at 3, tempIndex becomes 4, and the value is substring(0, 3): the
                // opening quote followed by ab.
                String tokenString = infixChars.substring(currIndex, tempIndex - 1);

                if (!endQuoteFound) {
                    throw new CABCalcParseException("Missing ending quote", currIndex, tokenString);
                }

                token = new CABCalcToken();
                token.setTokenType(CABCalcTokenType.String);
                token.setTokenValue(tokenString);
                currIndex = tempIndex;
            }
            // arguments
            else if (infixChars.charAt(currIndex) == ',') {
                // The comma gets precedence 1 but is never pushed onto the stack; the parser only
                // uses it to flush the argument that just ended.
                token = new CABCalcToken();
                token.setTokenValue(",");
                token.setTokenType(CABCalcTokenType.Comma);
                token.setPrecedence(1);
                token.setAssociativity(CABCalcAssociativity.LeftAssociative);
                ++currIndex;
            } else if (Character.isDigit(infixChars.charAt(currIndex)) || infixChars.charAt(currIndex) == '.') {
                // Accepts digits with at most one dot anywhere, including a leading or trailing
                // dot, so ".5" and "5." are Decimal tokens and "12" is an Integer. A second dot
                // stops the scan with an error; for "1.2.3" the reported text is "1.2". Any other
                // character ends the number without being consumed, so "12ab" becomes 12 followed
                // by the name ab.
                boolean decimal = false;
                int tempIndex = currIndex;
                boolean problem = false;

                while (tempIndex <= lastIndex) {
                    if (infixChars.charAt(tempIndex) == '.') {
                        // more than one dot
                        if (decimal) {
                            problem = true;
                            break;
                        }
                        decimal = true;
                    } else if (!Character.isDigit(infixChars.charAt(tempIndex))) {
                        break;
                    }

                    ++tempIndex;
                }

                String tokenString = infixChars.substring(currIndex, tempIndex);

                if (problem) {
                    throw new CABCalcParseException("Invalid decimal", currIndex, tokenString);
                }

                token = new CABCalcToken();

                if (decimal) {
                    token.setTokenType(CABCalcTokenType.Decimal);
                } else {
                    token.setTokenType(CABCalcTokenType.Integer);
                }

                token.setTokenValue(tokenString);
                currIndex = tempIndex;
            }
            // should be a function
            else if (Character.isLetter(infixChars.charAt(currIndex))) {
                // A name is a letter followed by letters or digits; any other character, such as
                // an underscore or a dot, ends it.
                int tempIndex = currIndex + 1;

                while (tempIndex <= lastIndex) {
                    if (!Character.isLetterOrDigit(infixChars.charAt(tempIndex))) {
                        break;
                    }

                    ++tempIndex;
                }

                // names are case insensitive
                String tokenString = infixChars.substring(currIndex, tempIndex).toLowerCase();

                // Comparison and logical keywords become binary operators; sum, min, max, avg and
                // count become aggregate types; any other name becomes a generic Function.
                // Functions and aggregates get precedence 8 and no associativity, so once their
                // closing paren is handled, the next binary operator pops them to the output.
                token = new CABCalcToken();
                token.setTokenValue(tokenString);
                if (token.getTokenValue().equals("eq")) {
                    token.setTokenType(CABCalcTokenType.Equals);
                    token.setPrecedence(3);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                } else if (token.getTokenValue().equals("ne")) {
                    token.setTokenType(CABCalcTokenType.NotEquals);
                    token.setPrecedence(3);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                } else if (token.getTokenValue().equals("gt")) {
                    token.setTokenType(CABCalcTokenType.GreaterThan);
                    token.setPrecedence(4);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                } else if (token.getTokenValue().equals("ge")) {
                    token.setTokenType(CABCalcTokenType.GreaterThanOrEqual);
                    token.setPrecedence(4);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                } else if (token.getTokenValue().equals("lt")) {
                    token.setTokenType(CABCalcTokenType.LessThan);
                    token.setPrecedence(4);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                } else if (token.getTokenValue().equals("le")) {
                    token.setTokenType(CABCalcTokenType.LessThanOrEqual);
                    token.setPrecedence(4);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                } else if (token.getTokenValue().equals("and")) {
                    token.setTokenType(CABCalcTokenType.And);
                    token.setPrecedence(2);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                } else if (token.getTokenValue().equals("or")) {
                    token.setTokenType(CABCalcTokenType.Or);
                    token.setPrecedence(1);
                    token.setAssociativity(CABCalcAssociativity.LeftAssociative);

                } else if (token.getTokenValue().equals("sum")) {
                    token.setTokenType(CABCalcTokenType.Sum);
                    token.setPrecedence(8);

                } else if (token.getTokenValue().equals("min")) {
                    token.setTokenType(CABCalcTokenType.Min);
                    token.setPrecedence(8);

                } else if (token.getTokenValue().equals("max")) {
                    token.setTokenType(CABCalcTokenType.Max);
                    token.setPrecedence(8);

                } else if (token.getTokenValue().equals("avg")) {
                    token.setTokenType(CABCalcTokenType.Avg);
                    token.setPrecedence(8);

                } else if (token.getTokenValue().equals("count")) {
                    token.setTokenType(CABCalcTokenType.Count);
                    token.setPrecedence(8);

                } else {
                    token.setTokenType(CABCalcTokenType.Function);
                    token.setPrecedence(8);
                }

                currIndex = tempIndex;
            } else {
                // Any other character, such as a stray "]" or "=", fails with its position and no
                // text.
                throw new CABCalcParseException("Unknown character", currIndex, null);
            }

            break;
        }

        // Recorded even when it is null, because the next call reads it to decide whether a minus
        // starts an operand.
        this.prevToken = token;
        return token;
    }


    /**
     * Converts one expression to postfix with the shunting-yard method. Operands go straight to
     * the output; functions, aggregates, operators and "(" wait on the stack; anything still
     * stacked is appended at the end. Resetting prevToken and prevAggregateToken first keeps a
     * previous parse from affecting unary-minus and field-path detection. For example, "2 * 3 + 4"
     * gives 2 3 * 4 + and "2 + 3 * 4" gives 2 3 4 * +.
     */
    public List<CABCalcToken> parseInfixExpression(String expression) throws CABCalcParseException {
        prevToken = null;
        prevAggregateToken = null;
        setInfixExpression(expression);
        stack = new Stack<CABCalcToken>();
        CABCalcToken token;
        List<CABCalcToken> outputQueue = new ArrayList<CABCalcToken>();

        do {
            token = nextToken();

            if (token != null) {
                if (token.isOperand()) {
                    outputQueue.add(token);
                }
                // functions and aggregates are pushed so their arguments
                // get output first
                else if (token.getTokenType() == CABCalcTokenType.Function || token.isAggregate()) {
                    if (token.isAggregate()) {
                        // Remembered so that field paths lexed before the next ")" are tagged
                        // AggregateFieldPath.
                        prevAggregateToken = token;
                    }
                    stack.push(token);
                } else if (token.getTokenType() == CABCalcTokenType.Comma) {
                    // the finished argument's operators go to the output, down to the enclosing "("
                    while (!stack.isEmpty() && stack.peek().getTokenType() != CABCalcTokenType.LeftParen) {
                        // The comma itself is dropped and the "(" stays on the stack for the next
                        // argument or the closing paren; if there is no enclosing "(", this loop
                        // empties the whole stack.
                        outputQueue.add(stack.pop());
                    }
                }
                // operator
                else if (token.isOperator()) {
                    CABCalcToken previousToken = null;
                    boolean notEmpty = true;

                    try {
                        previousToken = stack.peek();
                    } catch (EmptyStackException ex) {
                        notEmpty = false;
                    }

                    // Pops while the stacked token binds tighter, or binds equally tight and the
                    // incoming operator is left-associative. A "(" at precedence 0 never meets
                    // this condition, so popping stops at the current group. With stack [+] and
                    // incoming *, 5 > 6 fails and * is pushed; with stack [*] and incoming +, 6 >
                    // 5 pops the *.
                    while (notEmpty && previousToken != null && (previousToken.getPrecedence() > token.getPrecedence()
                            || (token.getAssociativity() == CABCalcAssociativity.LeftAssociative && token.getPrecedence() == previousToken.getPrecedence()))) {
                        // pop token from stack
                        previousToken = null;
                        try {
                            previousToken = stack.pop();
                        } catch (EmptyStackException ex) {
                        }

                        // not a left paren
                        if (previousToken.getTokenType() != CABCalcTokenType.LeftParen) {
                            outputQueue.add(previousToken);
                        }

                        // now see what's next
                        try {
                            previousToken = stack.peek();
                        } catch (EmptyStackException ex) {
                            notEmpty = false;
                        }
                    }

                    // push the operator
                    stack.push(token);
                }
                // left paren
                // lowest precedence - always
                else if (token.getTokenType() == CABCalcTokenType.LeftParen) {
                    stack.push(token);
                }
                // right paren
                else if (token.getTokenType() == CABCalcTokenType.RightParen) {
                    // Pops operators to the output until the matching "(" is removed, and that "("
                    // is dropped. If the stack runs out first, the paren is unmatched and a parse
                    // error reports the position just after it.
                    CABCalcToken previousToken = null;
                    boolean notEmpty = true;

                    try {
                        previousToken = stack.pop();
                    } catch (EmptyStackException ex) {
                        notEmpty = false;
                    }

                    while (notEmpty && previousToken != null && previousToken.getTokenType() != CABCalcTokenType.LeftParen) {
                        // add operator that doesn't equal "("
                        outputQueue.add(previousToken);

                        try {
                            previousToken = stack.pop();
                        } catch (EmptyStackException ex) {
                            notEmpty = false;
                            previousToken = null;
                        }
                    }

                    if (previousToken == null) {
                        throw new CABCalcParseException("Unbalanced parentheses", currIndex, null);
                    }

                    // see if there's a function token on top of the stack
                    if (previousToken.getTokenType() == CABCalcTokenType.Function
                            || previousToken.isAggregate()) {
                        // push it back
                        stack.push(previousToken);
                    }

                    // Any ")" ends aggregate mode, including one that closes an inner group among
                    // the aggregate's arguments, so field paths after it in the same call lex as
                    // FieldPath.
                    if (prevAggregateToken != null) {
                        prevAggregateToken = null;
                    }
                }
            }
        } while (token != null);

        // Drains the rest of the stack, most recently pushed first; unmatched "(" tokens are
        // skipped, so a missing ")" raises no error.
        CABCalcToken previousToken = null;
        boolean notEmpty = true;

        try {
            previousToken = stack.pop();
        } catch (EmptyStackException ex) {
            notEmpty = false;
        }
        while (notEmpty && previousToken != null) {
            // add operator that doesn't equal "("
            if (previousToken.getTokenType() != CABCalcTokenType.LeftParen) {
                outputQueue.add(previousToken);
            }

            try {
                previousToken = stack.pop();
            } catch (EmptyStackException ex) {
                notEmpty = false;
            }
        }
        return outputQueue;
    }

    /**
     * Points the lexer at a new expression and restarts at index 0. prevToken and
     * prevAggregateToken are left unchanged, so a caller that uses nextToken directly inherits
     * them from the previous parse. A null expression fails on length().
     */
    public void setInfixExpression(String expression) {
        infixChars = expression;
        currIndex = 0;
        lastIndex = infixChars.length() - 1;
    }


}
