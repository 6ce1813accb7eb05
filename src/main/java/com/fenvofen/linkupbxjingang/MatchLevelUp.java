/*
 * A started service that runs a Timer for as long as it lives. The timer's task posts message 1 to
 * a Handler, which requests an AppConnect push ad. The first run comes 30 minutes (1,800,000 ms)
 * after onCreate, then one every 31 minutes (1,860,000 ms). Binding is refused by returning null.
 */
package com.fenvofen.linkupbxjingang;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.waps.AppConnect;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MatchLevelUp extends Service {

	private Timer mTimer;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.d("levelup", "get push");
				AppConnect.getInstance(MatchLevelUp.this).setPushIcon(R.drawable.balloon2); 
				AppConnect.getInstance(MatchLevelUp.this).getPushAd();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			// Hands off to mHandler, which is bound to the thread that created the service, so the
			// ad request does not run on the timer's own thread.
			mHandler.sendEmptyMessage(1);
		}
	};

	@Override
	public void onCreate() {
		Log.d("levelup", "onCreate()");
		mTimer = new Timer("level up timer");
		mTimer.schedule(mTimerTask, new Date(System.currentTimeMillis() + 1800000),
				1860000L);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d("levelup", "onDestroy()");
		try{
			// cancel stops future runs and purge drops the cancelled task from the queue; any
			// exception is ignored.
			mTimer.cancel();
			mTimer.purge();
		}catch(Exception e){
			
		}
		super.onDestroy();
	}

}
