/*
 * Stand-in for the WAPS ad SDK's AppConnect (an ad service that can't be had here).
 * It shows and fetches nothing; a push ad request writes one log line naming the call.
 */
package com.waps;

import android.content.Context;
import android.util.Log;

public class AppConnect {
	public static final String TAG = "AppConnect";

	private static AppConnect sInstance;

	public static synchronized AppConnect getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppConnect();
		}
		return sInstance;
	}

	public void setPushIcon(int resId) {
	}

	public void setPushAudio(boolean audio) {
	}

	public void getPushAd() {
		Log.i(TAG, "getPushAd");
	}
}
