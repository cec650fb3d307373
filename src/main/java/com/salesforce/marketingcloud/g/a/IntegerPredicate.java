/*
 * Compares two values as ints after converting numbers and numeric strings, supporting EQ, NEQ and
 * the ordering operators; an unconvertible value makes the predicate fail.
 */
package com.salesforce.marketingcloud.g.a;

import android.annotation.SuppressLint;

import com.salesforce.marketingcloud.g.Rule;

import java.util.Locale;

@SuppressLint("UnknownNullness")
public class IntegerPredicate extends ComparisonPredicate {
    public IntegerPredicate(Object leftValue, Rule.Operator operator, Object rightValue) {
        super(leftValue, operator, rightValue);
    }

    protected Integer toInteger(Object value) {
        Integer resolved = null;
        if (value instanceof Integer) {
            resolved = (Integer) value;
        } else if (value instanceof Number) {
            // Non-Integer numbers go through intValue, which drops the fraction, so 3.9 EQ 3
            // passes; a Long outside int range wraps around.
            resolved = ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                // parseInt takes only whole numbers without surrounding spaces, so "3.0" or " 3"
                // leave resolved null.
                resolved = Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                // unable to convert string to int.  return null to indicate no conversion possible.
            }
        }
        return resolved;
    }

    protected boolean compareIntegers(Integer left, Rule.Operator operator, Integer right) {
        boolean result = true;
        // A null side, from null input or a failed conversion, yields false for every operator.
        if (left == null || right == null) {
            result = false;
        } else {
            switch (operator) {
                case EQ:
                    // equals compares the int values of the two Integer objects; the ordering
                    // cases below unbox them.
                    result = left.equals(right);
                    break;
                case NEQ:
                    result = !left.equals(right);
                    break;
                case LT:
                    result = left < right;
                    break;
                case LTEQ:
                    result = left <= right;
                    break;
                case GT:
                    result = left > right;
                    break;
                case GTEQ:
                    result = left >= right;
                    break;
                // REGEX and any other operator throw, and the base evaluate turns that into false.
                case REGEX:
                default:
                    throw new UnsupportedOperationException(String.format(Locale.ENGLISH, "Operator %s not supported for Integer data types.", operator));
            }
        }
        return result;
    }

    @Override protected boolean compare(Object left, Rule.Operator operator, Object right) {
        return compareIntegers((Integer) left, operator, (Integer) right);
    }

    @Override protected Object coerce(Object value) {
        return toInteger(value);
    }
}
