/*
 * Checks the typed comparison predicates and the AND combinator through passes(). Each typed
 * predicate takes a left value, an operator and a right value. The tests pin which operators each
 * type accepts and how mismatched inputs are coerced. Unsupported operators, unconvertible values
 * and null sides give false rather than an exception. The AND test uses a counting subclass to
 * show that children are evaluated in order, that evaluation stops at the first failure, and that
 * each predicate computes its result at most once, even when passes() is called again or the
 * predicate is reused in another AND.
 */
package com.salesforce.marketingcloud.g.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.salesforce.marketingcloud.g.Rule.Operator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Predicates log through android.util.Log, hence Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class PredicateTest {
    /** Counts its evaluations and answers the given result. */
    private static class Counting extends Predicate {
        final boolean answer;
        /**
         * Incremented by each evaluate() call, so the AND test can prove which children were
         * evaluated and how often.
         */
        int evaluations;

        Counting(boolean answer) {
            this.answer = answer;
        }

        @Override protected boolean evaluate() {
            evaluations++;
            return answer;
        }

        @Override protected String describe() {
            return "counting";
        }
    }

    @Test
    public void stringsCompareEqualityAndWholeRegexOthersAreFalse() {
        assertTrue(new StringPredicate("ski", EQ, "ski").passes());
        // Equality is case-sensitive: "ski" and "Ski" differ.
        assertFalse(new StringPredicate("ski", EQ, "Ski").passes());
        assertTrue(new StringPredicate("ski", NEQ, "run").passes());
        // REGEX must match the whole left string: "a.c" matches "abc", while "b" occurs only
        // inside it and fails on the next line.
        assertTrue(new StringPredicate("abc", REGEX, "a.c").passes());
        assertFalse(new StringPredicate("abc", REGEX, "b").passes());
        // other types compare as their text
        assertTrue(new StringPredicate(5, EQ, "5").passes());
        assertTrue(new StringPredicate(true, EQ, "true").passes());
        // unsupported operator, invalid pattern, null side
        assertFalse(new StringPredicate("b", GT, "a").passes());
        assertFalse(new StringPredicate("abc", REGEX, "(").passes());
        // Even NEQ, which plain inequality would satisfy, is false once a side is null.
        assertFalse(new StringPredicate(null, NEQ, "a").passes());
    }

    @Test
    public void integersCompareWithEveryOrderingAfterCoercion() {
        // 1000 lies above the boxed-Integer cache range (-128 to 127), so the two autoboxed 1000s
        // are distinct objects and this passes only if values, not references, are compared.
        assertTrue(new IntegerPredicate(1000, EQ, 1000).passes());
        assertTrue(new IntegerPredicate(3, NEQ, 4).passes());
        assertTrue(new IntegerPredicate(3, LT, 4).passes());
        // Bounds are strict: 4 LT 4 here and 4 GT 4 below are false, while LTEQ and GTEQ accept
        // the equal pair.
        assertFalse(new IntegerPredicate(4, LT, 4).passes());
        assertTrue(new IntegerPredicate(4, LTEQ, 4).passes());
        assertTrue(new IntegerPredicate(5, GT, 4).passes());
        assertFalse(new IntegerPredicate(4, GT, 4).passes());
        assertTrue(new IntegerPredicate(4, GTEQ, 4).passes());
        // other numbers are truncated, whole-number strings parsed
        assertTrue(new IntegerPredicate(3.9, EQ, 3).passes());
        // Both sides are converted: the string "7" parses and the Long 7L on the right compares by
        // value with it.
        assertTrue(new IntegerPredicate("7", EQ, 7L).passes());
        // a string that is no whole number, an unsupported operator
        assertFalse(new IntegerPredicate("3.0", EQ, 3).passes());
        assertFalse(new IntegerPredicate(3, REGEX, 3).passes());
    }

    @Test
    public void doublesCompareWithEveryOrderingAfterCoercion() {
        assertTrue(new DoublePredicate(2.5, EQ, 2.5).passes());
        assertTrue(new DoublePredicate(2.5, NEQ, 2.6).passes());
        assertTrue(new DoublePredicate(2.5, LT, 2.6).passes());
        assertTrue(new DoublePredicate(2.5, LTEQ, 2.5).passes());
        assertFalse(new DoublePredicate(2.6, LTEQ, 2.5).passes());
        assertTrue(new DoublePredicate(2.6, GT, 2.5).passes());
        assertTrue(new DoublePredicate(2.5, GTEQ, 2.5).passes());
        assertFalse(new DoublePredicate(2.4, GTEQ, 2.5).passes());
        // other numbers widen, strings parse
        assertTrue(new DoublePredicate(3, EQ, 3.0).passes());
        // 2.5 is exactly representable in binary, so 2.5f widens to exactly 2.5 and EQ holds.
        assertTrue(new DoublePredicate("2.5", EQ, 2.5f).passes());
        // An unparseable string yields false, not an exception.
        assertFalse(new DoublePredicate("many", EQ, 2.5).passes());
        assertFalse(new DoublePredicate(2.5, REGEX, 2.5).passes());
    }

    @Test
    public void booleansCompareOnlyForEquality() {
        assertTrue(new BooleanPredicate(true, EQ, true).passes());
        assertFalse(new BooleanPredicate(true, EQ, false).passes());
        assertTrue(new BooleanPredicate(true, NEQ, false).passes());
        // Text converts without regard to case: "TRUE" here and "True" on the next line both read
        // as true.
        assertTrue(new BooleanPredicate("TRUE", EQ, true).passes());
        assertTrue(new BooleanPredicate("false", NEQ, "True").passes());
        // only "true" and "false" convert; no ordering
        assertFalse(new BooleanPredicate("yes", NEQ, false).passes());
        assertFalse(new BooleanPredicate(1, EQ, true).passes());
        assertFalse(new BooleanPredicate(true, GT, false).passes());
    }

    @Test
    public void andStopsAtTheFirstFailingChildAndEveryResultIsComputedOnce() {
        Counting first = new Counting(true);
        Counting failing = new Counting(false);
        Counting after = new Counting(true);
        // Children are given in the order they are evaluated.
        AndPredicate and = new AndPredicate(first, failing, after);
        assertFalse(and.passes());
        // A second passes() leaves every count unchanged, so the AND reuses its first result
        // instead of asking its children again.
        assertFalse(and.passes());
        assertEquals(1, first.evaluations);
        assertEquals(1, failing.evaluations);
        // after follows the failing child, so the AND stops before reaching it.
        assertEquals(0, after.evaluations);
        // first is reused in a new AND, yet its count stays 1: each predicate keeps its own result
        // across every AND that holds it.
        assertTrue(new AndPredicate(first, after).passes());
        assertEquals(1, first.evaluations);
        // An AND with no children passes, since no child can fail.
        assertTrue(new AndPredicate().passes());
    }
}
