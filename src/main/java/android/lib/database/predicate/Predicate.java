/*
 * Builds SQL WHERE fragments together with the values to bind to their ? placeholders. Each
 * factory fills an operator template, and an isValue flag decides for each operand whether it
 * becomes a ? with the operand appended to the parameter list, or is written into the text through
 * toString as a column name or expression. The short overloads treat the tested operand as an
 * identifier and the other operands as values. and and or combine two predicates into a new one
 * and leave both inputs unchanged.
 */
package android.lib.database.predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * A fully-formed predicate
 * 
 */
public class Predicate
{
	private final String predicate;
	/**
	 * Values for the placeholders, in the order their ? marks appear in predicate.
	 */
	private final List<Object> parameters;
	
	/**
	 * Both sides are parenthesized so that an OR inside one operand cannot bind to the surrounding
	 * AND, e.g. (a = ? OR b = ?) AND (c = ?).
	 */
	private static final String AND = "(%1$s) AND (%2$s)";
	private static final String OR = "(%1$s) OR (%2$s)";
	private static final String EQUAL_TO = "%1$s = %2$s";
	private static final String NOT_EQUAL_TO = "%1$s <> %2$s";
	private static final String LESS_THAN = "%1$s < %2$s";
	private static final String LESS_THAN_OR_EQUAL_TO = "%1$s <= %2$s";
	private static final String GREATER_THAN = "%1$s > %2$s";
	private static final String GREATER_THAN_OR_EQUAL_TO = "%1$s >= %2$s";
	private static final String LIKE = "%1$s LIKE %2$s";
	/**
	 * Single-operand templates use a plain %s, which the constructor taking one identifier fills.
	 */
	private static final String IS_NULL = "%s IS NULL";
	private static final String IS_NOT_NULL = "%s IS NOT NULL";
	private static final String IN = "%1$s IN (%2$s)";
	private static final String BETWEEN = "%1$s BETWEEN %2$s AND %3$s";
	
	protected static final String PARAMETER = "?";
	
	/**
	 * With isValue the operand is bound, e.g. isNull(5, true) gives "? IS NULL" with [5];
	 * otherwise identifier.toString() is written inline, so the identifier must be non-null on
	 * that path.
	 */
	protected Predicate(String format, Object identifier, boolean isValue)
	{
		parameters = new ArrayList<Object>();
		
		if (isValue)
		{
			predicate = String.format(format, PARAMETER);
			parameters.add(identifier);
		}
		else
			predicate = String.format(format, identifier.toString());
	}
	
	/**
	 * Stores the list reference as given; each caller in this package passes a newly built list.
	 */
	protected Predicate(String predicate, List<Object> parameters)
	{
		this.predicate = predicate;
		this.parameters = parameters;
	}
	
	/**
	 * Return a new predicate with the current predicate and the supplied
	 * predicate tied together with an AND clause
	 * 
	 * @param expression The expression to add
	 * @return {@code Predicate}
	 */
	public Predicate and(Predicate expression)
	{
		// This predicate's values come first, then the other's, matching the text order (this) AND
		// (expression); in the reverse order values would bind to the wrong ?. Example:
		// equalTo("age", 30).and(equalTo("name", "x")) gives "(age = ?) AND (name = ?)" with [30,
		// "x"].
		List<Object> params = new ArrayList<Object>();
		
		params.addAll(parameters);
		params.addAll(expression.parameters);
		
		return new Predicate(
				String.format(
						AND,
						this.toString(),
						expression.toString()),
						params);
	}
	
	/**
	 * Return a new predicate with the current predicate and the supplied
	 * predicate tied together with an OR clause
	 * 
	 * @param expression The expression to add
	 * @return {@code Predicate}
	 */
	public Predicate or(Predicate expression)
	{
		// Same ordering rule as and: this side's values come before the other side's.
		List<Object> params = new ArrayList<Object>();
		
		params.addAll(parameters);
		params.addAll(expression.parameters);
		
		return new Predicate(
				String.format(
						OR,
						this.toString(),
						expression.toString()),
						params);
	}
	
	/**
	 * Get the parameters which should be used with the predicate
	 * 
	 * @return {@code List<Object>}
	 */
	public final List<Object> getParameters()
	{
		// Returns the stored list itself, not a copy; its order matches the ? marks in toString().
		return parameters;
	}
	
	@Override
	public String toString()
	{
		return predicate;
	}
	
	public static Predicate equalTo(Object left, Object right)
	{
		// The default form inlines left as an identifier and binds right, so equalTo("id", 7)
		// gives "id = ?" with [7].
		return equalTo(left, right, false, true);
	}
	
	public static Predicate equalTo(Object left, Object right,
			boolean leftIsValue, boolean rightIsValue)
	{
		return TwoSidedPredicate.newInstance(
			EQUAL_TO,
			left,
			right,
			leftIsValue,
			rightIsValue
		);
	}
	
	public static Predicate notEqualTo(Object left, Object right)
	{
		return notEqualTo(left, right, false, true);
	}
	
	public static Predicate notEqualTo(Object left, Object right,
			boolean leftIsValue, boolean rightIsValue)
	{
		return TwoSidedPredicate.newInstance(
			NOT_EQUAL_TO,
			left,
			right,
			leftIsValue,
			rightIsValue
		);
	}
	
	public static Predicate lessThan(Object left, Object right)
	{
		return lessThan(left, right, false, true);
	}
	
	public static Predicate lessThan(Object left, Object right,
			boolean leftIsValue, boolean rightIsValue)
	{
		return TwoSidedPredicate.newInstance(
			LESS_THAN,
			left,
			right,
			leftIsValue,
			rightIsValue
		);
	}
	
	public static Predicate lessThanOrEqualTo(Object left, Object right)
	{
		return lessThanOrEqualTo(left, right, false, true);
	}
	
	public static Predicate lessThanOrEqualTo(Object left, Object right,
			boolean leftIsValue, boolean rightIsValue)
	{
		return TwoSidedPredicate.newInstance(
			LESS_THAN_OR_EQUAL_TO,
			left,
			right,
			leftIsValue,
			rightIsValue
		);
	}
	
	public static Predicate greaterThan(Object left, Object right)
	{
		return greaterThan(left, right, false, true);
	}
	
	public static Predicate greaterThan(Object left, Object right,
			boolean leftIsValue, boolean rightIsValue)
	{
		return TwoSidedPredicate.newInstance(
			GREATER_THAN,
			left,
			right,
			leftIsValue,
			rightIsValue
		);
	}
	
	public static Predicate greaterThanOrEqualTo(Object left, Object right)
	{
		return greaterThanOrEqualTo(left, right, false, true);
	}
	
	public static Predicate greaterThanOrEqualTo(Object left, Object right,
			boolean leftIsValue, boolean rightIsValue)
	{
		return TwoSidedPredicate.newInstance(
			GREATER_THAN_OR_EQUAL_TO,
			left,
			right,
			leftIsValue,
			rightIsValue
		);
	}
	
	public static Predicate like(Object identifier, String pattern)
	{
		return like(identifier, false, pattern);
	}
	
	public static Predicate like(Object identifier, boolean isValue, String pattern)
	{
		// The pattern is always bound as a value; only the identifier side can be inlined.
		return TwoSidedPredicate.newInstance(
			LIKE,
			identifier,
			pattern,
			isValue,
			true
		);
	}
	
	public static Predicate isNull(Object identifier)
	{
		return isNull(identifier, false);
	}
	
	public static Predicate isNull(Object identifier, boolean isValue)
	{
		return new Predicate(IS_NULL, identifier, isValue);
	}
	
	public static Predicate isNotNull(Object identifier)
	{
		return isNotNull(identifier, false);
	}
	
	public static Predicate isNotNull(Object identifier, boolean isValue)
	{
		return new Predicate(IS_NOT_NULL, identifier, isValue);
	}
	
	public static Predicate in(Object identifier, Object... parameters)
	{
		return in(identifier, false, parameters);
	}
	
	public static Predicate in(Object identifier, boolean isValue, Object... parameters)
	{
		// Every element of parameters is bound; only the identifier can be inlined.
		return ManySidedPredicate.newInstance(
			IN,
			identifier,
			isValue,
			parameters
		);
	}
	
	public static Predicate between(Object left, Object middle, Object right)
	{
		// The defaults inline the tested operand and bind both bounds.
		return between(left, middle, right, false, true, true);
	}
	
	public static Predicate between(Object left, Object middle, Object right,
			boolean leftIsValue, boolean middleIsValue, boolean rightIsValue)
	{
		return ThreeSidedPredicate.newInstance(
			BETWEEN,
			left,
			middle,
			right,
			leftIsValue,
			middleIsValue,
			rightIsValue
		);
	}
}
