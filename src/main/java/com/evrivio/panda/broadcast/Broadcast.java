/*
 * Two public static string constants used as broadcast action names.
 */
package com.evrivio.panda.broadcast;

public class Broadcast {
	public static String ID = "com.panda.push.UPDATE";
	public static String ROOM = "com.panda.push.ROOM_";
}
