/*
 * Reads integer system properties by reflection on android.os.SystemProperties, which is looked up
 * once when this class initialises.
 */
package com.evlavan.android;

import java.lang.reflect.Method;

public class SystemProperties {
	private static final Class<?> systemPropertiesClass = loadSystemPropertiesClass();

	/**
	 * Throwing here makes the class unusable as an instance even through reflection.
	 */
	private SystemProperties() {
		throw new AssertionError();
	}

	public static int getInt(String key) {
		int value = 0;
		try {
			Method method = systemPropertiesClass.getMethod("getInt",
					new Class[] { String.class, Integer.TYPE });
			// Any failure, such as the class not loading, yields 0, the same default passed to the
			// lookup.
			Object result = method.invoke(null, new Object[] { key,
					Integer.valueOf(0) });
			value = ((Integer) result).intValue();
		} catch (Exception e) {
		}
		return value;
	}

	private static Class<?> loadSystemPropertiesClass() {
		Class clazz = null;
		try {
			clazz = Class.forName("android.os.SystemProperties");
		} catch (ClassNotFoundException e) {

		}

		return clazz;
	}
}
