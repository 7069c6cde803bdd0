/*
 * Builds IN-style predicates whose list part has one ? for each extra parameter; every list value
 * is bound and never written into the text.
 */
package android.lib.database.predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A predicate that supports any number of parameters
 * 
 */
final class ManySidedPredicate extends Predicate
{
	private static final String COMMA = ", ";
	
	private ManySidedPredicate(String predicate, List<Object> parameters)
	{
		super(predicate, parameters);
	}

	/**
	 * Three parameters make sb "?, ?, ?", while none leave it empty, giving for example "x IN ()".
	 * A bound identifier is added to p before the list values so that p follows the left-to-right
	 * order of the ? marks.
	 */
	public static ManySidedPredicate newInstance(String format, Object identifier, boolean isValue, Object... parameters)
	{
		List<Object> p = new ArrayList<Object>();
		StringBuilder sb = new StringBuilder();
		String predicate;

        for (int i = parameters.length; --i >= 0;)
        {
        	if (sb.length() > 0)
        		sb.append(COMMA);
        	sb.append(PARAMETER);
        }
        
        if (isValue)
		{
			predicate = String.format(format, PARAMETER, sb.toString());
			p.add(identifier);
		}
		else
			predicate = String.format(format, identifier.toString(), sb.toString());
        
        p.addAll(Arrays.asList(parameters));

		return new ManySidedPredicate(predicate, p);
	}
}
