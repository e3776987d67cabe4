/*
 * Joins collections, string arguments and int arrays into delimited strings, and tests int
 * membership. separatedList skips null elements and picks each element's text as the enum name,
 * asString for IStringConvertable, or toString otherwise; the collection and varargs comma helpers
 * delegate to it, while the int[] version joins directly.
 */
package de.lanlenix.firecapture.util;

import de.lanlenix.firecapture.common.IStringConvertable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionHelper {

	public static String separatedList(Collection<?> coll, String separator)
	{
		StringBuffer buf = new StringBuffer();
		boolean first = true;

		for (Object o : coll)
		{
			// Nulls are skipped before the first flag is touched, so no stray separator appears:
			// [null, "a", null, "b"] gives "a,b".
			if (o == null)
				continue;

			if (first)
			{
				first = false;
			} else
				buf.append(separator);

			if (o instanceof Enum)
			{
				Enum e = (Enum) o;
				buf.append(e.name());
			} else if (o instanceof IStringConvertable)
			{
				IStringConvertable isc = (IStringConvertable)o;
				buf.append(isc.asString());
			}
			else
			{
				buf.append(o.toString());
			}
		}
		return buf.toString();

	}

	public static String commaSeparatedList(Collection<?> coll)
	{
		return separatedList(coll, ",");
	}

	public static String commaSeparatedList(String... args)
	{
		// Copying the arguments into a list lets them share the null skipping of separatedList.
		List<String> coll = new ArrayList<>();
		for (String s : args)
		{
			coll.add(s);
		}
		return separatedList(coll, ",");
	}

	public static String commaSeparatedList(int[] values)
	{
		StringBuffer buf = new StringBuffer();
		boolean first = true;

		// An empty array gives an empty string.
		for (int i=0;i<values.length;i++)
		{

			if (first)
			{
				first = false;
			} else
				buf.append(",");

			buf.append(values[i]);
		}
		return buf.toString();
	}


	public static boolean contains(int value, int[] values)
	{
		// Linear scan; an empty array gives false.
		for (int item : values)
		{
			if (value == item)
				return true;
		}
		return false;
	}

}
