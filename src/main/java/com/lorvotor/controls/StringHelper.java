/*
 * Provides string helpers: concatenation, case conversion fixed to Locale.US, a substring taken by
 * start and length, and equality checks in which two nulls are equal and a null differs from any
 * string.
 */
package com.lorvotor.controls;

import java.util.Locale;

/**
 * @exclude 
 */
@SuppressWarnings("unchecked")
public class StringHelper
{
    public static String add(String str1, Object obj)
    {
        return str1 + obj;
    }

    public static String add(String str1, int obj)
    {
        return str1 + obj;
    }
    
    public static String toLowerCaseInvariant(String str) {
        // Using a fixed locale keeps the result the same on every device, so Turkish dotless-i
        // rules never apply.
        return str.toLowerCase(Locale.US);
    }

    public static String toUpperCaseInvariant(String str) {
        return str.toUpperCase(Locale.US);
    }

    public static String substring(String str, int start, int length) {
        // Turns the length into an end index. For example, substring("hello", 1, 3) returns "ell",
        // and a start plus length past the end throws.
        return str.substring(start, start + length);
    }

	public static boolean isNullOrEmpty(String str)
	{
		return str == null || str.length() == 0;
	}
	
	public static boolean areEqual(String str1, String str2)
	{
	   if (str1 == null)
		   return str2 == null;
	   
	   return str1.equals(str2);
	}

    public static boolean areNotEqual(String str1, String str2)
    {
        if (str1 == null)
            return str2 != null;

        return !str1.equals(str2);
    }
}
