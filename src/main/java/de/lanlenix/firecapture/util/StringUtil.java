/*
 * Null-tolerant string helpers: null and "" both count as empty, equals treats two nulls as equal,
 * and containsIgnoreCase returns false when either argument is null.
 */
package de.lanlenix.firecapture.util;

import java.util.Collection;
import java.util.Iterator;

public final class StringUtil {
	
	public static String toString(Collection<?> coll, String delimeter) {
		String s = "";
		// The delimiter goes only between elements, so one element yields no delimiter and an
		// empty collection yields "".
		for (Iterator<?> iterator = coll.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			s += o.toString();
			if (iterator.hasNext())
				s += delimeter;
		}
		return s;
	}
	
	public static boolean notEmpty(String s) {
		if (s != null && !s.isEmpty())
			return true;
		else return false;
	}
	
	public static boolean isEmpty(String s) {
		return !notEmpty(s);
	}
	
	public static String stringOrEmpty(String s) {
		return isEmpty(s) ? "" : s;
	}
	
	public static boolean equals(String a, String b)
	{
		if (a == null)
		{
			if (b == null) return true;
			else return false;
		}
		else if (b == null)
			return false;
		else return a.equals(b);
	}
	
	public static boolean containsIgnoreCase(String s1, String s2) {
		if ((s1 != null) && (s2 != null))
			return s1.toLowerCase().contains(s2.toLowerCase());
		else return false;
	}
}
