/*
 * Holds one shared Gson that leaves HTML characters such as < and > unescaped.
 */
package com.fenvozo.messenger.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class MessengerGson {
	public static final Gson gson;
	
	static {
		gson = new GsonBuilder().disableHtmlEscaping().create();
	}
}
