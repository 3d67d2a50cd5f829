package com.elnoto.libraries.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GeneralUtils {

	/**
	 * @return the list, or a new empty list when it is null
	 */
	public static <T> List<T> initList(List<T> list) {
		// The new list is not stored anywhere, so the caller must keep the returned one.
		return list == null ? new ArrayList<T>() : list;
	}

	public static boolean nullSafeEquals(Object a, Object b) {
		// True when both are null.
		return Objects.equals(a, b);
	}
}
