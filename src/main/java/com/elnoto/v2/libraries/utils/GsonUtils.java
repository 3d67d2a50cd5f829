/*
 * Builds the Gson configuration used to print the JSON objects.
 */
package com.elnoto.v2.libraries.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.net.InetAddress;

public class GsonUtils {

	/**
	 * @return a Gson that pretty-prints, writing addresses as text
	 */
	public static Gson getPrettyBasicGson() {
		return new GsonBuilder().setPrettyPrinting()
				.registerTypeHierarchyAdapter(InetAddress.class, (JsonSerializer<InetAddress>) (address, type, context) -> new JsonPrimitive(address.getHostAddress()))
				.create();
	}
}
