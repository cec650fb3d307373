/*
 * Passes only when every child passes; children are checked in order and checking stops at the
 * first failure.
 */
package com.salesforce.marketingcloud.g.a;

public class AndPredicate extends Predicate {
    private final Predicate[] children;

    public AndPredicate(Predicate... children) {
        this.children = children;
    }

    @Override protected boolean evaluate() {
        for (Predicate child : children) {
            if (!child.passes()) {
                return false;
            }
        }
        // No children also yields true.
        return true;
    }

    @Override protected String describe() {
        return "And";
    }
}
