/*
 * Hosts the match game in a title-less vertical layout, with the game view above an AdView banner.
 * It ties the view's saved state and accelerometer listening to resume and pause. It maps
 * options-menu items and the Back key onto the view's status. It also schedules a repeating alarm
 * that wakes AlmService every twenty minutes. Screens 480 px tall or less go fullscreen, get a
 * shorter game view and see a start prompt on each onStart.
 */
package com.fenvofen.linkupbxjingang;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.adview.AdViewLayout;

public class MatchGame extends Activity {
	private MatchGameView mMGV;
	private SensorManager mSensorManager;
	private static final int RESTART_MENU_ID = 1;
	private static final int PAUSE_MENU_ID = 2;
	private static final int SOUND_MENU_ID = 3;
	private static final int VIBRATE_MENU_ID = 4;
	private static final int HELP_MENU_ID = 5;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC); /* 允许控制音量 */
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mMGV = new MatchGameView(this);
		DisplayMetrics dm = getApplication().getResources().getDisplayMetrics();
		int surfaceHeight = 448;
		// Screens at most 480 px tall drop the status bar and shrink the game area from 448 to 428
		// dp.
		if(dm.heightPixels <= 480){
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			surfaceHeight = 428;
		}
		
		// The height is given in dp and scaled by density, e.g. 448 dp at 240 dpi is 448*240/160 =
		// 672 px.
		mMGV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (surfaceHeight * dm.densityDpi) / 160));
		
		AdViewLayout adView = new AdViewLayout(this, "YOUR_ADVIEW_KEY");
		layout.addView(mMGV);
		layout.addView(adView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
		layout.invalidate();
		mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		// Runs on every onCreate, for example after a rotation. setRepeating with an equal
		// PendingIntent replaces the earlier alarm rather than adding a second one.
		this.levelup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The same activity-private store that onPause writes, so the view gets back the state it
		// saved.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		mMGV.resume(pref);
		// Registered here and unregistered in onPause, so the view only gets accelerometer events
		// while the activity is in the foreground.
		mSensorManager.registerListener(mMGV, SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(mMGV);
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		mMGV.pause(pref);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		DisplayMetrics dm = getApplication().getResources().getDisplayMetrics();
		// onStart runs on every return to the foreground, so small screens see this prompt each
		// time; both buttons only close it.
		if(dm.heightPixels <= 480){
			new AlertDialog.Builder(this).setTitle("开始游戏吗?")
			.setPositiveButton("确定",new BeginDialogListener())
			.setNegativeButton("取消",new BeginDialogListener()).show();
		}
	}
	private void levelup() {
		Log.d("levelup", "levelup");
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Request code 0 and the AlmService intent identify the alarm. It first fires 20 minutes
		// (1,200,000 ms) from now, then every 20 minutes, in RTC wall-clock time, which does not
		// wake a sleeping device.
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
				0, new Intent(this, AlmService.class), 0);
		alarmManager.setRepeating(AlarmManager.RTC, System
				.currentTimeMillis()
				+ 20 * 60 * 1000, 20 * 60 * 1000, pi);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu); // 调用父类方法
		// These titles are overwritten by onPrepareOptionsMenu before each display, according to
		// the current vibrate and sound settings.
		menu.add(0, VIBRATE_MENU_ID, 0,
				R.string.vibrate_on);
		menu.add(0, SOUND_MENU_ID, 0,
				R.string.sound_on);
		menu.add(0, RESTART_MENU_ID, 0,
				R.string.restart_menu);
		menu.add(0, PAUSE_MENU_ID, 0, R.string.pause_menu);
		menu.add(0, HELP_MENU_ID, 0, R.string.about_menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mMGV.getVibrate()) {
			menu.findItem(VIBRATE_MENU_ID).setTitle(R.string.vibrate_on);
		} else {
			menu.findItem(VIBRATE_MENU_ID).setTitle(R.string.vibrate_off);
		}
		if (mMGV.getSound()) {
			menu.findItem(SOUND_MENU_ID).setTitle(R.string.sound_on);
		} else {
			menu.findItem(SOUND_MENU_ID).setTitle(R.string.sound_off);
		}
		// Restart and pause are hidden while the view is in either menu state and shown in every
		// other state.
		if (mMGV.getStatus() == MatchGameView.MENU
				|| mMGV.getStatus() == MatchGameView.SUBMENU) {
			menu.findItem(RESTART_MENU_ID).setVisible(false);
			menu.findItem(PAUSE_MENU_ID).setVisible(false);
		} else {
			menu.findItem(RESTART_MENU_ID).setVisible(true);
			menu.findItem(PAUSE_MENU_ID).setVisible(true);
		}
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids this activity added return true; any other id is passed to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
		case VIBRATE_MENU_ID:
			mMGV.set_vibrate();
			break;
		case SOUND_MENU_ID:
			mMGV.set_sound();
			break;
		case RESTART_MENU_ID:
			mMGV.restart();
			break;
		case PAUSE_MENU_ID:
			// Pause acts only while the game is running; in any other state the item is consumed
			// with no effect.
			if (mMGV.getStatus() == MatchGameView.RUNNING)
				mMGV.pause_game();
			break;
		case HELP_MENU_ID:
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.logo_s)
					.setTitle(
							MatchGame.this.getResources().getString(
									R.string.app_name))
					.setMessage(
							MatchGame.this.getResources().getString(
									R.string.about_text))
					.setPositiveButton(
							MatchGame.this.getResources().getString(R.string.done),
							new DialogInterface.OnClickListener() {
								// Empty on purpose: an AlertDialog button already closes the
								// dialog when clicked.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the activity only from the main menu. From the submenu it returns to
			// the menu, and while running or at the end it calls end_game. Any other status
			// consumes the key with no effect.
			switch (mMGV.getStatus()) {
			case MatchGameView.MENU:
				finish();
				break;
			case MatchGameView.SUBMENU:
				mMGV.to_menu();
				break;
			case MatchGameView.RUNNING:
				mMGV.end_game();
				break;
			case MatchGameView.END:
				mMGV.end_game();
				break;
			default:
				break;
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
}
