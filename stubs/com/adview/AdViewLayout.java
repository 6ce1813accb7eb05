/*
 * Stand-in for the AdView ad SDK's AdViewLayout (an ad service that can't be had here).
 * It is an empty layout: it shows no ad and fetches nothing.
 */
package com.adview;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdViewLayout extends LinearLayout {

	public AdViewLayout(Activity activity, String key) {
		super(activity);
	}
}
