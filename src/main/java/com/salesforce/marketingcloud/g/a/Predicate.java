/*
 * Base for predicates: passes runs evaluate on the first call only, caches the outcome for later
 * calls, and logs describe() with the result on each call.
 */
package com.salesforce.marketingcloud.g.a;

import com.salesforce.marketingcloud.LogTags;

public abstract class Predicate {
    private static final String TAG = LogTags.tagFor(Predicate.class);

    /**
     * Shared single instance whose evaluate always returns true.
     */
    public static final Predicate ALWAYS_TRUE = new Predicate() {
        @Override protected boolean evaluate() {
            return true;
        }

        @Override protected String describe() {
            return "true";
        }
    };

    private Boolean result;

    protected abstract boolean evaluate();

    protected abstract String describe();

    public final boolean passes() {
        // evaluated once, the result is cached
        if (result == null) {
            result = evaluate();
        }
        LogTags.log(TAG, "%s %s", describe(), result ? "passed" : "failed");
        return result;
    }
}
