/*
 * Checks the text and bound parameters of the Predicate factories. Each predicate renders SQL with
 * ? placeholders, and getParameters lists the bound values in the order their placeholders appear.
 */
package android.lib.database.predicate;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class PredicateTest {
    /**
     * Both the rendered text and the parameter list are compared, so a value bound on the wrong
     * side fails one of the checks.
     */
    private static void check(String text, Predicate predicate, Object... parameters) {
        assertEquals(text, predicate.toString());
        assertEquals(Arrays.asList(parameters), predicate.getParameters());
    }

    @Test
    public void comparisonsBindTheirValueSides() {
        check("age = ?", Predicate.equalTo("age", 5), 5);
        // In the four-argument form each flag says whether that side is bound; the two-argument
        // forms bind only the right side.
        check("? = age", Predicate.equalTo(5, "age", true, false), 5);
        check("? <> ?", Predicate.notEqualTo(1, 2, true, true), 1, 2);
        check("age < ?", Predicate.lessThan("age", 5), 5);
        check("age <= ?", Predicate.lessThanOrEqualTo("age", 5), 5);
        check("age > ?", Predicate.greaterThan("age", 5), 5);
        check("age >= ?", Predicate.greaterThanOrEqualTo("age", 5), 5);
        check("a > b", Predicate.greaterThan("a", "b", false, false));
        check("name LIKE ?", Predicate.like("name", "A%"), "A%");
    }

    @Test
    public void nullInAndBetween() {
        check("x IS NULL", Predicate.isNull("x"));
        // With true the operand itself is bound, here the string x.
        check("? IS NOT NULL", Predicate.isNotNull("x", true), "x");
        check("id IN (?, ?, ?)", Predicate.in("id", 1, 2, 3), 1, 2, 3);
        // The flag binds the left value, and each array element gets its own placeholder.
        check("? IN (?, ?)", Predicate.in(5, true, new Object[] {1, 2}), 5, 1, 2);
        check("age BETWEEN ? AND ?", Predicate.between("age", 18, 65), 18, 65);
        // One flag per operand: 7 and 9 are bound while low stays a column name.
        check("? BETWEEN low AND ?", Predicate.between(7, "low", 9, true, false, true), 7, 9);
        assertEquals(Collections.emptyList(), Predicate.isNotNull("x").getParameters());
    }

    @Test
    public void andOrGroupAndKeepParameterOrder() {
        Predicate a = Predicate.equalTo("a", 1);
        Predicate b = Predicate.equalTo("b", 2);
        Predicate c = Predicate.equalTo("c", 3);
        // Every operand of and/or is wrapped in parentheses, a nested combination included, and
        // parameters follow the text from left to right.
        check("((a = ?) OR (b = ?)) AND (c = ?)", a.or(b).and(c), 1, 2, 3);
        check("(c = ?) OR ((a = ?) AND (b = ?))", c.or(a.and(b)), 3, 1, 2);
    }
}
