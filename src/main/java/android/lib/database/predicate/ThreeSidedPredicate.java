/*
 * Fills a three-operand template such as BETWEEN, binding each operand whose flag is set and
 * writing the others into the text.
 */
package android.lib.database.predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * A predicate that uses three parameters
 * 
 */
final class ThreeSidedPredicate extends Predicate
{
	private ThreeSidedPredicate(String predicate, List<Object> parameters)
	{
		super(predicate, parameters);
	}
	
	public static ThreeSidedPredicate newInstance(
			String format,
			Object left,
			Object middle,
			Object right,
			boolean leftIsValue,
			boolean middleIsValue,
			boolean rightIsValue)
	{
		// Values are added left, middle, right, the order of their ? marks in the template, so
		// between("age", 18, 65) yields "age BETWEEN ? AND ?" with [18, 65].
		List<Object> p = new ArrayList<Object>();
		String predicate;
        
        if (leftIsValue)
        	p.add(left);
        
        if (middleIsValue)
        	p.add(middle);
        
        if (rightIsValue)
        	p.add(right);

        // Each of the eight flag combinations chooses which of the three slots get PARAMETER; the
        // operands not bound are written through the %s conversion.
        if (leftIsValue)
        {
	        if (middleIsValue)
	        	if (rightIsValue)
	    			predicate = String.format(format, PARAMETER, PARAMETER, PARAMETER);
	        	else
	        		predicate = String.format(format, PARAMETER, PARAMETER, right);
	        else
	        	if (rightIsValue)
		        	predicate = String.format(format, PARAMETER, middle, PARAMETER);
	        	else
	        		predicate = String.format(format, PARAMETER, middle, right);
        }
        else
        {
	        if (middleIsValue)
	        	if (rightIsValue)
	    			predicate = String.format(format, left, PARAMETER, PARAMETER);
	        	else
	        		predicate = String.format(format, left, PARAMETER, right);
	        else
	        	if (rightIsValue)
		        	predicate = String.format(format, left, middle, PARAMETER);
	        	else
	        		predicate = String.format(format, left, middle, right);
        }

		return new ThreeSidedPredicate(predicate, p);
	}
}
