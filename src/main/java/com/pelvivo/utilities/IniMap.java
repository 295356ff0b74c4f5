/*
 * Gives static access to the shared map in PrintClient.iniMap. Call contains before get, because
 * get trims the looked-up value.
 */
package com.pelvivo.utilities;

import com.pelvivo.PrintClient;

public class IniMap {
	public  static boolean contains(Object key) {
		return PrintClient.iniMap.containsKey(key);
	};
    public  static String get(Object key) {
		return PrintClient.iniMap.get(key).trim();
	};
	public  static String put(String key, String value) {
		return PrintClient.iniMap.put(key, value);
	}
}
