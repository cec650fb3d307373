/*
 * Compares two values as booleans, accepting Boolean objects or the strings "true"/"false" in any
 * case; anything else becomes null and the predicate fails.
 */
package com.salesforce.marketingcloud.g.a;

import android.annotation.SuppressLint;

import com.salesforce.marketingcloud.g.Rule;

import java.util.Locale;

@SuppressLint("UnknownNullness")
public class BooleanPredicate extends ComparisonPredicate {
    public BooleanPredicate(Object leftValue, Rule.Operator operator, Object rightValue) {
        super(leftValue, operator, rightValue);
    }

    /**
     * Returns null for other strings such as "yes" or "1" and for numbers, so they never compare
     * as booleans.
     */
    protected Boolean toBoolean(Object value) {
        Boolean resolved = null;
        if (value instanceof Boolean) {
            resolved = (Boolean) value;
        } else if (value instanceof String) {
            String s = (String) value;
            if ("true".equalsIgnoreCase(s)) {
                resolved = true;
            } else if ("false".equalsIgnoreCase(s)) {
                resolved = false;
            }
        }
        return resolved;
    }

    protected boolean compareBooleans(Boolean left, Rule.Operator operator, Boolean right) {
        boolean result = true;
        // A side that could not be coerced makes the result false for every operator, including
        // NEQ.
        if (left == null || right == null) {
            result = false;
        } else {
            // Only EQ and NEQ are defined; any other operator throws, which
            // ComparisonPredicate.evaluate catches and turns into false. Example: "TRUE" EQ true
            // gives true.
            switch (operator) {
                case EQ:
                    result = left == right;
                    break;
                case NEQ:
                    result = left != right;
                    break;
                case GT:
                case GTEQ:
                case LT:
                case LTEQ:
                case REGEX:
                default:
                    throw new UnsupportedOperationException(String.format(Locale.ENGLISH, "Operator %s not supported for Boolean data types.", operator));
            }
        }
        return result;
    }

    @Override protected boolean compare(Object left, Rule.Operator operator, Object right) {
        return compareBooleans((Boolean) left, operator, (Boolean) right);
    }

    @Override protected Object coerce(Object value) {
        return toBoolean(value);
    }
}
