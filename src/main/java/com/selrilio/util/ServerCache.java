package com.selrilio.util;

public class ServerCache {
	/**
	 * Base address of the app's web server; every "guest/..." and "action/..." call is built on it.
	 */
	public static String web_root = "http://web.example/";
}
