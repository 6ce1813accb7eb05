/*
 * Handles each firing of the repeating alarm that MatchGame.levelup schedules. It sets the
 * AppConnect push icon and turns push audio off before it requests the push ad.
 */
package com.fenvofen.linkupbxjingang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.waps.AppConnect;

/**
 * Alarm broadcastReceiver
 */
public class AlmService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("levelup", "receive push broadcast, context : " + context);
		AppConnect.getInstance(context).setPushIcon(R.drawable.balloon2);
		AppConnect.getInstance(context).setPushAudio(false);
		AppConnect.getInstance(context).getPushAd();
	}

}
