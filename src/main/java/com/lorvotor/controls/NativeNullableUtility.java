package com.lorvotor.controls;

import java.util.Calendar;

/**
 * Nullable values are plain boxed objects here: null means "no value". The unwrap methods without
 * a default give the type's zero value (false, 0) for null. Where a container takes no null
 * (ArrayDeque stacks, column labels) the data layer stores wrappedNull instead; isNull and
 * unwrapNull know it as well as null.
 */
public class NativeNullableUtility {
	public static final Object wrappedNull = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	public static boolean isNull(Object value) {
		return value == null || value == wrappedNull;
	}

	public static boolean isNullBool(Boolean value) {
		return value == null;
	}

	public static boolean isNullInt(Number value) {
		return value == null;
	}

	public static boolean isNullDateTime(Calendar value) {
		return value == null;
	}

	public static <T> T wrapNull(T value) {
		return value;
	}

	public static <T> T unwrapNull(T value) {
		return value == wrappedNull ? null : value;
	}

	public static Boolean wrapBool(boolean value) {
		return Boolean.valueOf(value);
	}

	public static Integer wrapInt(int value) {
		return Integer.valueOf(value);
	}

	public static <T extends Enum<T>> T wrapEnum(T value) {
		return value;
	}

	public static boolean unwrapBool(Boolean value) {
		return value != null && value.booleanValue();
	}

	public static int unwrapInt(Number value) {
		return value == null ? 0 : value.intValue();
	}

	public static int unwrapInt(Number value, int defaultValue) {
		return value == null ? defaultValue : value.intValue();
	}

	public static long unwrapLong(Number value, long defaultValue) {
		return value == null ? defaultValue : value.longValue();
	}

	public static double unwrapDouble(Number value, double defaultValue) {
		return value == null ? defaultValue : value.doubleValue();
	}

	public static Calendar unwrapDateTime(Calendar value) {
		return value;
	}
}
