package com.lorvotor.controls;

/**
 * Scaling and suffix of the fixed K/M/B/T formats. NONE and AUTO name no fixed scale: no suffix
 * and no scaling.
 */
public class CPMKFormattingUtils
{
	/**
	 * The suffix for the format, or null when it has none. The letters are the same in every
	 * locale.
	 */
	public static String localizeCPMKFormattingType(CPMKFormattingType type, String locale)
	{
		switch (type)
		{
			case K: return "K";
			case M: return "M";
			case B: return "B";
			case T: return "T";
			default: return null;
		}
	}

	/**
	 * The value divided by the format's scale, e.g. 2,500,000 with M gives 2.5.
	 */
	public static double mkValue(double value, CPMKFormattingType type)
	{
		switch (type)
		{
			case K: return value / 1e3;
			case M: return value / 1e6;
			case B: return value / 1e9;
			case T: return value / 1e12;
			default: return value;
		}
	}
}
