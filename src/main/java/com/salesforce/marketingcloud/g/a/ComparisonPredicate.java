/*
 * Base for typed comparisons: evaluate coerces both stored operands with the subclass's coerce,
 * then hands them to its compare, and any exception along the way is logged and reported as a
 * failed predicate.
 */
package com.salesforce.marketingcloud.g.a;

import android.annotation.SuppressLint;

import com.salesforce.marketingcloud.LogTags;
import com.salesforce.marketingcloud.g.Rule;

@SuppressLint("UnknownNullness")
public abstract class ComparisonPredicate<T> extends Predicate {
    private static final String TAG = LogTags.tagFor(ComparisonPredicate.class);

    private final Object leftValue;
    private final Rule.Operator operator;
    private final Object rightValue;
    private final String description;

    ComparisonPredicate(Object leftValue, Rule.Operator operator, Object rightValue) {
        this.leftValue = leftValue;
        this.operator = operator;
        this.rightValue = rightValue;
        // Built once from the raw, uncoerced operands, so the logged text shows the values as
        // given, not as converted.
        this.description = String.format("%s %s %s", leftValue, operator, rightValue);
    }

    @Override protected final boolean evaluate() {
        boolean result = false;
        try {
            // Left is coerced before right; a null or unsupported operator throws here and ends as
            // false.
            result = compare(coerce(leftValue), operator, coerce(rightValue));
        } catch (Exception e) {
            LogTags.logException(TAG, e, "Unable to evaluate predicate.  Returning default value of 'false'");
        }
        return result;
    }

    protected abstract boolean compare(T left, Rule.Operator operator, T right);
    protected abstract T coerce(Object value);

    @Override protected String describe() {
        return description;
    }
}
