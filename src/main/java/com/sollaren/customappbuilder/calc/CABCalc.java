/*
 * Evaluates an expression whose tokens are already in postfix order. evaluateCompiledExpression
 * walks the tokens and pushes literals, arrays and values fetched from a FieldValuesListener onto
 * a single stack. Operator and function tokens go to execOperation, which pops the operands, calls
 * one of the private per-operator methods and pushes the result. Each per-operator method
 * dispatches on the exact runtime classes of its operands and throws CABCalcException for any
 * pairing it does not handle. A CABCalcNullValue operand turns arithmetic into BigInteger.ZERO and
 * logic or comparisons into FALSE.
 */
package com.sollaren.customappbuilder.calc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CABCalc {

	/**
	 * Result scale and rounding, used only by the BigDecimal branches of divideValue; ROUND_DOWN
	 * truncates toward zero, so 2.0 / 3.0 gives 0.666666666.
	 */
	private static final int scale = 9;
	private static final int round_mode = BigDecimal.ROUND_DOWN;

	/**
	 * Parameters arrive as (right operand, left operand) because execOperation pops the top of the
	 * stack first. Mixed BigInteger and BigDecimal operands are promoted to BigDecimal, so 2 + 1.5
	 * gives 3.5, while two BigIntegers give an exact integer.
	 */
	private <T> Number addValue(T val2, T val1) throws CABCalcException {
		Number result = null;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		// Classes are compared with ==, so subclasses and other Number types such as Integer fall
		// through to the exception.
		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = BigInteger.ZERO;
		} else if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).add((BigInteger) val2);
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).add((BigDecimal) val2);
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = new BigDecimal((BigInteger) val1).add((BigDecimal) val2);
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).add(new BigDecimal((BigInteger) val2));
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Logical AND of two Boolean operands; a CABCalcNullValue on either side yields FALSE.
	 */
	private <T> Boolean andValues(T val2, T val1) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = Boolean.FALSE;
		} else if (class2 == Boolean.class && class1 == Boolean.class) {
			result = (Boolean) val1 && (Boolean) val2;
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Divides val1 (left) by val2 (right). Two BigIntegers use truncating integer division, so 7 /
	 * 2 gives 3. Any pairing that includes a BigDecimal uses scale and round_mode, so 7 / 2.0
	 * gives 3.500000000.
	 */
	private <T> Number divideValue(T val2, T val1) throws CABCalcException {
		Number result = null;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = BigInteger.ZERO;
		} else if (class2 == BigInteger.class && class1 == BigInteger.class) {
			if (((BigInteger) val1).equals(BigInteger.ZERO)) {
				result = BigInteger.ZERO;
			} else {
				result = ((BigInteger) val1).divide((BigInteger) val2);
			}
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			// A zero dividend returns zero without dividing. BigDecimal.equals also compares
			// scale, so only a scale-0 zero takes this shortcut; a parsed 0.0 goes through divide
			// and yields zero with scale 9.
			if (((BigDecimal) val1).equals(BigDecimal.ZERO)) {
				result = BigDecimal.ZERO;
			} else {
				result = ((BigDecimal) val1).divide((BigDecimal) val2, scale, round_mode);
			}
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			// In the mixed pairings the zero is a BigDecimal 0.0, so the result is still a
			// decimal.
			if (((BigInteger) val1).equals(BigInteger.ZERO)) {
				result = BigDecimal.ZERO.setScale(1);
			} else {
				result = new BigDecimal((BigInteger) val1).divide((BigDecimal) val2, scale, round_mode);
			}
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			if (((BigDecimal) val1).equals(BigDecimal.ZERO)) {
				result = BigDecimal.ZERO.setScale(1);
			} else {
				result = ((BigDecimal) val1).divide(new BigDecimal((BigInteger) val2), scale, round_mode);
			}
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Numeric pairs are compared after conversion to long or double, so the BigDecimals 2.0 and
	 * 2.00 count as equal even though BigDecimal.equals would not. A String on the left is parsed
	 * with Integer.parseInt and matched against the int value of the BigInteger; a non-integer
	 * string makes parseInt throw NumberFormatException.
	 */
	private <T> Boolean isEqual(T val2, T val1) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			return Boolean.FALSE;
		}

		if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() == ((BigInteger) val2).longValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() == ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() == ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() == ((BigInteger) val2).longValue() ? true : false;
		} else if (class1 == String.class && class2 == BigInteger.class) {
			result = Integer.parseInt(val1.toString()) == ((BigInteger) val2).intValue() ? true : false;
		} else if ((class1 == ArrayList.class) && (class2 == String[].class)) {
			String[] compareStrings = (String[]) val2;
			List<?> internalList = (List<?>) val1;

			if (internalList.size() == 0) {
				result = Boolean.FALSE;
			} else {
				for (String string : compareStrings) {
					Boolean found = false;
					for (Object internalListEntry : internalList) {
						if (internalListEntry.getClass() != String.class) {
							result = Boolean.FALSE;
							return result;
						}

						if (internalListEntry.equals(string)) {
							found = true;
							break;
						}
					}

					if (found == false) {
						return Boolean.FALSE;
					}
				}

				result = true;
			}
		} else if ((class1 == ArrayList.class) && (class2 == BigInteger.class)) {
			BigInteger compareBigInteger = (BigInteger) val2;
			List<?> internalList = (List<?>) val1;

			if (internalList.size() == 0) {
				result = Boolean.FALSE;
			} else {
				for (Object internalObject : internalList) {
					if (internalObject.getClass() == String.class) {
						try {
							BigInteger internalBigInteger = new BigInteger(internalObject.toString());
							if (internalBigInteger.compareTo(compareBigInteger) == 0) {
								return Boolean.TRUE;
							}
						} catch (NumberFormatException e) {
							// A non-numeric entry does not match.
						}
					}
				}

			}
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Tests left > right, reading BigInteger sides with longValue and BigDecimal sides with
	 * doubleValue, so 2.5 > 2 is true.
	 */
	private <T> Boolean isGreaterThan(T val2, T val1) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = Boolean.FALSE;
		} else if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() > ((BigInteger) val2).longValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() > ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() > ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() > ((BigInteger) val2).longValue() ? true : false;
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Tests left >= right with the same conversions; a CABCalcNullValue makes every comparison
	 * FALSE.
	 */
	private <T> Boolean isGreaterThanOrEqual(T val2, T val1) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = Boolean.FALSE;
		} else if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() >= ((BigInteger) val2).longValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() >= ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() >= ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() >= ((BigInteger) val2).longValue() ? true : false;
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Tests left < right; the tokens 3 5 < leave TRUE on the stack.
	 */
	private <T> Boolean isLessThan(T val2, T val1) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = Boolean.FALSE;
		} else if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() < ((BigInteger) val2).longValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() < ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() < ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() < ((BigInteger) val2).longValue() ? true : false;
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Tests left <= right; 2.0 <= 2 is true because both sides become the number 2.
	 */
	private <T> Boolean isLessThanOrEqualTo(T val2, T val1) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = Boolean.FALSE;
		} else if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() <= ((BigInteger) val2).longValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() <= ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() <= ((BigDecimal) val2).doubleValue() ? true : false;
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() <= ((BigInteger) val2).longValue() ? true : false;
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Inverts only the numeric branches of isEqual. String and list operands throw here, and a
	 * CABCalcNullValue yields FALSE rather than TRUE.
	 */
	private <T> Boolean isNotEqual(T val2, T val1) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			return Boolean.FALSE;
		}

		if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() == ((BigInteger) val2).longValue() ? false : true;
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() == ((BigDecimal) val2).doubleValue() ? false : true;
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).longValue() == ((BigDecimal) val2).doubleValue() ? false : true;
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).doubleValue() == ((BigInteger) val2).longValue() ? false : true;
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * BigDecimal products keep the sum of the operand scales, so 1.5 * 2.0 gives 3.00, and 1.5 * 2
	 * (the BigInteger promoted with scale 0) gives 3.0.
	 */
	private <T> Number multiplyValue(T val2, T val1) throws CABCalcException {
		Number result = null;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = BigInteger.ZERO;
		} else if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).multiply((BigInteger) val2);
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).multiply((BigDecimal) val2);
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = new BigDecimal((BigInteger) val1).multiply((BigDecimal) val2);
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).multiply(new BigDecimal((BigInteger) val2));
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Unary minus on the single popped operand; a CABCalcNullValue becomes BigInteger.ZERO.
	 */
	private <T> Number negateValue(T val) throws CABCalcException {
		Number result = null;
		Class<?> clazz = val.getClass();

		if (clazz == CABCalcNullValue.class) {
			result = BigInteger.ZERO;
		} else if (clazz == BigInteger.class) {
			result = ((BigInteger) val).negate();
		} else if (clazz == BigDecimal.class) {
			result = ((BigDecimal) val).negate();
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Backs the not function; a CABCalcNullValue yields FALSE, so not of a null value is false
	 * rather than true.
	 */
	private <T> Boolean notValue(T val) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> clazz = val.getClass();

		if (clazz == CABCalcNullValue.class) {
			result = Boolean.FALSE;
		} else if (clazz == Boolean.class) {
			result = !(Boolean) val;
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Both operands are already evaluated before the OR, and a CABCalcNullValue on either side
	 * gives FALSE even when the other side is TRUE.
	 */
	private <T> Boolean orValues(T val2, T val1) throws CABCalcException {
		Boolean result = Boolean.FALSE;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = Boolean.FALSE;
		} else if (class2 == Boolean.class && class1 == Boolean.class) {
			result = (Boolean) val1 || (Boolean) val2;
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Computes left minus right: the tokens 7 2 - pop 2 as val2 and 7 as val1, giving 5.
	 */
	private <T> Number subtractValue(T val2, T val1) throws CABCalcException {
		Number result = null;
		Class<?> class2 = val2.getClass();
		Class<?> class1 = val1.getClass();

		if (class2 == CABCalcNullValue.class || class1 == CABCalcNullValue.class) {
			result = BigInteger.ZERO;
		} else if (class2 == BigInteger.class && class1 == BigInteger.class) {
			result = ((BigInteger) val1).subtract((BigInteger) val2);
		} else if (class2 == BigDecimal.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).subtract((BigDecimal) val2);
		} else if (class2 == BigDecimal.class && class1 == BigInteger.class) {
			result = new BigDecimal((BigInteger) val1).subtract((BigDecimal) val2);
		} else if (class2 == BigInteger.class && class1 == BigDecimal.class) {
			result = ((BigDecimal) val1).subtract(new BigDecimal((BigInteger) val2));
		} else {
			throw new CABCalcException("Unsupported data type");
		}

		return result;
	}

	/**
	 * Each operand token pushes one value and each operator consumes its operands, so for 3 4 + 2
	 * * the stack goes [3], [3,4], [7], [7,2], [14]. The value left on top is returned. Token
	 * types matched by no branch are ignored, and if nothing was pushed, Stack.pop throws
	 * EmptyStackException.
	 */
	public Object evaluateCompiledExpression(List<CABCalcToken> tokens, FieldValuesListener listener, boolean useJavaScriptType) throws CABCalcException {
		Stack<Object> stack = new Stack<Object>();

		for (CABCalcToken token : tokens) {
			if (token.getTokenType() == CABCalcTokenType.Integer) {
				stack.push(new BigInteger(token.getTokenValue()));
			} else if (token.getTokenType() == CABCalcTokenType.Decimal) {
				stack.push(new BigDecimal(token.getTokenValue()));
			} else if (token.getTokenType() == CABCalcTokenType.Array) {
				stack.push(token.getTokenArrayValue());
			} else if (token.getTokenType() == CABCalcTokenType.FieldPath) {
				getFieldValue(token, stack, listener, useJavaScriptType);
			} else if (token.getTokenType() == CABCalcTokenType.AggregateFieldPath) {
				// The path is pushed as a plain String so that a later aggregate token can pop it;
				// the listener is consulted only when that token arrives.
				stack.push(token.getTokenValue().toString());
			} else if (token.isOperator() || token.getTokenType() == CABCalcTokenType.Function) {
				execOperation(token, stack);
			} else if (token.isAggregate()) {
				getAggregateValue(token, stack, listener, useJavaScriptType);
			}
		}

		return stack.pop();
	}

	/**
	 * Java evaluates arguments left to right, so in addValue(stack.pop(), stack.pop()) the first
	 * pop (the top of the stack, the right operand) becomes val2. Swapping the calls or the
	 * parameters would reverse subtraction, division and every comparison.
	 */
	public void execOperation(CABCalcToken token, Stack<Object> stack) throws CABCalcException {
		Object result = null;

		if (token.getTokenType() == CABCalcTokenType.UnaryMinus) {
			result = negateValue(stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.Plus) {
			result = addValue(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.Minus) {
			result = subtractValue(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.Mult) {
			result = multiplyValue(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.Div) {
			result = divideValue(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.LessThan) {
			result = isLessThan(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.LessThanOrEqual) {
			result = isLessThanOrEqualTo(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.GreaterThan) {
			result = isGreaterThan(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.GreaterThanOrEqual) {
			result = isGreaterThanOrEqual(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.Equals) {
			result = isEqual(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.NotEquals) {
			result = isNotEqual(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.Or) {
			result = orValues(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.And) {
			result = andValues(stack.pop(), stack.pop());
		} else if (token.getTokenType() == CABCalcTokenType.Function) {
			// Only the not function is recognised; for any other name nothing is popped, and
			// because result stays null, nothing is pushed.
			if (token.getTokenValue().equals("not")) {
				result = notValue(stack.pop());
			}
		}

		// Every operator method returns a non-null value or throws, so this check skips the push
		// only for unmatched operator types and unrecognised functions.
		if (result != null) {
			stack.push(result);
		}

	}

	/**
	 * Pops the path pushed by an earlier AggregateFieldPath token and asks the listener for the
	 * aggregate named by this token's type; a null answer aborts the evaluation.
	 */
	public void getAggregateValue(CABCalcToken token, Stack<Object> stack, FieldValuesListener listener, boolean useJavaScriptType) throws CABCalcMissingAggregateFunctionValueException {
		String aggregateFieldPath = stack.pop().toString();
		Object fieldValueObject = listener.getAggregateValue(token.getTokenType(), aggregateFieldPath, useJavaScriptType);

		if (fieldValueObject == null) {
			throw new CABCalcMissingAggregateFunctionValueException(token.getTokenType(), aggregateFieldPath);
		} else {
			stack.push(fieldValueObject);
		}
	}

	/**
	 * Takes the path directly from the token rather than from the stack and pushes the listener's
	 * value; a null answer aborts the evaluation with CABCalcMissingValueException.
	 */
	public void getFieldValue(CABCalcToken token, Stack<Object> stack, FieldValuesListener listener, boolean useJavaScriptType) throws CABCalcMissingValueException {
		String fieldPath = token.getTokenValue().toString();
		Object fieldValueObject = listener.getFieldValue(fieldPath, useJavaScriptType);

		if (fieldValueObject == null) {
			throw new CABCalcMissingValueException(fieldPath);
		} else {
			stack.push(fieldValueObject);
		}
	}

}
