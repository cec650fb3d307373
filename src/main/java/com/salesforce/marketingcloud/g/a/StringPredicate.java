/*
 * Compares two values as strings, turning non-strings into their String.valueOf text, and supports
 * EQ, NEQ and REGEX.
 */
package com.salesforce.marketingcloud.g.a;

import android.annotation.SuppressLint;

import com.salesforce.marketingcloud.g.Rule;

import java.util.Locale;

@SuppressLint("UnknownNullness")
public class StringPredicate extends ComparisonPredicate {
    public StringPredicate(Object leftValue, Rule.Operator operator, Object rightValue) {
        super(leftValue, operator, rightValue);
    }

    protected String toStringValue(Object value) {
        if (value instanceof String) {
            return (String) value;
        } else if (value != null) {
            // Any non-null value becomes text, e.g. 5 becomes "5" and true becomes "true", so
            // every non-null input takes part in the comparison.
            return String.valueOf(value);
        }
        return null;
    }

    @Override protected boolean compare(Object left, Rule.Operator operator, Object right) {
        return compareStrings((String) left, operator, (String) right);
    }

    protected boolean compareStrings(String left, Rule.Operator operator, String right) {
        boolean result = true;
        // Null operands fail for every operator, NEQ included.
        if (left == null || right == null) {
            result = false;
        } else {
            switch (operator) {
                case EQ:
                    result = left.equals(right);
                    break;
                case NEQ:
                    result = !left.equals(right);
                    break;
                case REGEX:
                    // matches needs the whole left string to fit the pattern: "abc" REGEX "b" is
                    // false, "abc" REGEX "a.c" is true; an invalid pattern throws and ends as
                    // false.
                    result = left.matches(right);
                    break;
                // Ordering operators throw, which ComparisonPredicate.evaluate reports as false.
                case GT:
                case GTEQ:
                case LT:
                case LTEQ:
                default:
                    throw new UnsupportedOperationException(String.format(Locale.ENGLISH, "Operator %s not supported for String data types.", operator));
            }
        }
        return result;
    }

    @Override protected Object coerce(Object value) {
        return toStringValue(value);
    }
}
