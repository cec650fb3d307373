/*
 * Compares two values as doubles after converting numbers and numeric strings, supporting EQ, NEQ
 * and the four ordering operators; a value that cannot be converted makes the predicate fail.
 */
package com.salesforce.marketingcloud.g.a;

import android.annotation.SuppressLint;

import com.salesforce.marketingcloud.g.Rule;

import java.util.Locale;

@SuppressLint("UnknownNullness")
public class DoublePredicate extends ComparisonPredicate {
    public DoublePredicate(Object leftValue, Rule.Operator operator, Object rightValue) {
        super(leftValue, operator, rightValue);
    }

    protected Double toDouble(Object value) {
        Double resolved = null;
        if (value instanceof Double) {
            resolved = (Double) value;
        } else if (value instanceof Number) {
            resolved = ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                // parseDouble accepts forms like "1e3" and surrounding whitespace; an unparseable
                // string leaves resolved null.
                resolved = Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                // unable to convert string to double.  return null to indicate no conversion possible.
            }
        }
        return resolved;
    }

    protected boolean compareDoubles(Double left, Rule.Operator operator, Double right) {
        boolean result = true;
        // Any side null, from null input or failed conversion, gives false for every operator.
        if (left == null || right == null) {
            result = false;
        } else {
            // Unboxed to primitives so EQ and NEQ compare numeric values; with NaN every
            // comparison is false except NEQ, which is true.
            double leftDouble = left;
            double rightDouble = right;
            switch (operator) {
                case EQ:
                    result = leftDouble == rightDouble;
                    break;
                case NEQ:
                    result = leftDouble != rightDouble;
                    break;
                case LT:
                    result = leftDouble < rightDouble;
                    break;
                case LTEQ:
                    result = leftDouble <= rightDouble;
                    break;
                case GT:
                    result = leftDouble > rightDouble;
                    break;
                case GTEQ:
                    result = leftDouble >= rightDouble;
                    break;
                // REGEX and unknown operators throw; ComparisonPredicate.evaluate catches this and
                // returns false.
                case REGEX:
                default:
                    throw new UnsupportedOperationException(String.format(Locale.ENGLISH, "Operator %s not supported for Double data types.", operator));
            }
        }
        return result;
    }

    @Override protected boolean compare(Object left, Rule.Operator operator, Object right) {
        return compareDoubles((Double) left, operator, (Double) right);
    }

    @Override protected Object coerce(Object value) {
        return toDouble(value);
    }
}
