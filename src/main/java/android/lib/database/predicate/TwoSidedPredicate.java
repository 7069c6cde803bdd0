/*
 * Fills a two-operand comparison template, binding each operand whose flag is set and writing the
 * other into the text.
 */
package android.lib.database.predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * A predicate that uses two parameters
 * 
 */
final class TwoSidedPredicate extends Predicate
{
	private TwoSidedPredicate(String predicate, List<Object> parameters)
	{
		super(predicate, parameters);
	}
	
	public static TwoSidedPredicate newInstance(
			String format,
			Object left,
			Object right,
			boolean leftIsValue,
			boolean rightIsValue)
	{
		List<Object> p = new ArrayList<Object>();
		String predicate;
        
        // Left is added before right to follow placeholder order; lessThan("a", "b", false, false)
        // binds nothing and gives "a < b".
        if (leftIsValue)
        	p.add(left);
        
        if (rightIsValue)
        	p.add(right);

        if (leftIsValue)
	        if (rightIsValue)
    			predicate = String.format(format, PARAMETER, PARAMETER);
	        else
	        	predicate = String.format(format, PARAMETER, right.toString());
        else
	        if (rightIsValue)
	        	predicate = String.format(format, left, PARAMETER);
	        else
	        	predicate = String.format(format, left, right);

		return new TwoSidedPredicate(predicate, p);
	}
}
