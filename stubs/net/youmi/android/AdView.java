/*
 * Stand-in for the Youmi ad SDK's AdView (an ad service that can't be had here).
 * It is an empty view: it shows no ad and fetches nothing.
 */
package net.youmi.android;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}
}
