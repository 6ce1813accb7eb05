/*
 * Runs a tile-matching puzzle on a 6 by 8 grid inside one custom View, covering the title menu,
 * the level-select grid, tutorial boards, play, scoring and saved per-level records. While a level
 * runs, a handler tick calls update every 80 ms. Each tick steps the match-line drawing, the
 * shrink/expand reshuffle and the shake bonus, then recomputes the countdown and checks for
 * time-out or a cleared board; invalidate then makes onDraw paint whatever mStatus selects.
 * Touches pick two cells, and check_noblocked looks for a path of at most three straight segments,
 * storing its points in mMatchPositions for update_match_line to draw and then remove the pair.
 * Records for both modes share one 24-entry array, easy first and normal second, written to a
 * private file from pause.
 */
package com.fenvofen.linkupbxjingang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;

/**
 * Accelerometer callbacks arrive through SensorListener; a hard enough movement spends one shake
 * and reshuffles the board. All state lives in fields shared by the touch, sensor, tick and draw
 * paths.
 */
public class MatchGameView extends View implements SensorListener {
	
    /**
     * One saved entry per level and mode. status is 0 while locked, 1 once unlocked and 2 once
     * cleared with its mission. blueStar is 1 for the blue star and 2 for the big blue star;
     * yellowStar and redStar are 0 or 1. score and UZline keep the best level score and the best
     * count of two-corner matches.
     */
    class GameRecord {
    	byte status;
    	byte blueStar;
    	byte yellowStar;
    	byte redStar;
    	long score = 0;
    	int  UZline = 0;
    }

    /**
     * Game loop on the UI thread: each delivered message runs update, which schedules the next
     * message while the status is RUNNING or END, then invalidate asks for onDraw.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	update();
            invalidate();
        }

        /**
         * Pending what-0 messages are removed before the new one is queued. This keeps a single
         * tick in flight when update is called from touch, resume, new_game and the handler
         * itself, so the loop never runs faster than one tick per delay.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
    
    //============== game control constants ==============================
    private static final String BUILD_INFO = "";
    private static final String TAG = "linkup";
    private static final String FILE_RECORDS = "records.dat";
    private static final Random RNG = new Random();
    /**
     * Passed to new_game for the second board of levels 8 to 11. It rebuilds the grid but skips
     * reloading icons and resetting the timer, scores, shakes and hints.
     */
    public static final int GAME_LAYER = 0x02;
    /**
     * The board is 6 columns by 8 rows, and each cell occupies ICONS_SIZE + PADDING = 50 pixels on
     * screen. Path points at -99 or 99 lie just outside the left/top or right/bottom edge.
     */
    private static final int GAME_CANVAS_WIDTH = 0x06;
    private static final int GAME_CANVAS_HEIGHT = 0x08;
    private static final int ICONS_SIZE = 0x30;     //48
    private static final int ICONS_NUMBER = 0x18;   //24
    private static final int BLOCK_W = 0x64;
    private static final int BLOCK_H = 0x50;
    private static final int MENUBAR_TOP = 0x64;
    private static final int MENUBAR_W = 0xa0;
    private static final int MENUBAR_H = 0x32;
    private static final int MENUBAR_PADDING = 0x05;
    private static final int COLLISION_VIBRATE_MILLIS = 50;
    private static final int SHAKE_THRESHOLD = 650;
    private static final int PADDING = 0x02;
    private static final int BAR_WIDTH = 0x64;
    /**
     * The completion ladder for the current mode is ordered so that a larger value means more
     * done. The end-of-level code relies on this when it only raises mCompletedStatus with a
     * greater-than check.
     */
    private static final int COMPLETED_NONE = 0;
    private static final int COMPLETED_PASSONE = 1;
    private static final int COMPLETED_3STARS = 2;
    private static final int COMPLETED_ALL = 3;
        
    
    //============== status control constants ============================
    public static final int GAME_NEW  = 0;  
    /**
     * GAME_NEW also zeroes the running total; GAME_NEXT keeps it. Both reset the level score,
     * timer, shakes and hints. PAUSE shares 0 with GAME_NEW, but they go into different fields.
     */
    public static final int GAME_NEXT = 1;
    public static final int  END      = 4;
    public static final int PAUSE     = 0;
    public static final int MENU      = 1;
    public static final int  SUBMENU  = 2;
    public static final int RUNNING   = 3;
    /**
     * Levels per mode. The records array holds LEVEL*2 entries, indexed mDataOffset + level, with
     * mDataOffset 0 for easy and 12 for normal.
     */
    private static final int  LEVEL    = 12;

    /**
     * Values of mAnimateType. SHRINK pulls every icon toward the centre over ACTION_STEP ticks;
     * the board is then reshuffled, and EXPAND spreads the icons back out over the same number of
     * ticks.
     */
    private static final int ANIMATE_DONE    = 0;
    private static final int ANIMATE_EXPAND  = 1;
    private static final int ANIMATE_SHRINK  = 2;

    
    // Normal modes
    public static final int   EASYMODE      = 0;
    public static final int   NORMALMODE    = 1;
    public static final int   CONTEMPLATORMODE = 2;
    public static final int   HEARTBEATMODE = 3;
    
    
    //=================rule symbol constants===========================
    private static final int SCORE_ONE_LINE   = 100;
    /**
     * Points per match by path shape: a straight line earns 100, one corner 150, two corners 250.
     * Only two-corner matches also add to mBonus and mUZline.
     */
    private static final int SCORE_TWO_LINE   = 150;
    private static final int SCORE_THREE_LINE = 250;
    private static final int BONUS = 10;
    
    
    //=================rule symbol constants===========================
    private static final int STATE_LEVEL     = 0x0004;
    
    /**
     * BONUS_STEP is how many ticks the growing shake-bonus text shows before the extra shake is
     * granted. ACTION_STEP is the tick length of each shrink or expand stage.
     */
    private static final int BONUS_STEP      = 0x0006;
    private static final int ACTION_STEP     = 0x0003;

    private static final long mMapDelay = 300;
    /**
     * Tick period of the game loop in milliseconds. Match paths draw one point per tick, so a
     * two-corner path takes four ticks.
     */
    private static final long mMoveDelay = 80;

    
    // Preference keys
	private static final String PREF_GAMEMODE = "GameMode";
	private static final String PREF_VIBRATE = "VibrateOn";
	private static final String PREF_SOUND = "SoundOn";
	
    //Sounds
    private static final int SOUND_MATCH  = 0;
    /**
     * Slot indices into mSound, which holds the SoundPool ids returned by load_sound.
     */
    private static final int SOUND_BONUS  = 1;
    private static final int SOUND_TOUCH  = 2;
    private static final int SOUND_GAMEOVER  = 3;
    private static final int SOUND_PASS  = 4;
    private static final int SOUND_ALLDONE  = 5;
    // Quick access to resources
    private static final Integer[] mAnimRes = new Integer[] {
            R.drawable.bird1, R.drawable.bird2,
            R.drawable.bubble1, R.drawable.bubble2, R.drawable.bubble3, R.drawable.bubble4, 
            R.drawable.balloon1, R.drawable.balloon2, R.drawable.balloon3, R.drawable.balloon4, R.drawable.balloon5, R.drawable.balloon6
    };
    /**
     * Index 0 is drawn for a blue star, 1 for yellow, 2 for red and 3 for the big blue star
     * (blueStar == 2).
     */
    private static final Integer[] mStarIconRes = new Integer[] {
	   R.drawable.star_bs, R.drawable.star_ys, R.drawable.star_rs, R.drawable.star_bm
    };
    /**
     * Indexed by mMode for the banner on the level-select screen; index 2 is the lock drawn over
     * locked levels.
     */
    private static final Integer[] mModeRes = new Integer[] {
 	   R.drawable.easy, R.drawable.challenge, R.drawable.icon_lock
    };
    /**
     * Three icon sets of 24 each. load_icons picks set level / 4, so levels 0-3 use the first set,
     * 4-7 the second and 8-11 the third.
     */
    private static final Integer[][] mIconArray = new Integer[][] {{
        R.drawable.icon_0_1, R.drawable.icon_0_2, R.drawable.icon_0_3, R.drawable.icon_0_4, R.drawable.icon_0_5, R.drawable.icon_0_6, 
        R.drawable.icon_0_7, R.drawable.icon_0_8, R.drawable.icon_0_9, R.drawable.icon_0_10, R.drawable.icon_0_11, R.drawable.icon_0_12, 
        R.drawable.icon_0_13, R.drawable.icon_0_14, R.drawable.icon_0_15, R.drawable.icon_0_16, R.drawable.icon_0_17, R.drawable.icon_0_18, 
        R.drawable.icon_0_19, R.drawable.icon_0_20, R.drawable.icon_0_21, R.drawable.icon_0_22, R.drawable.icon_0_23, R.drawable.icon_0_24
        }, {
        R.drawable.icon_1_1, R.drawable.icon_1_2, R.drawable.icon_1_3, R.drawable.icon_1_4, R.drawable.icon_1_5, R.drawable.icon_1_6, 
        R.drawable.icon_1_7, R.drawable.icon_1_8, R.drawable.icon_1_9, R.drawable.icon_1_10, R.drawable.icon_1_11, R.drawable.icon_1_12, 
        R.drawable.icon_1_13, R.drawable.icon_1_14, R.drawable.icon_1_15, R.drawable.icon_1_16, R.drawable.icon_1_17, R.drawable.icon_1_18, 
        R.drawable.icon_1_19, R.drawable.icon_1_20, R.drawable.icon_1_21, R.drawable.icon_1_22, R.drawable.icon_1_23, R.drawable.icon_1_24
        }, {
        R.drawable.icon_2_1, R.drawable.icon_2_2, R.drawable.icon_2_3, R.drawable.icon_2_4, R.drawable.icon_2_5, R.drawable.icon_2_6, 
        R.drawable.icon_2_7, R.drawable.icon_2_8, R.drawable.icon_2_9, R.drawable.icon_2_10, R.drawable.icon_2_11, R.drawable.icon_2_12, 
        R.drawable.icon_2_13, R.drawable.icon_2_14, R.drawable.icon_2_15, R.drawable.icon_2_16, R.drawable.icon_2_17, R.drawable.icon_2_18, 
        R.drawable.icon_2_19, R.drawable.icon_2_20, R.drawable.icon_2_21, R.drawable.icon_2_22, R.drawable.icon_2_23, R.drawable.icon_2_24
        }
};
    //=========================== private members ===========================
    private RefreshHandler mRedrawHandler = new RefreshHandler();

    private Paint mPaint;
	private Rect mRect;
    private int mScrHeight, mScrWidth;
    /**
     * Tick counter from 0 to ACTION_STEP for the shrink and expand stages. draw_message also reads
     * it to animate the mission box.
     */
    private int mActionStep = 0;
    /**
     * Frame counter for the decorative flying sprites on levels 3, 7 and 11; it wraps per sprite
     * path.
     */
    private int mAnimateStep = 0;
    private int mScoreStep = 0;
    /**
     * Four (x, y) path points stored flat as x0,y0,x1,y1,...; -1 in an x slot ends the path early.
     */
    private int[] mMatchPositions;
    /**
     * SoundPool ids, -1 until load_sound fills them.
     */
    private int[] mSound = {-1, -1, -1, -1, -1, -1};
    private Path mMatchPath;
    private PathEffect mPathEffect;
    private Bitmap mBGbmp, mAnimIcons[], mIcons[], mStarIcons[], mModeBMP[];
    /**
     * mLeft and mTop are the pixel origin of the grid, set in onSizeChanged. mDataOffset selects
     * the half of mGameRecords used by the current mode.
     */
    private int mLeft, mTop, mDataOffset, mMode;
    private int mStatus = 1;
    /**
     * mLevel is negative during the tutorial boards (-5 to -1). mLayer is 1 while on the second
     * board of a two-layer level. mBonusStep is -1 when idle. mMatchStep is the next path point to
     * draw.
     */
    private int mLevel, mLayer, mBonusStep = -1, mMatchStep, mCompletedStatus;
    /**
     * mHint and mShake are the uses left this level. mBonus counts two-corner matches toward the
     * next bonus shake. mUZline counts two-corner matches for the blue-star missions.
     */
    private int  mHint, mShake, mBonus, mUZline;
    /**
     * mStateTime is the level allowance in seconds and mTimer the seconds left. mStartTime is a
     * millisecond base that matches, pause and resume shift to move the countdown. lastUpdate
     * throttles the sensor.
     */
    private long mTimer, mStateTime, mStartTime, lastUpdate, mTotalScore, mLevelScore;
    private float last_x, last_y, last_z;
    private float x, y, z;
    private boolean mVibrateOn, mSoundOn;
    private SoundPool mSoundPool = null;
    private Context mContext;
    
    private Vibrator mVibrator;
    /**
     * Fixed screen coordinate of the current decorative sprite: y for the horizontal birds, x for
     * the rising bubbles and balloons.
     */
    private int mAnimateXY; 
    private GameRecord[] mGameRecords;
    //============== per level: time, icon count, shakes, hints, target score =================
    private static final int[] mTimeArray = new int[] {240, 200, 160, 80, 120, 120, 100, 80, 100, 100, 100, 80};
    private static final int[] mIconsArray = new int[] {12, 16, 20, 24, 14, 18, 22, 24, 16, 20, 24, 24};
    private static final int[] mShakeArray = new int[] {10, 10, 10, 6, 8, 8, 8, 4, 6, 6, 6, 3};
    private static final int[] mHintArray = new int[] {10, 10, 10, 6, 8, 8, 8, 4, 6, 6, 6, 3};
    private static final long[] mScoreArray = new long[] {8200, 11000, 13000, 11000, 16000, 19000, 20000, 16000, 26000, 29000, 32000, 26000};
    /**
     * Indexed [column][row]. -1 is an empty cell; any other value indexes mIcons.
     */
    private int[][] mGameMatrix;
    //================================ Game interfaces ==============================


    public MatchGameView(Context context) {
        super(context);
        mContext = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE); 
        init();
    }

    /**
     * Preferences are committed before the game is paused and the records file is rewritten, so
     * mode and toggles survive with the progress. pause_game leaves MENU, SUBMENU and END
     * untouched.
     */
    public  void   pause(final  SharedPreferences  pref){
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_GAMEMODE,    mMode);
        editor.putBoolean(PREF_VIBRATE, mVibrateOn);
        editor.putBoolean(PREF_SOUND,   mSoundOn);
        editor.commit();
        
        //Save Progress
        pause_game();
        save_records();
    }

    /**
     * A null pref, as passed by a touch on the paused screen, skips restoring settings and only
     * resumes play.
     */
    public void resume(final SharedPreferences pref){
        // Restore preferences
        
    	if (pref != null) {
            mMode = pref.getInt(PREF_GAMEMODE, NORMALMODE);
            mVibrateOn = pref.getBoolean(PREF_VIBRATE, true);
            mSoundOn = pref.getBoolean(PREF_SOUND, true);
            set_gamemode(mMode);
    	}
    	if (mStatus == PAUSE) {
    		long now = System.currentTimeMillis();
    		// mTimer was frozen at pause, so the base is moved back by the seconds already used.
    		// Example: mStateTime 240 and mTimer 200 give a base 40 000 ms before now, and the
    		// countdown continues from 200.
    		mStartTime = now - (mStateTime - mTimer) * 1000;
    		// The sound pool is rebuilt only when none exists.
    		if (mSoundPool == null) {
    			load_sound(1);
    		}
    		mStatus = RUNNING;
    		// Restarts the tick loop, which stops scheduling itself while the status is PAUSE.
    		update();
    	}
    }

    /**
     * File layout: a 0xFF marker, a version byte of 1, then all 24 records, each with four bytes,
     * a long score and an int UZline (16 bytes per record). load_records must read in exactly this
     * order.
     */
    private void save_records(){
        try {
            FileOutputStream fos = mContext.openFileOutput(FILE_RECORDS, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeByte(0xFF);//for magic number
            out.writeByte(0x01);//file version
        	for (int i = 0; i < LEVEL*2; i++) {
        		out.writeByte(mGameRecords[i].status);
        		out.writeByte(mGameRecords[i].blueStar);
        		out.writeByte(mGameRecords[i].yellowStar);
        		out.writeByte(mGameRecords[i].redStar);
        		out.writeLong(mGameRecords[i].score);
        		out.writeInt(mGameRecords[i].UZline); //file version 1
        	}
            out.flush();
            out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    private void load_records(){
    	// Defaults are created first, so a missing or unreadable file leaves every level locked
    	// with zero scores.
    	mGameRecords = new GameRecord[LEVEL*2];
    	for (int i = 0; i < LEVEL*2; i++) {
    		mGameRecords[i] = new GameRecord();
    	}
    	
    	FileInputStream fs = null;
    	try {
    		fs = mContext.openFileInput(FILE_RECORDS);
            ObjectInputStream ofs = new ObjectInputStream(fs);
    		int version = 0;
    		int  i;

    		// Only a leading 0xFF marks the versioned layout; any other first byte is treated as
    		// version 0.
    		if (ofs.read() == 0xFF) {
    			version = ofs.read();
    		}
    		ofs.close();
    		fs.close();
    		
    		// The file is reopened so that each layout is read from its first byte.
    		fs = mContext.openFileInput(FILE_RECORDS);
    		ofs = new ObjectInputStream(fs);
    		
    		switch (version) {
    		case 0:
        		// Version 0 holds only 12 records without UZline. They go into the normal-mode
        		// half, the mode is forced to normal, and easy level 0 is unlocked.
        		for (i = 0; i < LEVEL; i++) {
        			mGameRecords[i + LEVEL].status = ofs.readByte();
        			mGameRecords[i + LEVEL].blueStar = ofs.readByte();
        			mGameRecords[i + LEVEL].yellowStar = ofs.readByte();
        			mGameRecords[i + LEVEL].redStar = ofs.readByte();
        			mGameRecords[i + LEVEL].score = ofs.readLong();
            	}
        		mMode = NORMALMODE;
        		mDataOffset = NORMALMODE * LEVEL;
        		mGameRecords[0].status = 1;
    			break;
    		case 1:
    			// Skips the marker and version bytes already inspected above.
    			ofs.read();//skip magicnumber and version
    			ofs.read();
        		for (i = 0; i < LEVEL*2; i++) {
        			mGameRecords[i].status = ofs.readByte();
        			mGameRecords[i].blueStar = ofs.readByte();
        			mGameRecords[i].yellowStar = ofs.readByte();
        			mGameRecords[i].redStar = ofs.readByte();
        			mGameRecords[i].score = ofs.readLong();
        			mGameRecords[i].UZline = ofs.readInt();
            	}
    			break;
    		}
    		ofs.close();
    		fs.close();
    	}
        catch (Exception e) {
            // keep the default records
        	e.printStackTrace();
        	try {
        		if (fs != null) fs.close();
        	} catch (IOException closing) {
        	}
        }
    	// Completion is computed for whatever mDataOffset is current after the load.
    	mCompletedStatus = check_completed_status();
    }

    /**
     * Checks in order: any level of the current mode not cleared gives NONE; any level missing one
     * of the three stars gives PASSONE; any level without the big blue star gives 3STARS;
     * otherwise ALL. Example: all 12 cleared and starred but one blueStar still 1 returns
     * COMPLETED_3STARS.
     */
    private int check_completed_status(){
    	for (int i = 0; i < LEVEL; i++){
    		if (mGameRecords[mDataOffset + i].status != 2) return COMPLETED_NONE;
    	}
    	for (int i = 0; i < LEVEL; i++){
    		if (mGameRecords[mDataOffset + i].blueStar == 0 ||
    			mGameRecords[mDataOffset + i].yellowStar == 0 ||
    			mGameRecords[mDataOffset + i].redStar == 0) return COMPLETED_PASSONE;
    	}
    	for (int i = 0; i < LEVEL; i++){
    		if (mGameRecords[mDataOffset + i].blueStar != 2) return COMPLETED_3STARS;
    	}
    	return COMPLETED_ALL;
    }
    
    public void to_menu(){
    	mStatus = MENU;
    	invalidate();
    }

    /**
     * A tutorial board (negative level) returns to the title menu; a real level returns to the
     * level grid.
     */
    public void end_game(){
        if (mVibrator != null){
        	mVibrator.cancel();
        }
        if (mLevel < 0) {
        	mStatus = MENU;
        } else {
        	mStatus = SUBMENU;
        }
        invalidate();
    }

    /**
     * The selection is cleared so a half-made pick does not survive the pause. The vibrator is
     * stopped even when the status was not RUNNING.
     */
    public void  pause_game(){
        if (mStatus == RUNNING) {
        	mStatus = PAUSE;
        }
        if (mVibrator != null){
        	mVibrator.cancel();
        }
        mX = -1;
        mY = -1;
        mX0 = -1;
        mY0 = -1;
    }

    public int getStatus(){
        return this.mStatus;
    }

    public boolean getSound(){
        return this.mSoundOn;
    }

    public boolean getVibrate(){
        return this.mVibrateOn;
    }

    public void set_sound(){
    	mSoundOn = !mSoundOn;
    }

    public void set_vibrate(){
    	mVibrateOn = !mVibrateOn;
    }

    /**
     * Only easy and normal have record halves. For other modes, the previous offset and completion
     * status stay in effect.
     */
    public void set_gamemode(int mode){
        this.mMode = mode;
        if (mode == EASYMODE || mode == NORMALMODE) {
        	this.mDataOffset = mode * LEVEL;
        	mCompletedStatus = check_completed_status();
        }
    }

    /**
     * Replays the current level from its first layer with a fresh total score.
     */
    public void  restart(){
    	mLayer = 0;
    	new_game(mLevel, GAME_NEW);
    	update();
    }

    /**
     * Samples at most every 100 ms. speed is the change in x+y+z divided by the elapsed
     * milliseconds, times 10 000. Example: a summed change of 8 over 100 ms gives 800, above
     * SHAKE_THRESHOLD 650.
     */
    public void onSensorChanged(int sensor, float[] values) {
        synchronized (this) {
            if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastUpdate > 100) {
                    long diffTime = (curTime - lastUpdate);
                    lastUpdate = curTime;
                    x = values[SensorManager.DATA_X];
                    y = values[SensorManager.DATA_Y];
                    z = values[SensorManager.DATA_Z];
                    float speed = Math.abs(x + y + z - last_x - last_y
                            - last_z)
                            / diffTime * 10000;
                    // mShakeAction is armed by a touch once animation is done, and it is consumed
                    // by the first strong movement. With no shakes left, that movement only
                    // disarms it.
                    if (mShakeAction == 1 && speed > SHAKE_THRESHOLD) {
                        if (mShake > 0) {
                        	mActionStep = 0;
                        	mX = -1;
                        	mY = -1;
                        	mX0 = -1;
                        	mY0 = -1;
                        	// Starting a shrink from step 0 makes update_animate shuffle and
                        	// centre-compress the board after three ticks.
                        	mAnimateType = ANIMATE_SHRINK;
                            mShake = mShake - 1;
                        }
                        mShakeAction = 0;
                    }
                    last_x = x;
                    last_y = y;
                    last_z = z;
                }
            }
        }
    }

    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    //==============================Inner::: private function ============================
    private void init(){
    	// Order matters: records must be loaded before mGameRecords[0] is tested, and the tutorial
    	// started there overrides the MENU status.
    	mVibrateOn = true;
    	mSoundOn = true;
        load_sound(0);
        InputStream is = mContext.getResources().openRawResource(R.drawable.map);
        mBGbmp = BitmapFactory.decodeStream(is);
        // Eight slots hold the up to four points of a match path.
        mMatchPositions = new int[8];
        for (int i = 0; i < 8; i++) {
        	mMatchPositions[i] = -1;
        }
        mMatchPath = new Path();
        // Stamps the arrow shape every 18 pixels along the match path, rotated to follow each
        // segment.
        mPathEffect = new PathDashPathEffect(makePathDash(), 18, 0, PathDashPathEffect.Style.ROTATE);
        mPaint = new Paint();
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mIcons = new Bitmap[ICONS_NUMBER];
        load_mode_icons();
        load_anim_icons();
        this.mGameMatrix = new int[GAME_CANVAS_WIDTH][GAME_CANVAS_HEIGHT];
        for (int i = 0; i < GAME_CANVAS_WIDTH; i++) {
        	for (int j = 0; j < GAME_CANVAS_HEIGHT; j++) {
           		this.mGameMatrix[i][j] = -1;
        	}
        }
        load_records();
        mStatus = MENU;
        
        // Easy level 0 stays locked until the tutorial is finished, so a first launch opens
        // straight into the tutorial.
        if (mGameRecords[0].status == 0) {
            instruction(-5);
        }
        update();
    }

    private void load_sound(int bgm){
        // Releasing the old pool before creating a new one keeps a single pool alive. The new pool
        // plays up to 5 streams on the music stream.
        if (mSoundPool != null) {
        	mSoundPool.release();
        	mSoundPool = null;
        }
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mSound[SOUND_MATCH] = mSoundPool.load(mContext, R.raw.match, 1);
        mSound[SOUND_BONUS] = mSoundPool.load(mContext, R.raw.bonus, 1);
        mSound[SOUND_TOUCH] = mSoundPool.load(mContext, R.raw.touch, 1);
        mSound[SOUND_GAMEOVER] = mSoundPool.load(mContext, R.raw.gameover, 1);
        mSound[SOUND_PASS] = mSoundPool.load(mContext, R.raw.ending, 1);
        mSound[SOUND_ALLDONE] = mSoundPool.load(mContext, R.raw.alldone, 1);
    }
    
    public void  play_sound(int sound){
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Plays at priority 1, with no loop and normal rate, using the id stored for the sound
        // slot.
        mSoundPool.play(mSound[sound], currentVolume, currentVolume, 1, 0, 1.0f);
    }
    
    /**
     * Arrow-shaped stamp for the match line, 12 pixels long and 8 high, pointing along +x.
     */
    private static Path makePathDash() {
        Path p = new Path();
        p.moveTo(4, 0);
        p.lineTo(0, -4);
        p.lineTo(8, -4);
        p.lineTo(12, 0);
        p.lineTo(8, 4);
        p.lineTo(0, 4);
        return p;
    }
    
    /**
     * Decodes the star and mode bitmaps once; they are kept for the life of the view.
     */
    private void load_mode_icons(){
    	mStarIcons = new Bitmap[mStarIconRes.length];
    	for ( int i = 0; i < mStarIconRes.length; i++) {
    		InputStream is = mContext.getResources().openRawResource(mStarIconRes[i]);
    		mStarIcons[i] = BitmapFactory.decodeStream(is);
    	}
    	mModeBMP = new Bitmap[mModeRes.length];
    	for ( int i = 0; i < mModeRes.length; i++) {
    		InputStream is = mContext.getResources().openRawResource(mModeRes[i]);
    		mModeBMP[i] = BitmapFactory.decodeStream(is);
    	}
    }

    private void load_anim_icons(){
    	mAnimIcons = new Bitmap[mAnimRes.length];
    	for ( int i = 0; i < mAnimRes.length; i++) {
    		InputStream is = mContext.getResources().openRawResource(mAnimRes[i]);
    		mAnimIcons[i] = BitmapFactory.decodeStream(is);
    	}
    }

    private void load_icons(int level){
    	// Level 5 gives id 1, the second set. Previous bitmaps are recycled before the new set
    	// replaces them, so each of the 24 slots holds one live bitmap.
    	int id = level / 4;
    	for (int i = 0; i < ICONS_NUMBER; i++) {
    		if (mIcons[i] != null) {
    			mIcons[i].recycle();
    		}
    		InputStream is = mContext.getResources().openRawResource(mIconArray[id][i]);
    		mIcons[i] = BitmapFactory.decodeStream(is);
    		try {
    			is.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    }

    /**
     * Only status 0 counts as locked; both unlocked (1) and cleared (2) are playable.
     */
    private boolean isLocked(int level){
    	if (mGameRecords[mDataOffset + level].status == 0) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Tutorial boards -5 to -1 each place a few fixed pairs on an otherwise empty grid and set an
     * instruction message. Clearing one advances update_status to the next board; clearing -1 ends
     * the tutorial.
     */
    private void instruction(int level){
    	// Icons are loaded only when starting from the first board; later tutorial boards reuse
    	// set 0.
    	if (level == -5) load_icons(0);

    	for (int i = 0; i < GAME_CANVAS_WIDTH; i++) {
    		for (int j = 0; j < GAME_CANVAS_HEIGHT; j++) {
    			mGameMatrix[i][j] = -1; 
    		}
    	}
    	switch( level ) {
    		case -5:
    			mGameMatrix[0+1][0+ 4] = 0;
    	    	mGameMatrix[3+1][0+ 4] = 0;
	    		mMsgTitle = mContext.getResources().getString(R.string.instruction);
	    		mMsgText = mContext.getResources().getString(R.string.msg5);
    			break;
    		case -4:
    			mGameMatrix[0+1][0+ 4] = 0;
    	    	mGameMatrix[2+1][0+ 4] = 0;
    	    	mGameMatrix[1+1][0+ 4] = 1;
    	    	mGameMatrix[3+1][0+ 4] = 1;
	    		mMsgTitle = mContext.getResources().getString(R.string.instruction);
	    		mMsgText = mContext.getResources().getString(R.string.msg4);
    			break;
    		case -3:
    			mGameMatrix[0+1][0+ 4] = 0;
    	    	mGameMatrix[3+1][0+ 6] = 0;
    	    	mGameMatrix[0+1][0+ 6] = 4;
    	    	mGameMatrix[3+1][0+ 4] = 4;
	    		mMsgTitle = mContext.getResources().getString(R.string.instruction);
	    		mMsgText = mContext.getResources().getString(R.string.msg3);
    			break;
    		case -2:
    			mGameMatrix[1+1][0+ 4] = 6;
    	    	mGameMatrix[2+1][0+ 5] = 6;
    	    	mGameMatrix[1+1][0+ 5] = 8;
    	    	mGameMatrix[2+1][0+ 4] = 8;
    	    	mGameMatrix[1+1][0+ 3] = 0;
    	    	mGameMatrix[2+1][0+ 6] = 0;
	    		mMsgTitle = mContext.getResources().getString(R.string.instruction);
	    		mMsgText = mContext.getResources().getString(R.string.msg2);
    			break;
    		case -1:
    			mGameMatrix[0+ 0][0+ 4] = 6;
    	    	mGameMatrix[0+ 1][0+ 5] = 6;
    			mGameMatrix[0+ 0][0+ 5] = 8;
    	    	mGameMatrix[0+ 1][0+ 4] = 8;
    			mGameMatrix[0+ 4][0+ 4] = 12;
    	    	mGameMatrix[0+ 5][0+ 5] = 12;
    			mGameMatrix[0+ 4][0+ 5] = 21;
    	    	mGameMatrix[0+ 5][0+ 4] = 21;
    	    	mGameMatrix[0+ 0][0+ 6] = 0;
    	    	mGameMatrix[0+ 5][0+ 3] = 0;
	    		mMsgTitle = mContext.getResources().getString(R.string.instruction);
	    		mMsgText = mContext.getResources().getString(R.string.msg1);
    			break;
    		default:
    			break;
    	}
    	// Tutorial boards all get 4 * 65 = 260 seconds.
    	mStateTime = STATE_LEVEL*65;
    	mStartTime = System.currentTimeMillis();
    	mLevel = level;
		mStatus = RUNNING;
		mActionStep = 0;
		mAnimateType = ANIMATE_EXPAND;
	    update();
    }

    public void   new_game(int level, int status){
    	// Negative levels are tutorial boards and bypass the records entirely.
    	if (level < 0) { // a tutorial board
    		instruction(level);
    		return;
    	}
    	mLevel = level;
    	if (!isLocked(mLevel)) {
    		// GAME_LAYER keeps the icons already loaded for this level.
    		if (status == GAME_NEW || status == GAME_NEXT) {
    			load_icons(level);
    		}
			arrange_icons(level);
    		shuffle_matrix();
    		mActionStep = 0;
    		mAnimateType = ANIMATE_EXPAND;
		    // If the fresh shuffle has no connectable pair, check_matrix starts a shrink, which
		    // reshuffles again after the expand finishes.
		    check_matrix();
		    mX = -1;
		    mY = -1;
		    mX0 = -1;
		    mY0 = -1;
	    	mStatus = RUNNING;    		

	    	mShakeAction = 0;
	    	mMatchPath.reset();
	    	mMatchStep = 0;
	    	for (int i = 0; i < 8; i++) {
	    		mMatchPositions[i] = -1;
	    	}
	        // Cancels any running time-warning vibration. This happens only when vibration is
	        // enabled.
	        if (mVibrateOn) {
	        	mVibrator.cancel();
	        }
            if (status == GAME_NEW) {
            	mTotalScore = 0;
            }
    		
    		if (status == GAME_NEW || status == GAME_NEXT) {
            	mLevelScore = 0;
		    	mTimer = 0;    		
            	mBonus = 0;
            	mUZline = 0;
	    		switch (mMode) {
	    		case EASYMODE:
	    			// Easy time falls by 20 seconds per level: level 0 gets 260 seconds and level
	    			// 11 gets 4 * (65 - 55) = 40.
	    			mStateTime = STATE_LEVEL*(65-level*5);
	    			break;
	    		case NORMALMODE:
	    			mStateTime = mTimeArray[mLevel];
	    			break;
	    		case CONTEMPLATORMODE:
	    			mStateTime = STATE_LEVEL*65;
	    			break;
	    		case HEARTBEATMODE:
	    			mStateTime = STATE_LEVEL*15;
	    			break;
	    		}
            	mShake = mShakeArray[mLevel];
            	mHint = mHintArray[mLevel];
		    	mStartTime = System.currentTimeMillis();
		    	set_message(level);
    		}
		    update();
	    } else {
            // Shown for a locked level. Next tries the following level only if it is unlocked;
            // otherwise both buttons return to the level grid.
            new AlertDialog.Builder(mContext)
		        .setIcon(R.drawable.icon_lock)
		        .setTitle(mContext.getResources().getString(R.string.mission_lock))
		        .setMessage(mContext.getResources().getString(R.string.lock_msg))
		        .setPositiveButton(mContext.getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				    	mStatus = SUBMENU;
					}
		        })
		        .setNeutralButton(mContext.getResources().getString(R.string.next), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Unlocked ? -> new_game : menu
						if ((mLevel+1 < LEVEL) && (mGameRecords[mDataOffset + mLevel + 1].status != 0)) {
							mLayer = 0;
							new_game(mLevel+1, GAME_NEXT);
						} else {
					    	mStatus = SUBMENU;                                
						}
					}
		        })
		        .show();
        }    
    }

    /**
     * Sets the mission box text for the level about to start; null fields hide the box. Easy mode
     * hints the compress direction for levels 4-7 and notes the second layer for 8-11. Other modes
     * show the star mission that matches the completion stage.
     */
    private void set_message(int level){
    	mMsgTitle = null;
    	mMsgText = null;
    	if (mMode == EASYMODE) {
    		if (level >= 8) {
   	    		mMsgTitle = mContext.getResources().getString(R.string.double_layer);
    			switch (level) {
    			case 8:
    	    		mMsgText = mContext.getResources().getString(R.string.go_left);
    				break;
    			case 9:
    	    		mMsgText = mContext.getResources().getString(R.string.go_right);
    				break;
    			case 10:
    	    		mMsgText = mContext.getResources().getString(R.string.fly_to_sky);
    				break;
    			case 11:
    	    		mMsgText = mContext.getResources().getString(R.string.downfall);
    				break;
    			}
    		} else if (level >= 4) {
    	    	mMsgTitle = mContext.getResources().getString(R.string.direction);
    			switch (level) {
    			case 4:
    	    		mMsgText = mContext.getResources().getString(R.string.go_left);
    				break;
    			case 5:
    	    		mMsgText = mContext.getResources().getString(R.string.go_right);
    				break;
    			case 6:
    	    		mMsgText = mContext.getResources().getString(R.string.fly_to_sky);
    				break;
    			case 7:
    	    		mMsgText = mContext.getResources().getString(R.string.downfall);
    				break;
    			}
    		}
    	} else {
    		if (mCompletedStatus == COMPLETED_3STARS) {
    			// The big blue star target is an exact two-corner count: 23 below level 8 and 46
    			// from level 8.
    			int uzline = 23;  //check unlock bigblue star
    			if (mLevel >= 8) {
    				uzline = 46;
    			}
    			if (mGameRecords[mDataOffset + mLevel].blueStar == 1) {
    				mMsgTitle = mContext.getResources().getString(R.string.mission_bigblue);
    				mMsgText = mContext.getResources().getString(R.string.get_uz) + " = " + uzline;
    			}	
    		} else if (mCompletedStatus == COMPLETED_PASSONE) {
    			// After a first full pass, any missing star can be earned on any level, so the
    			// message lists both the line and the score targets.
    			int uzline = 15;
    			if (mLevel >= 8) {
    				uzline = 35;
    			} else if (mLevel >= 4) {
    				uzline = 20;
    			}
                if (mGameRecords[mDataOffset + mLevel].blueStar == 0 ||
                		mGameRecords[mDataOffset + mLevel].yellowStar == 0 ||
                		mGameRecords[mDataOffset + mLevel].redStar == 0) {
    	    			mMsgTitle = mContext.getResources().getString(R.string.mission_msg);
    	    			mMsgText = mContext.getResources().getString(R.string.get_uz) + " > " + uzline 
    	    			+ ", " + mContext.getResources().getString(R.string.mission_score)
    	    			+ " > " + mScoreArray[mLevel];  
                }
    		} else {
    			if (((mLevel == 0) || (mLevel == 4) || (mLevel == 8)) && (mGameRecords[mDataOffset + mLevel].blueStar == 0)){
    				int uzline = 15;
    				if (mLevel == 4) {
    					uzline = 20; 
    				}
    				if (mLevel == 8) {
    					uzline = 35; 
    				}
    				mMsgTitle = mContext.getResources().getString(R.string.mission_blue);
    				mMsgText = mContext.getResources().getString(R.string.get_uz) + " > " + uzline;
    			}
    			if (((mLevel == 1) || (mLevel == 5) || (mLevel == 9)) && (mGameRecords[mDataOffset + mLevel].yellowStar == 0)) {
    				mMsgTitle = mContext.getResources().getString(R.string.mission_yellow);
    				mMsgText = mContext.getResources().getString(R.string.mission_score) + " > " + mScoreArray[mLevel]; 
    			}
    			if (((mLevel == 2) || (mLevel == 6) || (mLevel == 10)) && (mGameRecords[mDataOffset + mLevel].redStar == 0)) {
    				mMsgTitle = mContext.getResources().getString(R.string.mission_red);
    				mMsgText = mContext.getResources().getString(R.string.keep_time_full) + ": " + mTimeArray[mLevel];
    			}
    		}
    	}
    }

    /**
     * Fills 24 vertical pairs, column by column, with icon cnt % mIconsArray[level]. Example:
     * level 0 has 12 icons, so icons 0-11 each appear twice (four cells); at 24 icons each appears
     * once. Every icon ends up on an even number of cells.
     */
    private void  arrange_icons(int level){
    	// fill pairs, cycling through the level's icon count
    	int cnt = 0;
		int icon =  RNG.nextInt(ICONS_NUMBER);
        for (int i = 0; i < GAME_CANVAS_WIDTH; i++) {
            for (int j = 0; j < GAME_CANVAS_HEIGHT; j+=2) {
        		if (mMode != CONTEMPLATORMODE) {
	        		if (mIconsArray[level] == -1) {
			        	icon = RNG.nextInt(ICONS_NUMBER);
	        		} else {    			
	        			icon = cnt % mIconsArray[level];
	        		}
        		}
		        this.mGameMatrix[i][j] = icon;
		        this.mGameMatrix[i][j + 1] = icon;
		        cnt++;
            }
        }
    }

    /**
     * Swaps every cell with a randomly chosen cell. Swaps keep the multiset of values, so each
     * icon still appears an even number of times.
     */
    private void  shuffle_matrix(){
    	int dx, dy, swap;
        for (int i = 0; i < GAME_CANVAS_WIDTH; i++) {
            for (int j = 0; j < GAME_CANVAS_HEIGHT; j++) {
        		dx = RNG.nextInt(GAME_CANVAS_WIDTH);
        		dy = RNG.nextInt(GAME_CANVAS_HEIGHT);

        		if (dx == GAME_CANVAS_WIDTH) dx-=1;
        		if (dy == GAME_CANVAS_HEIGHT) dy-=1; 

        		swap = mGameMatrix[i][j];
        		mGameMatrix[i][j] = mGameMatrix[dx][dy];
        		mGameMatrix[dx][dy] = swap;
            }
        }
    }

    private void  update(){
    	switch (mStatus) {
    	case RUNNING:
            update_match_line();
            update_animate();
            update_bonus();
            update_status();    
            //no break here
    	case END:
            mRedrawHandler.sleep(mMoveDelay);
            break;
    	}
    }

    private void update_status(){
    	long now = System.currentTimeMillis();
    	// Seconds left come from wall-clock time. Example: mStateTime 200 with 45 500 ms elapsed
    	// gives 200 - 45 = 155.
    	this.mTimer = mStateTime - (now - mStartTime)/1000;
    	
    	// Every BONUS (10) two-corner matches start the bonus animation; update_bonus grants the
    	// shake when it ends.
    	if (mBonus >= BONUS) {
    		mBonusStep = BONUS_STEP;
    		mBonus = 0;
    		if (mSoundOn) {
    			play_sound(SOUND_BONUS);
    		}
    		if (mVibrateOn) {
    			mVibrator.vibrate(COLLISION_VIBRATE_MILLIS);
    		}
    	}
    	
    	if (mVibrateOn) {
        	// Cues near the end: silence at 12-13 s left, a slow pulse from 11, a fast pulse from
        	// 5. Index 2 repeats the pattern until cancelled.
        	if (mTimer == 12 || mTimer == 13) {
        		mVibrator.cancel();
        	} else if (mTimer == 11) {
    			long[] pattern = {950, 50, 950, 50};   // OFF/ON/OFF/ON...
    			mVibrator.vibrate(pattern, 2);
        	} else if (mTimer == 5) {
    			long[] pattern = {250, 50, 100, 30};   // OFF/ON/OFF/ON...
    			mVibrator.vibrate(pattern, 2);         // Repeat until cancelled
        	}
    	}
    	// Running out of time is checked first, so a board cleared on the final tick still counts
    	// as a time-out.
    	if (this.mTimer <= 0) {
    		time_out();
    	} else if (isFinished()){
    		if (mLevel < 0) {
    			// Boards before -1 chain to the next tutorial board. The last one unlocks the
    			// first level of both modes and offers a choice of easy or normal.
    			if (mLevel < -1) {
    				instruction(mLevel+1);
    			} else {
    		    	mStatus = END;
    		    	if (mGameRecords[0].status == 0) {
    		    		mGameRecords[0].status = 1;
    		    	}
    		    	if (mGameRecords[LEVEL].status == 0) {
    		    		mGameRecords[LEVEL].status = 1;
    		    	}
        	        new AlertDialog.Builder(mContext)
        		        .setIcon(R.drawable.logo_s)
        		        .setTitle(mContext.getResources().getString(R.string.summary))
        		        .setMessage(mContext.getResources().getString(R.string.rules))
        		        .setPositiveButton(mContext.getResources().getString(R.string.easy), new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) {
        				    	set_gamemode(EASYMODE);
        				    	mLayer = 0;        	    	               	
        				        new_game(0, GAME_NEW);
        					}
        		        })
        		        .setNeutralButton(mContext.getResources().getString(R.string.challenge), new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int whichButton) {
        				    	set_gamemode(NORMALMODE);
        				    	mLayer = 0;        	    	               	
        				        new_game(0, GAME_NEW);
        					}
        		        })
        		        .show();
    			}
    		} else {
    	    	// Levels 8 to 11 have two boards; clearing the first builds the second with the
    	    	// clock and score still running.
    	    	if ((mLevel >= 8) && (mLevel < LEVEL) && (mLayer == 0)) {
    	    		mLayer++;
    	    		new_game(mLevel, GAME_LAYER);
    	    	} else {
    	    	
    		    	mStatus = END;
    		        if (mVibrateOn) {
    		        	mVibrator.cancel();
    		        }
    		    	
    		        int starIcon = R.drawable.star_g;
    		    	String title = "";
    		    	if (mMode == EASYMODE) {
    		    		// Leftover time, shakes and hints are scored times (level + 1). Example: a
    		    		// normal level 2 with 100 s, 10 shakes and 10 hints adds (1000 + 500 +
    		    		// 1000) * 3 = 7500.
    		    		mLevelScore += (mTimer * 2 + (mShake * 50) + (mHint * 100)) * (mLevel+1);
    		    	} else {
    		    		mLevelScore += (mTimer * 10 + (mShake * 50) + (mHint * 100)) * (mLevel+1);
    		    	}
    		    	mTotalScore += mLevelScore;
    		    	// A new best line count only earns the record title and cue once the blue star
    		    	// is already held.
    		    	if (mUZline > mGameRecords[mDataOffset + mLevel].UZline) {
    		    		mGameRecords[mDataOffset + mLevel].UZline = mUZline;
    		    		if (mGameRecords[mDataOffset + mLevel].blueStar == 1) {
    		    			starIcon = R.drawable.star_b;
    		    			title = mContext.getResources().getString(R.string.new_record);
    		    	        if (mSoundOn) {
    		    	        	play_sound(SOUND_BONUS);
    		    	        }
    		    	        if (mVibrateOn) {
    		    	        	mVibrator.vibrate(COLLISION_VIBRATE_MILLIS);
    		    	        }
    		    		}
    		    	}
    		    	if (mLevelScore > mGameRecords[mDataOffset + mLevel].score) {
    		    		mGameRecords[mDataOffset + mLevel].score = mLevelScore;
    		    		if (mGameRecords[mDataOffset + mLevel].yellowStar == 1) {
    		    			starIcon = R.drawable.star_y;
    		    			title = mContext.getResources().getString(R.string.new_record);
    		    	        if (mSoundOn) {
    		    	        	play_sound(SOUND_BONUS);
    		    	        }
    		    	        if (mVibrateOn) {
    		    	        	mVibrator.vibrate(COLLISION_VIBRATE_MILLIS);
    		    	        }
    		    		}
    		    	}
    		    	// Missions exist only in normal mode. Before the first full pass, each star is
    		    	// earned on its own levels (blue 0/4/8, yellow 1/5/9, red 2/6/10); after it,
    		    	// any level can earn any missing star.
    		    	if (mMode == NORMALMODE) {
    	    	    	if (mCompletedStatus == COMPLETED_3STARS) {
    	    	    		// After all stars are held, the big blue star needs exactly 23
    	    	    		// two-corner matches below level 8 and 46 from level 8.
    	    	    		if ((mLevel < 8 && mUZline == 23)|| (mLevel >= 8 && mUZline == 46)) {
    	    					title =mContext.getResources().getString(R.string.got_bigblue);
    	    					mGameRecords[mDataOffset + mLevel].blueStar = 2;
    	    					starIcon =R.drawable.star_b;
    		    	            if (mSoundOn) {
    		    	            	play_sound(SOUND_BONUS);
    		    	            }
    		    	            if (mVibrateOn) {
    		    	            	mVibrator.vibrate(COLLISION_VIBRATE_MILLIS);
    		    	            }
    	    	    		}
    	    	    	}
    	    	    	// Blue needs at least 15 two-corner matches below level 4, 20 below level
    	    	    	// 8 and 35 from level 8.
    	    	    	if ((mGameRecords[mDataOffset + mLevel].blueStar == 0) &&
    	    	    		((mLevel == 0) || (mLevel == 4) || (mLevel == 8) ||	(mCompletedStatus == COMPLETED_PASSONE)) &&
    	    	    		((mLevel < 4 && mUZline >= 15) || (mLevel < 8 && mUZline >= 20) ||	(mLevel >= 8 && mUZline >= 35))) {
    		    			title = mContext.getResources().getString(R.string.completed);
    	    	    		mGameRecords[mDataOffset + mLevel].blueStar = 1;
    	    	    		starIcon = R.drawable.star_b;
    		    	        if (mSoundOn) {
    		    	        	play_sound(SOUND_BONUS);
    		    	        }
    		    	        if (mVibrateOn) {
    		    	        	mVibrator.vibrate(COLLISION_VIBRATE_MILLIS);
    		    	        }    	    	    		
    	    	    	}
    	    	    	
    	    	    	if ((mGameRecords[mDataOffset + mLevel].yellowStar == 0) &&
    	    	    		((mLevel == 1) || (mLevel == 5) || (mLevel == 9) || (mCompletedStatus == COMPLETED_PASSONE)) &&
    	    	    		(mLevelScore >= mScoreArray[mLevel])) {
    		    			title = mContext.getResources().getString(R.string.completed);
    	    	    		mGameRecords[mDataOffset + mLevel].yellowStar = 1;
    	    	    		starIcon = R.drawable.star_y;
    		    	        if (mSoundOn) {
    		    	        	play_sound(SOUND_BONUS);
    		    	        }
    		    	        if (mVibrateOn) {
    		    	        	mVibrator.vibrate(COLLISION_VIBRATE_MILLIS);
    		    	        }    	    	    		
    	    	    	}
    	    	    	
    	    	    	// Red needs the clock still at its full allowance. This happens only when
    	    	    	// matches kept topping it up, because update_match_line restores up to 2
    	    	    	// seconds per match.
    	    	    	if ((mGameRecords[mDataOffset + mLevel].redStar == 0) &&
    	    	    		((mLevel == 2) || (mLevel == 6) || (mLevel == 10) || (mCompletedStatus == COMPLETED_PASSONE)) &&
    	    	    		(mTimer == mTimeArray[mLevel])) {
    		    			title = mContext.getResources().getString(R.string.completed);
    	    	    		mGameRecords[mDataOffset + mLevel].redStar = 1;
    	    	    		starIcon = R.drawable.star_r;
    		    	        if (mSoundOn) {
    		    	        	play_sound(SOUND_BONUS);
    		    	        }
    		    	        if (mVibrateOn) {
    		    	        	mVibrator.vibrate(COLLISION_VIBRATE_MILLIS);
    		    	        }    	    	    		
    	    	    	}
    		    	}
    		    	// Runs before the cleared check, so the next level unlocks in normal mode even
    		    	// when this level's mission failed.
    		    	unlock_level(mLevel+1); 
    			    String sNext_Map;
        	    	if (mMode == EASYMODE) {
        		    	title = mContext.getResources().getString(R.string.game_clear);
        	    		if (mLevel == 11) {
        	    			sNext_Map = mContext.getResources().getString(R.string.challenge);
        	    		} else {                                
        	    			sNext_Map = mContext.getResources().getString(R.string.next);
        	    		}
        				// Easy levels are marked cleared on any finish, since easy has no
        				// missions.
        				mGameRecords[mDataOffset + mLevel].status = 2;
        	    	} else {
        	    		if (mLevel == 11) {
        	    			sNext_Map = mContext.getResources().getString(R.string.done);
        	    		} else {
        	    			sNext_Map = mContext.getResources().getString(R.string.next);
        	    		}

            	    	// A normal level counts as cleared only when its mission star is held;
            	    	// levels 3, 7 and 11 have no mission and always count.
            	    	if (missionCompleted(mLevel)) {
            	    		mGameRecords[mDataOffset + mLevel].status = 2;
            		    	if (title.length() == 0)
            		    		title = mContext.getResources().getString(R.string.game_clear);
            		    	// The ladder is recomputed only when this level could raise it. The
            		    	// title and sound then announce the new stage.
            		    	if (mCompletedStatus != COMPLETED_ALL) { //check completed status
            		    		int status = check_completed_status();
            		    		if (status > mCompletedStatus) {
            		    			mCompletedStatus = status;
            		    			if (status == COMPLETED_ALL) {
            		        	        if (mSoundOn) {
            		        	        	play_sound(SOUND_ALLDONE);
            		        	        }
            		    				title = mContext.getResources().getString(R.string.all_done);
            		    			} else if (status == COMPLETED_3STARS) {
            		        	        if (mSoundOn) {
            		        	        	play_sound(SOUND_ALLDONE);
            		        	        }
            		    				title = mContext.getResources().getString(R.string.unlock_bigblue); 
            		    			} else {
            		        	        if (mSoundOn) {
            		        	        	play_sound(SOUND_PASS);
            		        	        }
            		    				title = mContext.getResources().getString(R.string.unlock_all);
            		    			}
            		    	        if (mVibrateOn) {
            		    	        	mVibrator.vibrate(COLLISION_VIBRATE_MILLIS);
            		    	        }
            		    		}
            		    	}
            	    	}
        	    	}

        	    	if (title.length() == 0)
        		    	title = mContext.getResources().getString(R.string.failed);
    		    	// Shown multiplier for the time term: easy uses 2 points per second and normal
    		    	// 10, both times (level + 1). The displayed factor is twice that.
    		    	int timeFactor = (mMode == EASYMODE? (mLevel + 1) * 2: (mLevel+1) * 20); 
    			    String msg = mContext.getResources().getString(R.string.level) + " " +
		    			(mLevel + 1) + "\n\n" + 
    					mContext.getResources().getString(R.string.u_z) +
    					":\t" + mUZline + " / " + mContext.getResources().getString(R.string.best) +
    					": " + mGameRecords[mDataOffset + mLevel].UZline + "\n" + 
    					mContext.getResources().getString(R.string.time) +      
    					":\t" + mTimer + "\tx " + timeFactor + "\n" + 
    					mContext.getResources().getString(R.string.shake) +
    					":\t" + mShake + "\t\tx " + ((mLevel + 1) * 50) + "\n" + 
    					mContext.getResources().getString(R.string.hint) +    
    					":\t" + mHint + "\t\tx " + ((mLevel + 1) * 100) + "\n" +    	
    					mContext.getResources().getString(R.string.score) +    
    					":\t" + mLevelScore + " / " + mContext.getResources().getString(R.string.best) +		
    					": " + mGameRecords[mDataOffset + mLevel].score + "\n" +    					
    					mContext.getResources().getString(R.string.total) +     
    					":\t" + mTotalScore;
    		        new AlertDialog.Builder(mContext)
    			        .setIcon(starIcon)
    			        .setTitle(title)
    			        .setMessage(msg)
    			        .setPositiveButton(mContext.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {
    							mLayer = 0;
    					        new_game(mLevel, GAME_NEW);
    						}
    			        })
    			        .setNeutralButton(sNext_Map, new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int whichButton) {
    					        // Finishing easy level 11 moves straight to normal mode level 0
    					        // with a fresh total.
    					        if (mMode == EASYMODE && mLevel == 11)                                         {
    					                set_gamemode(NORMALMODE);
    					                mLayer = 0;                                     
    					                new_game(0, GAME_NEW);
    					        }
    							else if (mLevel < 11) {
    								mLayer = 0;
    					            new_game(mLevel+1, GAME_NEXT);
    					        } else {
    					        	mStatus = SUBMENU;                                        
    					        }
    						}
    			        })
    			        .show();
    	    	}
    		}
    	}
    }

    /**
     * True only when every cell is -1; the scan stops at the first occupied cell.
     */
    private boolean isFinished(){
    	boolean result = true;
        for (int i = 0; i < GAME_CANVAS_WIDTH; i++) {
            for (int j = 0; j < GAME_CANVAS_HEIGHT; j++) {
            	if (mGameMatrix[i][j] != -1) {
            		result = false;
            		break;
            	}
            }
            if (result == false) {
            	break;
            }
        }
        return result;
    }

    /**
     * Tells whether this level's own mission star is held. Levels 3, 7 and 11 have no mission and
     * return true.
     */
    private boolean missionCompleted(int level) {
    	boolean status = true;
    	if (level == 0 || level == 4 || level == 8) {   //Blue Line
    		status = (mGameRecords[mDataOffset + level].blueStar == 1);
    	} else if (level == 1 || level == 5 || level == 9) {   //Yellow Score
    		status = (mGameRecords[mDataOffset + level].yellowStar == 1);
    	} else if (level == 2 || level == 6 || level == 10) {   //Red Time
    		status = (mGameRecords[mDataOffset + level].redStar == 1);
    	}
    	return status;
    }

    /**
     * level is the one after the level just finished. Easy simply unlocks it. Normal holds back 3,
     * 7 and 11 until the group's blue, yellow and red stars are all earned.
     */
    private void unlock_level(int level) {
    	if (level < LEVEL) {
    		if (mMode == EASYMODE) {
    			if (mGameRecords[mDataOffset + level].status == 0) {
    	    		mGameRecords[mDataOffset + level].status = 1;
    			}
    		} else {
    			//Next
    			if (mGameRecords[mDataOffset + level].status == 0 && level != 3 && level != 7 && level != 11) {
    	    		mGameRecords[mDataOffset + level].status = 1;
    			}
    			// levels 3, 7, 11 open once the blue, yellow and red stars of their group are earned
    			if (mGameRecords[mDataOffset + 3].status == 0 && mGameRecords[mDataOffset + 0].blueStar == 1 
    					&& mGameRecords[mDataOffset + 1].yellowStar == 1 && mGameRecords[mDataOffset + 2].redStar == 1) {
    	    		mGameRecords[mDataOffset + 3].status = 1;
    			}
    			if (mGameRecords[mDataOffset + 7].status == 0 && mGameRecords[mDataOffset + 4].blueStar == 1 
    					&& mGameRecords[mDataOffset + 5].yellowStar == 1 && mGameRecords[mDataOffset + 6].redStar == 1) {
    	    		mGameRecords[mDataOffset + 7].status = 1;
    			}
    			if (mGameRecords[mDataOffset + 11].status == 0 && mGameRecords[mDataOffset + 8].blueStar == 1 
    					&& mGameRecords[mDataOffset + 9].yellowStar == 1 && mGameRecords[mDataOffset + 10].redStar == 1) {
    	    		mGameRecords[mDataOffset + 11].status = 1;
    			}
    			// Finishing level 2 (argument 3) also opens level 4, and finishing level 6 opens
    			// level 8. The next group becomes playable even while the gated levels stay
    			// locked.
    			if (level == 3) {
    				if (mGameRecords[mDataOffset + 4].status == 0) {
    					mGameRecords[mDataOffset + 4].status = 1;
    				}
    			}
    			if (level == 7) {
    				if (mGameRecords[mDataOffset + 8].status == 0) {
    					mGameRecords[mDataOffset + 8].status = 1;
    				}
    			}
    		}
    	}
    }
    
    private void time_out(){
    	mStatus = END;
        if (mVibrateOn) {
        	mVibrator.cancel();
        }
        if (mSoundOn) {
        	play_sound(SOUND_GAMEOVER);
        }
    	
    	// The partial level score still adds to the total, and best score and best line count are
    	// kept even on failure.
    	mTotalScore += mLevelScore;
    	// Tutorial boards have no record, so a throwaway one takes the comparison.
    	GameRecord record = mLevel < 0 ? new GameRecord() : mGameRecords[mDataOffset + mLevel]; // the tutorial keeps no record
    	if (mLevelScore > record.score) {
    		record.score = mLevelScore;
    	}
    	if (mUZline > record.UZline) {
    		record.UZline = mUZline;
    	}
    	String msg = mContext.getResources().getString(R.string.level) + " " +
    		(mLevel + 1) + "\n\n" + 
    		mContext.getResources().getString(R.string.u_z) +
    		":\t" + mUZline + " / " + mContext.getResources().getString(R.string.best) + ": " +
    		record.UZline + "\n" + 
    		mContext.getResources().getString(R.string.time) + ":\t0\n" +      
    		mContext.getResources().getString(R.string.shake) + ":\t" + mShake + "\n" + 
    		mContext.getResources().getString(R.string.hint) + ":\t" + mHint + "\n" +    	
    		mContext.getResources().getString(R.string.score) + ":\t" + mLevelScore + " / " +    
    		mContext.getResources().getString(R.string.best) + ": " +    
    		record.score + "\n" + 
    		mContext.getResources().getString(R.string.total) + ":\t" + mTotalScore;
    	
    	new AlertDialog.Builder(mContext)
	        .setIcon(R.drawable.icon_time)
	        .setTitle(mContext.getResources().getString(R.string.time_out))
	        .setMessage(msg)
	        .setPositiveButton(mContext.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mLayer = 0;
			        new_game(mLevel, GAME_NEW);
				}
	        })
	        .setNeutralButton(mContext.getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		        	mStatus = SUBMENU;
				}
	        })
	        .show();
    }

	/**
	 * A countdown started by update_status. When it reaches 0 the shake is granted, and the step
	 * goes to -1, which stops it. Example: started at 6, the shake arrives on the seventh tick,
	 * about 560 ms later.
	 */
	private void update_bonus(){
    	if (mBonusStep != -1) {
    		if (mBonusStep == 0) {
    			mShake++;
    		}
    		mBonusStep--;
    	}
    }
	
    private int mAnimateType = ANIMATE_DONE;
	private void update_match_line(){
		// mMatchStep << 1 is the x slot of the next point. Drawing continues until four points are
		// done or an x slot holds -1.
		if (mMatchStep < 4 && mMatchPositions[mMatchStep << 1] != -1) {
			int px = mMatchPositions[mMatchStep << 1];
			int py = mMatchPositions[(mMatchStep << 1)+1];
			int x, y;
			
			// +-99 mark a path point just outside the board edge
			if (px == -99) {
				x = mLeft;
			} else if (px == 99) {
				// Outside points sit on the board border instead of a cell centre.
				x = mLeft + GAME_CANVAS_WIDTH * (ICONS_SIZE + PADDING);
			} else {
				x = mLeft + (ICONS_SIZE + PADDING) * px + ICONS_SIZE / 2;
			}
			if (py == -99) {
				y = mTop;
			} else if (py == 99) {
				y = mTop + GAME_CANVAS_HEIGHT * (ICONS_SIZE + PADDING);
			} else {
				y = mTop + (ICONS_SIZE + PADDING) * py + ICONS_SIZE / 2;
			}
			// The first point starts a new path, and each later point adds one segment, so the
			// line grows one segment per tick.
			if (mMatchStep == 0) {
				mMatchPath.reset();
				mMatchPath.moveTo(x, y);
			} else {
				mMatchPath.lineTo(x, y);
			}
			mMatchStep++;
		} else {
			// The whole path has been shown; the pair is now resolved.
			if (mMatchStep != 0) {
		        if (mSoundOn) {
		        	play_sound(SOUND_MATCH);
		        }
		        // The final point sits at slot (mMatchStep - 1) * 2: index 2 for a straight line,
		        // 4 for one corner, 6 for two. The cells are cleared only if both ends still hold
		        // the same icon.
		        if (mGameMatrix[mMatchPositions[0]][mMatchPositions[1]] == mGameMatrix[mMatchPositions[((mMatchStep-1) << 1)]][mMatchPositions[((mMatchStep-1) << 1)+1]]) { 
			        // remove matched icons
		        	mGameMatrix[mMatchPositions[0]][mMatchPositions[1]] = -1;
		        	mGameMatrix[mMatchPositions[((mMatchStep-1) << 1)]][mMatchPositions[((mMatchStep-1) << 1)+1]] = -1;
			    }
		        mMatchPath.reset();
		    	long now = System.currentTimeMillis();

		    	// Each match gives back 2 seconds, capped at the full allowance. Example: 30 s
		    	// elapsed becomes 28; if less than 2 s has elapsed, the base becomes now and
		    	// mTimer returns to mStateTime.
		    	if (mStartTime + 2000L > now) {
		    		mStartTime = now;
		    	} else {
		    		mStartTime += 2000L;
		    	}
		    	// Vibration is cancelled only with more than 10 s left, so the low-time warning
		    	// patterns keep running.
		    	if (mVibrateOn && mTimer > 10) {
		    		mVibrator.cancel();
		    	}
		    	mX = -1;
		    	mY = -1;
		    	mX0 = -1;
		    	mY0 = -1;
	        	for (int i = 0; i < 8; i++) {
	        		mMatchPositions[i] = -1;
	        	}
		        mMatchStep = 0;
		        // After a match: normal levels 7 and 11 reshuffle every time, levels below 4 leave
		        // the board as is, and other levels slide the remaining icons.
		        if (mMode == NORMALMODE && (mLevel == 7 || mLevel == 11)) {
		    		mActionStep = 0;
		    		mAnimateType = ANIMATE_SHRINK;
		        } else if (mLevel < 4) {
			        check_matrix();
		        } else {
		        	compress_matrix(-1);
		        }
			}
		}
	}

	/**
	 * Each stage runs ACTION_STEP ticks. Finishing a shrink reshuffles and centre-compresses, then
	 * switches to expand; finishing an expand clears any selection made while icons were moving.
	 */
	private void update_animate(){
		if (mAnimateType == ANIMATE_SHRINK) {
    		mActionStep++;
    		if (mActionStep >= 3) {
    			mActionStep = 0;
    			mAnimateType = ANIMATE_EXPAND;
    			shuffle_matrix();        	
        		compress_matrix(4);
    		}
    	}
    	if (mAnimateType == ANIMATE_EXPAND) {
    		mActionStep++;
    		if (mActionStep >= 3) {
    			mActionStep = 0;
    			mAnimateType = ANIMATE_DONE;
    			//reset position
    			mX=-1;
    			mY=-1;
    			mX0=-1;
    			mY0=-1;
    		}
    	}
    }

    private void compress_matrix(int mode){
    	int i;
    	// Mode 4 (centre) always stands. Otherwise easy uses level % 4, so levels 4-7 and 8-11 map
    	// to left, right, up and down. Other modes turn -1 into a random choice among all five.
    	if (mode != 4 && mMode == EASYMODE) {
    		mode = mLevel % 4;        	
    	} else if (mode == -1) {
    		mode = RNG.nextInt(5);
    	}
        switch (mode) {
        case 0:
        	// left compress
        	for (i=0; i < GAME_CANVAS_HEIGHT; i++) {
        		move_left(i, 0, GAME_CANVAS_WIDTH - 1);
        	}
            break;
        case 1:
        	// right compress
        	for (i=0; i < GAME_CANVAS_HEIGHT; i++) {
        		move_right(i, GAME_CANVAS_WIDTH - 1, 0);
        	}
            break;
        case 2:
        	// up compress
        	for (i=0; i < GAME_CANVAS_WIDTH; i++) {
        		move_up(i, 0, GAME_CANVAS_HEIGHT-1);
        	}
            break;
        case 3:
        	// down compress
        	for (i=0; i < GAME_CANVAS_WIDTH; i++) {
        		move_down(i, GAME_CANVAS_HEIGHT-1, 0);
        	}
            break;
        case 4:
        	// center compress
        	for (i=0; i < GAME_CANVAS_WIDTH; i++) {
        		move_up(i, GAME_CANVAS_HEIGHT / 2, GAME_CANVAS_HEIGHT-1);
        		move_down(i, GAME_CANVAS_HEIGHT / 2 - 1, 0);
        	}
        	for (i=0; i < GAME_CANVAS_HEIGHT; i++) {
        		move_left(i, GAME_CANVAS_WIDTH / 2, GAME_CANVAS_WIDTH - 1);
        		move_right(i, GAME_CANVAS_WIDTH / 2 - 1, 0);
        	}
            break;
        default:
        	Log.d(TAG, "Error CompressMode: " + mode);
        	break;
        }
        // Sliding can leave no connectable pair, so the board is rechecked after every compress.
        check_matrix();
    }

    /**
     * Starts the shrink-shuffle-expand cycle when no pair can be connected.
     */
    private void check_matrix(){
        if (!exist_pairs(false)) {
    		mAnimateType = ANIMATE_SHRINK;
		    mActionStep = 0;
        }
    }

    /**
     * Tries every pair of occupied cells once, in column-major order, and stops at the first pair
     * with equal icons and a valid path. With mark set, that pair is stored as the selection to
     * show a hint. set_array is false, so mMatchPositions and the score are untouched.
     */
    private boolean exist_pairs(boolean mark){
    	boolean result = false;
    	int cnt = 0; 
        for (int i = 0; i < GAME_CANVAS_WIDTH; i++) {
            for (int j = 0; j < GAME_CANVAS_HEIGHT; j++) {
            	if (mGameMatrix[i][j] == -1) {
            		continue;
            	}
	            for (int n = i; n < GAME_CANVAS_WIDTH; n++) {
		            for (int m = 0; m < GAME_CANVAS_HEIGHT; m++) {
		                // Cells at or before (i, j) in scan order were already paired with this
		                // one.
		                if (n == i && m <= j) {
		                    continue;
		                }
		                if (mGameMatrix[n][m] == -1) {
		                	continue;
		                }
		                cnt++;
		                if (mGameMatrix[i][j] == mGameMatrix[n][m] && 
		                	check_noblocked(i, j, n, m, false)) {
		                	if (mark) {
		                		mX0 = i;
		                		mY0 = j;
		                		mX = n;
		                		mY = m;
		                    }
		                	result = true;
		                	break;
		                }
	                }
	                if (result == true) break;
	            }
            	if (result == true) break;
            }
        	if (result == true) break;
        }
        // With no second occupied cell to compare, the board counts as having pairs, so an empty
        // or near-empty board never triggers a reshuffle.
        if (cnt == 0) result = true;
        return result;
    }

    /**
     * Packs the non-empty cells of row y toward column scale0, keeping their order, within columns
     * scale0..scale1. Example: [-1, 3, -1, 5, -1, -1] over 0..5 becomes [3, 5, -1, -1, -1, -1].
     */
    private void move_left(int y, int scale0, int scale1) {
        for (int i = scale0; i < scale1; i++) {
        	if (mGameMatrix[i][y] == -1) {
        		for (int j = i+1; j <= scale1; j++) {
        			if (mGameMatrix[j][y] != -1) {
        	        	mGameMatrix[i][y] = mGameMatrix[j][y];
        	        	mGameMatrix[j][y] = -1;
        	        	break;
        			}
        		}
        	}
        }
    }

    /**
     * Mirror of move_left: packs row y toward column scale0, which is the larger index, scanning
     * down to scale1.
     */
    private void move_right(int y, int scale0, int scale1) {
        for (int i = scale0; i > scale1; i--) {
        	if (mGameMatrix[i][y] == -1) {
        		for (int j = i-1; j >= scale1; j--) {
        			if (mGameMatrix[j][y] != -1) {
        	        	mGameMatrix[i][y] = mGameMatrix[j][y];
        	        	mGameMatrix[j][y] = -1;
        	        	break;
        			}
        		}
        	}
        }
    }

    /**
     * Packs column x toward row scale0 within rows scale0..scale1. The centre compress uses it to
     * pull the lower half up toward row 4.
     */
    private void move_up(int x, int scale0, int scale1) {
        for (int i = scale0; i < scale1; i++) {
        	if (mGameMatrix[x][i] == -1) {
        		for (int j = i+1; j <= scale1; j++) {
        			if (mGameMatrix[x][j] != -1) {
        	        	mGameMatrix[x][i] = mGameMatrix[x][j];
        	        	mGameMatrix[x][j] = -1;
        	        	break;
        			}
        		}
        	}
        }
    }

    /**
     * Packs column x toward row scale0, the larger index. The centre compress uses it to pull the
     * upper half down toward row 3.
     */
    private void move_down(int x, int scale0, int scale1) {
        for (int i = scale0; i > scale1; i--) {
        	if (mGameMatrix[x][i] == -1) {
        		for (int j = i-1; j >= scale1; j--) {
        			if (mGameMatrix[x][j] != -1) {
        	        	mGameMatrix[x][i] = mGameMatrix[x][j];
        	        	mGameMatrix[x][j] = -1;
        	        	break;
        			}
        		}
        	}
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	this.mScrWidth = w;
    	this.mScrHeight = h;
    	// Centres the 300-pixel grid horizontally and places it 10 pixels above the bottom.
    	// Example: w 320, h 480 gives mLeft (322 - 300) / 2 = 11 and mTop 480 - 400 - 10 = 70.
    	// mRect is the touch area.
    	this.mLeft = (w + PADDING - GAME_CANVAS_WIDTH * (ICONS_SIZE + PADDING)) / 2;
    	this.mTop = h - GAME_CANVAS_HEIGHT * (ICONS_SIZE + PADDING) - PADDING * 5;
    	this.mRect = new Rect(mLeft, mTop, mLeft + GAME_CANVAS_WIDTH * (ICONS_SIZE + PADDING), mTop + GAME_CANVAS_HEIGHT * (ICONS_SIZE + PADDING));
    }
    private String mMsgTitle, mMsgText;
    
    @Override
    public void  onDraw(Canvas canvas){
        super.onDraw(canvas);
        
        // Menu and level grid draw over the stretched background; every other status draws the
        // play screen in layer order, with the decorative sprite last.
        switch (mStatus) {
        case MENU:
        	canvas.drawBitmap(mBGbmp, 
    			new Rect(0, 0, mBGbmp.getWidth(), mBGbmp.getHeight()),
    			new Rect(0,0, mScrWidth, mScrHeight), 
    			mPaint);
            draw_menu(canvas);
        	break;
        case SUBMENU:
        	canvas.drawBitmap(mBGbmp, 
    			new Rect(0, 0, mBGbmp.getWidth(), mBGbmp.getHeight()),
    			new Rect(0,0, mScrWidth, mScrHeight), 
    			mPaint);
            draw_missions(canvas);
        	break;
        default:
        	canvas.drawColor(Color.WHITE);
            draw_gamecanvas(canvas);
            draw_add_bonus(canvas);
            draw_match_path(canvas);
            draw_status(canvas);
            draw_message(canvas);
        	draw_animate(canvas);
        	break;
        }
        draw_version(canvas);
    }

    /**
     * Menu rows are MENUBAR_H + MENUBAR_PADDING = 55 pixels apart from MENUBAR_TOP. menu_touch
     * maps touches with the same geometry.
     */
    private void draw_menu(Canvas canvas){
    	String[] menu_string = mContext.getResources().getStringArray(R.array.menu_strings);
        int left = (mScrWidth - MENUBAR_W) / 2;
        int top = MENUBAR_TOP;
        mPaint.setTextSize(MENUBAR_H*2/5);
        mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        mPaint.setTextAlign(Paint.Align.CENTER);
        
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < menu_string.length; i++) {
            mPaint.setColor(0xA0000000);
            canvas.drawRect(left, (MENUBAR_H + MENUBAR_PADDING)*i + top, 
            				left + MENUBAR_W, (MENUBAR_H+MENUBAR_PADDING)*i+MENUBAR_H*3, 
            				mPaint);
            // Rows 3 and 4 are greyed out, and menu_touch ignores them.
            if ((i == 3) || (i == 4)) {//disable
            	mPaint.setColor(Color.GRAY);
            } else {
            	mPaint.setColor(Color.WHITE);
            }
            canvas.drawText(	menu_string[i], 
            					(mScrWidth/2), 
            					( top + MENUBAR_H - (MENUBAR_H*3/10) + (MENUBAR_H+ MENUBAR_PADDING)*i), 
            					mPaint);
        }
    }

    private void draw_missions(Canvas canvas){
        // Lays the 12 levels out as 3 columns by 4 rows, centred. Example: width 320 gives left
        // (320 - 306) / 2 + 2 = 9. go_mission must use the same formulas.
        int left = (mScrWidth - (BLOCK_W + PADDING) * 3) / 2 + PADDING;
        int top = (mScrHeight - (BLOCK_H + PADDING) * 4) / 2  + BLOCK_H/2;
        mPaint.setTextSize(13);
        mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
		canvas.drawBitmap(mModeBMP[mMode], 
				(mScrWidth - mModeBMP[mMode].getWidth())/2 - BLOCK_H/4, 
				BLOCK_H/2, 
				mPaint);

		for (int i = 0; i < LEVEL; i++) {
			int x = left + (i % 3) * (BLOCK_W + PADDING);
			int y = top + (i / 3) * (BLOCK_H + PADDING);
			mPaint.setColor(0xA0000000);
			canvas.drawRect(x, y, x + BLOCK_W, y + BLOCK_H, mPaint);
			if (mGameRecords[mDataOffset+i].status == 0) {
				canvas.drawBitmap(mModeBMP[2],
								x + (BLOCK_W - mModeBMP[2].getWidth()) / 2, 
								y + (BLOCK_H - mModeBMP[2].getHeight()) / 2,
								mPaint);
			} else {
				mPaint.setColor(Color.WHITE);
		    	canvas.drawText(""+(i+1), x + 10, y + 30, mPaint);
				canvas.drawText(mContext.getResources().getString(R.string.score) +": " + mGameRecords[mDataOffset+i].score
	    					, x + 10, y + 50, mPaint);
				canvas.drawText("U / Z: " 
	    					+ mGameRecords[mDataOffset+i].UZline, x + 10, y + 70, mPaint);

	    		//draw Stars
				if (mMode == NORMALMODE) {
					if (mGameRecords[mDataOffset+i].blueStar == 2) {
						canvas.drawBitmap(mStarIcons[3], x + 39, y +  5, mPaint);
						canvas.drawBitmap(mStarIcons[1], x + 24, y + 10, mPaint);
						canvas.drawBitmap(mStarIcons[2], x + 66, y + 10, mPaint);
					} else {
				    	// Blue
						if ((i == 0) || (i == 4) || (i == 8) ||	mGameRecords[mDataOffset + LEVEL - 1].status == 2) {
							if (mGameRecords[mDataOffset+i].blueStar == 1) {
								canvas.drawBitmap(mStarIcons[0], x + 30, y + 10, mPaint);
							}else {
								canvas.drawText("?", x + 33, y + 20, mPaint);
							}
						} 
				    	// Yellow
		    			if ((i == 1) || (i == 5) || (i == 9) || mGameRecords[mDataOffset + LEVEL - 1].status == 2) {
	        				if (mGameRecords[mDataOffset+i].yellowStar == 1) {
	    						canvas.drawBitmap(mStarIcons[1], x + 45, y + 10, mPaint);
	    					}else {
	    						canvas.drawText("?", x + 48, y + 20, mPaint);
	    					}
		    			}
				    	// Red
		    			if ((i == 2) || (i == 6) || (i == 10) || mGameRecords[mDataOffset + LEVEL - 1].status == 2) {
	        				if (mGameRecords[mDataOffset+i].redStar == 1) {
	    						canvas.drawBitmap(mStarIcons[2], x + 60, y + 10, mPaint);
	    					}else {
	    						canvas.drawText("?", x + 63, y + 20, mPaint);
	    					}
		    			}
					}
				}
			}
		}
    }

    /**
     * Decoration only on levels 3, 7 and 11 in non-easy modes, and only after the first completion
     * stage is reached.
     */
    private void draw_animate(Canvas canvas) {
    	if (mCompletedStatus != COMPLETED_NONE && mMode != EASYMODE) { //easy mode has no animation
    		switch (mLevel) {
        	case 3:
        		//bird1 & bird2: fly horizonal
        		if (mAnimateStep >= mScrWidth) {
        			mAnimateStep = 0;
        		}
        		// A new random height is picked at the start of each pass, or when the screen has
        		// shrunk below the current height.
        		if (mAnimateStep == 0 || (mAnimateXY) > (mScrHeight - mAnimIcons[0].getHeight())) {
        			mAnimateXY = RNG.nextInt(mScrHeight - mAnimIcons[0].getHeight());
        		}
        		canvas.drawBitmap(mAnimIcons[mAnimateStep / 6 % 2], mAnimateStep, mAnimateXY,mPaint);
        		mAnimateStep++;
        		break;
        	case 7:
        		//bubble1 ~ bubble4: rise vectical
        		if (mAnimateStep >= mScrHeight/6) {
        			mAnimateStep = 0;
        		}
        		if (mAnimateStep == 0) {
        			mAnimateXY = RNG.nextInt(mScrWidth - mAnimIcons[2].getWidth());
        		}
        		// Bubbles rise 6 pixels per tick and change frame every 4 ticks over four frames.
        		canvas.drawBitmap(mAnimIcons[mAnimateStep / 4 % 4 + 2], mAnimateXY, mScrHeight - mAnimateStep * 6,mPaint);
        		mAnimateStep++;
        		break;
        	case 11:
        		//balloon1 ~ balloon6: rise vectical
        		if (mAnimateStep >= mScrHeight/2) {
        			mAnimateStep = 0;
        		}
        		if (mAnimateStep == 0) {
        			mAnimateXY = RNG.nextInt(mScrWidth - mAnimIcons[6].getWidth());
        		}
        		canvas.drawBitmap(mAnimIcons[mAnimateStep % 6 + 6], mAnimateXY, mScrHeight - mAnimateStep * 2,mPaint);
        		mAnimateStep++;
        		break;
        	}
    	}
    }
    
    /**
     * Draws the mode or star indicators, the time and bonus bars, the labels and values of the
     * status line, and a PAUSE banner.
     */
    private void draw_status(Canvas canvas){
        mPaint.setTextSize(13);
        mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setColor(Color.BLACK);
		if (mMode == EASYMODE) {
			canvas.drawText(mContext.getResources().getString(R.string.easy), 153, 20, mPaint);
		} else if (mLevel >= 0) {
	        if (mCompletedStatus == COMPLETED_3STARS) {
		        if (mGameRecords[mDataOffset+mLevel].blueStar ==  2) {
		        	canvas.drawBitmap(mStarIcons[3], 162, 3, mPaint);
		        } else {
		        	mPaint.setAlpha(0x20);
		        	canvas.drawBitmap(mStarIcons[3], 162, 3, mPaint);
		        	mPaint.setAlpha(0xFF);
					canvas.drawText("?", 171, 21, mPaint);
		        }
	        	canvas.drawBitmap(mStarIcons[1], 148, 10, mPaint);
	        	canvas.drawBitmap(mStarIcons[2], 188, 10, mPaint);
	        } else {
		    	// Blue
				if ((mLevel == 0) || (mLevel == 4) || (mLevel == 8) ||	mGameRecords[mDataOffset + LEVEL - 1].status == 2) {
					if (mGameRecords[mDataOffset+mLevel].blueStar == 1) {
		    			canvas.drawBitmap(mStarIcons[0], 150, 10, mPaint);
					}else {
		    			canvas.drawText("?", 153, 20, mPaint);
					}
				} 
		    	// Yellow
				if ((mLevel == 1) || (mLevel == 5) || (mLevel == 9) || mGameRecords[mDataOffset + LEVEL - 1].status == 2) {
					if (mGameRecords[mDataOffset+mLevel].yellowStar == 1) {
						canvas.drawBitmap(mStarIcons[1], 165, 10, mPaint);
					}else {
						canvas.drawText("?", 168, 20, mPaint);
					}
				}
		    	// Red
				if ((mLevel == 2) || (mLevel == 6) || (mLevel == 10) || mGameRecords[mDataOffset + LEVEL - 1].status == 2) {
					if (mGameRecords[mDataOffset+mLevel].redStar == 1) {  
						canvas.drawBitmap(mStarIcons[2], 180, 10, mPaint);
					}else {
						canvas.drawText("?", 183, 20, mPaint);
					}
				}
	        }
		}
        // The time bar is 100 pixels at full time. Example: 50 of 200 seconds gives 25 pixels in
        // yellow; it turns red below 20%.
        float percent = (float)mTimer / mStateTime;
        float bw = percent * 100;
        if (percent < 0.2F)
        	mPaint.setColor(Color.RED);
        else if (percent < 0.5F)
        	mPaint.setColor(Color.YELLOW);
        else
            mPaint.setColor(Color.GREEN);
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(false);
        canvas.drawRect(PADDING*5, PADDING*5, PADDING*5 + bw, PADDING*10, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFF000000);
        canvas.drawRect(PADDING*5, PADDING*5, PADDING*5+BLOCK_W, PADDING*10, mPaint);
        
        // The bonus bar fills as two-corner matches approach BONUS. Example: 8 of 10 fills 80
        // pixels in red.
        percent = (float)mBonus / BONUS;
        bw = percent * 100;
        if (percent < 0.5F)
            mPaint.setColor(Color.GREEN);
        else if (percent < 0.8F)
        	mPaint.setColor(Color.YELLOW);
        else
        	mPaint.setColor(Color.RED); 
        mPaint.setAlpha(255);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(false);
        canvas.drawRect(mScrWidth - PADDING*5 - BAR_WIDTH, PADDING*5, 
        		mScrWidth - PADDING*5 - BAR_WIDTH+bw, PADDING*10, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFF000000);
        canvas.drawRect(mScrWidth - PADDING*5 - BAR_WIDTH, PADDING*5, 
        		mScrWidth - PADDING*5, PADDING*10, mPaint);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        canvas.drawText(mContext.getResources().getString(R.string.level), (PADDING*5), (PADDING*5+25), mPaint);
        canvas.drawText(mContext.getResources().getString(R.string.score), (PADDING*5+85), (PADDING*5+25), mPaint);
        canvas.drawText(mContext.getResources().getString(R.string.shake), (PADDING*5+185), (PADDING*5+25), mPaint);
        canvas.drawText(mContext.getResources().getString(R.string.hint), (PADDING*5+260), (PADDING*5+25), mPaint);
        mPaint.setColor(Color.BLACK);
        canvas.drawText(""+mTimer, (PADDING*5+BLOCK_W+10), (PADDING*10), mPaint);
        if (mLevel < 0) {
        	canvas.drawText("0", (PADDING*5)+40, PADDING*5+25, mPaint);
        } else if (mLevel < 8) {
        	canvas.drawText(""+(mLevel + 1), (PADDING*5)+40, PADDING*5+25, mPaint);
        } else {
        	canvas.drawText((mLevel+1) + " - " + (mLayer + 1), (PADDING*5)+40, PADDING*5+25, mPaint);
        }
        
        // During play the total shown includes the unfinished level score; after END the level
        // score has already been added to mTotalScore.
        canvas.drawText(""+(mStatus==END?mTotalScore: mTotalScore+mLevelScore), (PADDING*5+127), PADDING*5+25, mPaint);
        canvas.drawText(""+mShake, (PADDING*5+230), PADDING*5+25, mPaint);
        canvas.drawText(""+mHint, (PADDING*5+295), PADDING*5+25, mPaint);
    	if (mStatus == PAUSE) {
    		mPaint.setTextSize(50);
    		mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
    		mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mContext.getResources().getString(R.string.pause), (mScrWidth/2), (mScrHeight/2), mPaint); 
		}
    }

    private void draw_version(Canvas canvas){
         mPaint.setTextSize(10);
         mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
         mPaint.setTextAlign(Paint.Align.CENTER);
         mPaint.setColor(0xFF000000);
         canvas.drawText(BUILD_INFO, (mScrWidth / 2), (mScrHeight - 2), mPaint);
    }
    
    /**
     * Draws each occupied cell at its grid position plus an offset. The offset jitters the
     * selected cells and, in the last 10 seconds, every cell; during shrink and expand it places
     * each cell partway toward the centre.
     */
    private void draw_gamecanvas(Canvas canvas){
    	int rx, ry;
    	int cell = ICONS_SIZE + PADDING; // grid step
        for (int i = 0; i < GAME_CANVAS_WIDTH; i++) {
            for (int j = 0; j < GAME_CANVAS_HEIGHT; j++) {
            	if (mGameMatrix[i][j] == -1) {
            		continue;
            	}

                mPaint.setAlpha(0xFF);
                rx = 0;
                ry = 0;
                // Selected cells are drawn half-transparent and shaking.
                if (i == mX && j == mY || i == mX0 && j == mY0) {     // mark user selected icon
                	mPaint.setAlpha(0x80);
                	rx = RNG.nextInt(8) - 4;
                	ry = RNG.nextInt(8) - 4;
            	} else if (mTimer>0 && mTimer<10) { 
                	rx = RNG.nextInt(8) - 4;
                	ry = RNG.nextInt(8) - 4;
            	}
                // While paused, every occupied cell shows icon 0, so the layout stays hidden.
                if (mStatus == PAUSE) {
        			canvas.drawBitmap(mIcons[0], mLeft + i * cell, mTop + j * cell, mPaint);
                } else {
                	switch (mAnimateType) {
                	case ANIMATE_EXPAND:
                		if (i < GAME_CANVAS_WIDTH / 2) {
                			if (j < GAME_CANVAS_HEIGHT / 2) {
                        		// Each quadrant moves toward the two centre columns and rows.
                        		// Example: cell (0, 0) at step 1 of an expand is offset 2 * 50 * 2
                        		// / 3 = 66 pixels right and 3 * 50 * 2 / 3 = 100 down.
                        		rx = (GAME_CANVAS_WIDTH / 2 - 1 - i) * cell * (ACTION_STEP - mActionStep) / ACTION_STEP;
                   		        ry = (GAME_CANVAS_HEIGHT / 2 - 1 - j) * cell * (ACTION_STEP - mActionStep) / ACTION_STEP;
                			} else {
                				rx = (GAME_CANVAS_WIDTH / 2 - 1 - i) * cell * (ACTION_STEP - mActionStep) / ACTION_STEP;
                		        ry = (GAME_CANVAS_HEIGHT / 2 - j) * cell * (ACTION_STEP - mActionStep) / ACTION_STEP;
                			}
                		} else {
                			if (j < GAME_CANVAS_HEIGHT / 2) {
                				rx = (GAME_CANVAS_WIDTH / 2 - i) * cell * (ACTION_STEP - mActionStep) / ACTION_STEP;
                		        ry = (GAME_CANVAS_HEIGHT / 2 - 1 - j) * cell * (ACTION_STEP - mActionStep) / ACTION_STEP;
                			} else {
                				rx = (GAME_CANVAS_WIDTH / 2 - i) * cell * (ACTION_STEP - mActionStep) / ACTION_STEP;
                		        ry = (GAME_CANVAS_HEIGHT / 2 - j) * cell * (ACTION_STEP - mActionStep) / ACTION_STEP;
                			}
                		}
                        canvas.drawBitmap(mIcons[mGameMatrix[i][j]], mLeft + rx + i * cell, mTop + ry + j * cell, mPaint);
                		break;
                	case ANIMATE_SHRINK:
                		if (i < GAME_CANVAS_WIDTH / 2) {
                			if (j < GAME_CANVAS_HEIGHT / 2) {
                        		rx = (GAME_CANVAS_WIDTH / 2 - 1 - i) * cell * mActionStep / ACTION_STEP;
                   		        ry = (GAME_CANVAS_HEIGHT / 2 - 1 - j) * cell * mActionStep / ACTION_STEP;
                			} else {
                        		rx = (GAME_CANVAS_WIDTH / 2 - 1 - i) * cell * mActionStep / ACTION_STEP;
                		        ry = (GAME_CANVAS_HEIGHT / 2 - j) * cell * mActionStep / ACTION_STEP;
                			}
                		} else {
                			if (j < GAME_CANVAS_HEIGHT / 2) {
                				rx = (GAME_CANVAS_WIDTH / 2 - i) * cell * mActionStep / ACTION_STEP;
                		        ry = (GAME_CANVAS_HEIGHT / 2 - 1 - j) * cell * mActionStep / ACTION_STEP;
                			} else {
                				rx = (GAME_CANVAS_WIDTH / 2 - i) * cell * mActionStep / ACTION_STEP;
                		        ry = (GAME_CANVAS_HEIGHT / 2 - j) * cell * mActionStep / ACTION_STEP;
                			}
                		}
                        canvas.drawBitmap(mIcons[mGameMatrix[i][j]], mLeft + rx + i * cell, mTop + ry + j * cell, mPaint);
                		break;
                	default:
                        canvas.drawBitmap(mIcons[mGameMatrix[i][j]], mLeft + rx + i * cell, mTop + ry + j * cell, mPaint);
                	}
                }
            }
        }
    }

    private int mScoreX, mScoreY;
    private int mMatchScore = 0;
    /**
     * Places the floating score at the end cell and adds the points to the level score. Only a
     * two-corner score advances the bonus and line counters.
     */
    private void set_matchscore(int x, int y, int score){
    	mScoreX = mLeft + x * (ICONS_SIZE + PADDING);
    	mScoreY = mTop + y * (ICONS_SIZE + PADDING) + ICONS_SIZE / 2;
    	mMatchScore = score;
    	mLevelScore += mMatchScore;
    	if (score == SCORE_THREE_LINE) {
    		mBonus++;
    		mUZline++;
    	}
    }

    /**
     * The floating '+ points' text rises 4 pixels per frame and disappears after 8 frames.
     */
    private void draw_add_bonus(Canvas canvas){
    	if (mMatchScore > 0) {
            mPaint.setTextSize(18);
            mPaint.setAntiAlias(true);
            mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            mPaint.setTextAlign(Paint.Align.LEFT);
    		if (mMatchScore > 0) {
        		mPaint.setColor(Color.RED);
        		canvas.drawText("+ " + mMatchScore, mScoreX, mScoreY, mPaint);
    		}
    		if (mMatchScore == SCORE_THREE_LINE) {
        		mPaint.setColor(Color.BLUE);
    			canvas.drawText("+ 1",mScoreX, mScoreY + 18, mPaint);
            }
    		mScoreY -= 4;		
    		mScoreStep++;
    		if (mScoreStep == 8) {
    			mScoreStep = 0;
    			mMatchScore = 0;
    		}
    	}
    	if (mBonusStep >= 0) {
            // The shake-bonus text shrinks by 2 points of size and slides as mBonusStep counts
            // down to 0.
            mPaint.setTextSize(13 + mBonusStep * 2);
            mPaint.setAntiAlias(true);
            mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setColor(Color.RED);
            canvas.drawText(mContext.getResources().getString(R.string.shake_add), (PADDING*5 + 185 + mBonusStep), (PADDING*5 + 25 - 2*mBonusStep), mPaint);
    	}
    }
    
    private void draw_match_path(Canvas canvas){
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
        // The dash effect is cleared after the path is drawn, because mPaint is shared with every
        // other draw call.
        mPaint.setPathEffect(mPathEffect);
        canvas.drawPath(mMatchPath, mPaint);
        mPaint.setPathEffect(null);
     }
    
    private void draw_message(Canvas canvas){
    	int w;
        if (mMsgTitle != null) {
            // w is the shrink stage of the box while icons are moving: 0 means full size. Text is
            // drawn only at full size.
            if (mActionStep == 0)
            	w = 0;
            else
            	w = ACTION_STEP-mActionStep;
	        mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xAA000000);
		    canvas.drawRoundRect (new RectF(PADDING*5+w*BLOCK_W/2, 60 + w*PADDING*5, 
		    								mScrWidth - PADDING*5 - w*BLOCK_W/2, BLOCK_H*2 - w*PADDING*5),
		    						10, 
		    						10, 
		    						mPaint);
	        if (w == 0) {
		        mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(Color.WHITE);
		        canvas.drawRoundRect (new RectF((PADDING*5+1), 61, (mScrWidth - PADDING*5 - 1), (BLOCK_H*2-1)),
		    						10, 
		    						10, 
		    						mPaint);
		        mPaint.setTextSize(20);
		        mPaint.setAntiAlias(true);
		        mPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		        mPaint.setTextAlign(Paint.Align.CENTER);
		        mPaint.setColor(Color.WHITE);
		        canvas.drawText(mMsgTitle, (mScrWidth / 2), 100, mPaint);
		        mPaint.setTextSize(14);
		        canvas.drawText(mMsgText, (mScrWidth / 2), 135, mPaint);
	        }
	    }
    }
    
    private int mShakeAction;

    /**
     * A touch after animation has finished arms the next shake. Outside the tutorial it also
     * dismisses the mission message.
     */
    private void touch_reset_values(){
    	if (mAnimateType == ANIMATE_DONE) {
	    	mShakeAction = 1;
	    	if (mLevel >= 0) {
		    	mMsgTitle = null;
		    	mMsgText = null;
	    	}
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
        float x = event.getX();
        float y = event.getY();

        touch_reset_values();

        switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (mStatus) {
			case PAUSE:
                resume(null);
				break;
			case MENU:
			    menu_touch(x, y);
				break;
			case SUBMENU:
			    go_mission(x, y);
				break;
			case RUNNING:
		        // The hint spot is the area right of the hint label and above the grid. A hint is
		        // spent even when no pair is found.
		        if (y < mTop-5 && mMatchStep == 0 && mHint > 0 && x > (PADDING*5 + 260)) { //show hint
		        	if (!exist_pairs(true)) {
		        		Toast.makeText(mContext, mContext.getResources().getString(R.string.no_pair), Toast.LENGTH_LONG).show();
		        	}
		        	mHint--;
		        } 
				break;
			case END:
		    	mStatus = SUBMENU;
		    	invalidate();
			default:
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;

		case MotionEvent.ACTION_MOVE:
            break;
        // Other actions return at once, so they never reach match_icon.
        default:
            return true;
        }
        if (mStatus == RUNNING && mMatchStep == 0 && mRect.contains((int)x, (int)y)) {        	
        	match_icon(x, y);
        }
    	return true;
    }
	
    private void menu_touch(float x, float y){
        int left = (mScrWidth - MENUBAR_W) / 2;
        int top = MENUBAR_TOP;
        if ( x< left || x > left + MENUBAR_W ||
        	 y< top || y > top+(MENUBAR_H+MENUBAR_PADDING)*6) {
        	return;
        }
        
        // Example: y 160 gives (160 - 100) / 55 = 1, which opens the easy level grid.
        int id = ((int)y - top) / (MENUBAR_H+MENUBAR_PADDING);
        switch (id) {
        case 0:
        	instruction(-5);
        	break;
        case 1:
        	set_gamemode(EASYMODE);
        	mStatus = SUBMENU;
            invalidate();
        	break;
        case 2:
        	set_gamemode(NORMALMODE);
        	mStatus = SUBMENU;
            invalidate();
        	break;
        case 3:
        	break;
        case 4:  //Disable
        	break;          		                	
        case 5:
            mContext.startActivity(new Intent(
            					   Intent.ACTION_SENDTO, 
            					   Uri.parse(mContext.getResources().getString(R.string.mailto))));
        	break;
        }
    }

    private void go_mission(float x, float y){
        int left = (mScrWidth - (BLOCK_W + PADDING) * 3) / 2 + PADDING;
        int top = (mScrHeight - (BLOCK_H + PADDING) * 4) / 2 + BLOCK_H/2;
        if ( x< left || x > left + (BLOCK_W + PADDING) * 3 ||
        	 y< top || y > top + (BLOCK_H + PADDING) * 4) {
        	return;
        }
        // Column plus 3 times row. Example: the second column of the third row is 1 + 3 * 2 = 7.
        // Only unlocked levels start.
        int level = ((int)x - left) / (BLOCK_W + PADDING) + 3 * (((int)y - top) / (BLOCK_H +PADDING));
        // locked levels are ignored
        if (level < LEVEL) {
        		if (mGameRecords[mDataOffset + level].status != 0) {
		    		new_game(level, GAME_NEW);
        		}
    	}           
    }

    private int mX0, mY0;
    private int mX, mY;
    /**
     * First tap stores mX0/mY0. A second tap on an equal icon with a valid path fills
     * mMatchPositions and leaves the pair selected until update_match_line removes it. Any other
     * second tap becomes the new first pick.
     */
    private void match_icon(float x, float y){
        int cellX = ((int)x - mLeft ) / (ICONS_SIZE + PADDING);
        int cellY = ((int)y - mTop) / (ICONS_SIZE + PADDING);
        
        // Repeated move events inside the same cell are ignored.
        if ( cellX==mX && cellY==mY ) {
        	return;
        } 
    	mX = cellX;
    	mY = cellY;
    	// The cell index is clamped to the last column and row.
    	if (mX>=GAME_CANVAS_WIDTH) {
    		mX=GAME_CANVAS_WIDTH-1;
    	}
    	if (mY>=GAME_CANVAS_HEIGHT) {
    		mY=GAME_CANVAS_HEIGHT-1;
    	}

    	// Retouching the first pick or touching an empty cell does nothing.
    	if ((mX0 == mX && mY0 == mY) || mGameMatrix[mX][mY] == -1) {
    		return;
    	}
    	if (mSoundOn) {
        	play_sound(SOUND_TOUCH);
        }
    	if (mX0 == -1 || mY0 == -1){
    		mX0 = mX;
    		mY0 = mY;
    		mX = -1;
        	mY = -1;
    	}
		else if (mGameMatrix[mX][mY] == mGameMatrix[mX0][mY0] &&
				check_noblocked(mX0, mY0, mX, mY, true)){
    		// matched: the path animation removes the pair
    	} else {
    	        mX0 = mX;    // new touch point
    	        mY0 = mY;
    	        mX = -1;
            	mY = -1;
    	}
    }

    /**
     * Two-corner path that goes around the board: the two inner points sit outside the edge named
     * by direction (0 left, 1 right, 2 top, 3 bottom) in the rows or columns of the two cells.
     */
    private void set_twocornor_array(int x, int y, int x0, int y0, int direction){
    	mMatchPositions[0] = x;
    	mMatchPositions[1] = y;
    	mMatchPositions[6] = x0;
    	mMatchPositions[7] = y0;
    	switch (direction) {
    	case 0:
        	mMatchPositions[2] = -99;
        	mMatchPositions[3] = y;
        	mMatchPositions[4] = -99;
        	mMatchPositions[5] = y0;
			break;
    	case 1:
        	mMatchPositions[2] = 99;
        	mMatchPositions[3] = y;
        	mMatchPositions[4] = 99;
        	mMatchPositions[5] = y0;
			break;
    	case 2:
        	mMatchPositions[2] = x;
        	mMatchPositions[3] = -99;
        	mMatchPositions[4] = x0;
        	mMatchPositions[5] = -99;
			break;
    	case 3:
        	mMatchPositions[2] = x;
        	mMatchPositions[3] = 99;
        	mMatchPositions[4] = x0;
        	mMatchPositions[5] = 99;
			break;
    	}
    	set_matchscore(x0, y0, SCORE_THREE_LINE);
    }

    /**
     * Called after check_one_cornor has stored a three-point path from the turning cell. The
     * existing points are shifted one slot later and the start cell is put in front.
     */
    private void insert_twocornor_array(int x, int y){
    	mMatchPositions[6] = mMatchPositions[4];
    	mMatchPositions[7] = mMatchPositions[5];
    	mMatchPositions[4] = mMatchPositions[2];
    	mMatchPositions[5] = mMatchPositions[3];
    	mMatchPositions[2] = mMatchPositions[0];
    	mMatchPositions[3] = mMatchPositions[1];
    	mMatchPositions[0] = x;
    	mMatchPositions[1] = y;
    	// The one-corner match has already added 150. Subtracting it before adding 250 makes the
    	// net score the two-corner value.
    	mLevelScore -= SCORE_TWO_LINE; // the one-cornor path it extends has scored already
    	set_matchscore(mMatchPositions[6], mMatchPositions[7], SCORE_THREE_LINE);
    }

    /**
     * Tries, in order: a straight line, one corner, then two corners. For two corners it walks
     * from (x, y) left, right, up and down through empty cells and tests a one-corner path from
     * each. Reaching the board edge allows a path around the outside.
     */
    private boolean check_noblocked(int x, int y, int x0, int y0, boolean set_array){
        int i;
        if (check_direct_line(x, y, x0, y0)) { 
           if (set_array) {
           	mMatchPositions[0] = x;
           	mMatchPositions[1] = y;
           	mMatchPositions[2] = x0;
           	mMatchPositions[3] = y0;
           	mMatchPositions[4] = -1;
           	mMatchPositions[5] = -1;
           	mMatchPositions[6] = -1;
           	mMatchPositions[7] = -1;
           	set_matchscore(x0, y0, SCORE_ONE_LINE);
            }
            return true;
        }
        
        if (check_one_cornor(x, y, x0, y0, set_array)) {
            return true;
        }
        
        //two cornors left side ============(2)========
        for (i = x - 1; i >= -1; i--) {
            if (i == -1) {
                // At the left edge a path can go around the board if the target is in column 0, or
                // if its row is clear from column 0 to the target.
                if (x0 == 0) {
                    if (set_array) {
                        set_twocornor_array(x, y, x0, y0, 0);
                    }
                    return true;
                } else {
                    if (mGameMatrix[0][y0] == -1 && check_direct_line(0, y0, x0, y0)) {
                        if (set_array) {
                            set_twocornor_array(x, y, x0, y0, 0);
                        }
                        return true;
                    }
                }
                break;
            }
            
            // An occupied cell blocks further travel in this direction.
            if (mGameMatrix[i][y] != -1) {
                break;
            } else {
                if (check_one_cornor(i, y, x0, y0, set_array)) {
                    if (set_array) {
                        insert_twocornor_array(x, y);
                    }
                    return true;
                }
            }
        }
        
        //two cornors right side -----------(3)--------
        for (i = x + 1; i <= GAME_CANVAS_WIDTH; i++) {
            // At the right edge the same test as the left edge, mirrored to the last column.
            if (i == GAME_CANVAS_WIDTH) {
                if (x0 == GAME_CANVAS_WIDTH - 1) {
                    if (set_array) {
                        set_twocornor_array(x, y, x0, y0, 1);
                    }
                    return true;
                } else {
                    if (mGameMatrix[GAME_CANVAS_WIDTH - 1][y0] == -1
                        && check_direct_line(GAME_CANVAS_WIDTH - 1, y0, x0, y0)) {
                        if (set_array) {
                            set_twocornor_array(x, y, x0, y0, 1);
                        }
                        return true;
                    }
                    break;
                }
            }
            
            if (mGameMatrix[i][y] != -1) {
                break;
            } else {
                if (check_one_cornor(i, y, x0, y0, set_array)) {
                    if (set_array) {
                        insert_twocornor_array(x, y);
                    }
                    return true;
                }
            }
        }
        
        //^^^ two cornors up above ---------------(4)------
        for (i = y - 1; i >= -1; i--) {
            // At the top edge a path can go around if the target is in row 0, or if its column is
            // clear from row 0 to the target.
            if (i == -1) {
                if (y0 == 0) {
                    if (set_array) {
                        set_twocornor_array(x, y, x0, y0, 2);
                    }
                    return true;
                } else {
                    if (mGameMatrix[x0][0] == -1 && check_direct_line(x0, 0, x0, y0)) {
                        if (set_array) {
                            set_twocornor_array(x, y, x0, y0, 2);
                        }
                        return true;
                    }
                }
                break;
            }
            
            if (mGameMatrix[x][i] != -1) {
                break;
            } else {
                if (check_one_cornor(x, i, x0, y0, set_array)) {
                    if (set_array) {
                        insert_twocornor_array(x, y);
                    }
                    return true;
                }
            }
        }
        
        //two cornors below ------------------(5)-----------
        for (i = y + 1; i <= GAME_CANVAS_HEIGHT; i++) {
            // At the bottom edge the same test as the top edge, mirrored to the last row.
            if (i == GAME_CANVAS_HEIGHT) {
                if (y0 == GAME_CANVAS_HEIGHT - 1) {
                    if (set_array) {
                        set_twocornor_array(x, y, x0, y0, 3);
                    }
                    return true;
                } else {
                    if (mGameMatrix[x0][GAME_CANVAS_HEIGHT - 1] == -1
                        && check_direct_line(x0, GAME_CANVAS_HEIGHT - 1, x0, y0)) {
                        if (set_array) {
                            set_twocornor_array(x, y, x0, y0, 3);
                        }
                        return true;
                    }
                }
                break;
            }
            
            if (mGameMatrix[x][i] != -1) {
                break;
            } else {
                if (check_one_cornor(x, i, x0, y0, set_array)) {
                    if (set_array) {
                        insert_twocornor_array(x, y);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests the two L-shaped paths between the cells. The corner cell, (x0, y) or (x, y0), must be
     * empty, and both legs must be clear. On success with set_array, a three-point path and a
     * one-corner score are recorded.
     */
    private boolean check_one_cornor(int x, int y, int x0, int y0, boolean set_array){
        //one cornor -------(1)----------
        //    One-------(1)----------
        //           |
        //           |
        //        Two-------(2)----------
        if (mGameMatrix[x0][y] == -1 && check_direct_line(x, y, x0, y) && check_direct_line(x0, y, x0, y0)) {
            if (set_array) {
            	mMatchPositions[0] = x;
            	mMatchPositions[1] = y;
            	mMatchPositions[2] = x0;
            	mMatchPositions[3] = y;
            	mMatchPositions[4] = x0;
            	mMatchPositions[5] = y0;
            	mMatchPositions[6] = -1;
            	mMatchPositions[7] = -1;
            	set_matchscore(x0, y0, SCORE_TWO_LINE);
            }
            return true;
        }
        //   One--------------(1)
        //    |
        //    |
        //  Two---------------(2)
        
        if (mGameMatrix[x][y0] == -1 && check_direct_line(x, y, x, y0) && check_direct_line(x, y0, x0, y0)) {
            if (set_array) {
            	mMatchPositions[0] = x;
            	mMatchPositions[1] = y;
            	mMatchPositions[2] = x;
            	mMatchPositions[3] = y0;
            	mMatchPositions[4] = x0;
            	mMatchPositions[5] = y0;
            	mMatchPositions[6] = -1;
            	mMatchPositions[7] = -1;
            	set_matchscore(x0, y0, SCORE_TWO_LINE);
            }
            return true;
        }
        return false;
    }

    /**
     * True for two cells in the same row or column when every cell strictly between them is empty;
     * the endpoints are not checked. Adjacent cells always pass, and cells in different rows and
     * columns always fail.
     */
    private boolean check_direct_line(int x, int y, int x0, int y0){
        int i;
        int min, max;
        if (x != x0) {
            if (y == y0) {
            	if (Math.abs(x - x0) == 1)
            		return true;
                if (x > x0) {
                    min = x0;
                    max = x;
                } else {
                    min = x;
                    max = x0;
                }
                
                for (i = min + 1; i < max; i++) {
                    if (mGameMatrix[i][y] != -1) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        } else {
            if (Math.abs(y - y0) == 1)
        		return true;
            if (y > y0) {
                min = y0;
                max = y;
            } else {
                min = y;
                max = y0;
            }
            
            for (i = min + 1; i < max; i++) {
                if (mGameMatrix[x][i] != -1) {
                    return false;
                }
            }
        }
        return true;
    }
}
