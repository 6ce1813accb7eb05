/*
 * Stand-in for the Youmi ad SDK's AdManager (an ad service that can't be had here).
 * init() takes the app's keys and does nothing with them.
 */
package net.youmi.android;

public class AdManager {

	public static void init(String appId, String appSecret, int interval, boolean testMode, String version) {
	}
}
