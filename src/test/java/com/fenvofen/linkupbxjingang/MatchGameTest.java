/*
 * Drives the MatchGame activity under Robolectric the way a player would: taps at fixed pixel
 * points on its MatchGameView, back-key presses, options-menu items and dialog buttons. The main
 * looper's clock is advanced by set amounts so the game's animations and timers run. The board
 * only shows on screen, so the tests read and write the view's private fields by reflection and
 * lay out a known board before each move. The helpers build on each other: board waits for settle,
 * link waits for drawPath, startLevel unlocks a level and then navigates to it, and solve links
 * equal icons until the level changes. Each test launches afresh.
 */
package com.fenvofen.linkupbxjingang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adview.AdViewLayout;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MatchGameTest {
	/**
	 * startLevel indexes records as mode * 12 + level, and the tests read challenge records from
	 * 12 on.
	 */
	private static final int EASY = MatchGameView.EASYMODE, CHALLENGE = MatchGameView.NORMALMODE;
	private ActivityController<MatchGame> controller;
	private MatchGame game;
	private MatchGameView view;

	// ---------------------------------------------------------------- driving the app as the player does

	private void launch() {
		// setup takes the activity through create, start, resume and visible. The game view is the
		// first child of the layout under the content frame; the ad layout follows it.
		controller = Robolectric.buildActivity(MatchGame.class).setup();
		game = controller.get();
		LinearLayout layout = (LinearLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		view = (MatchGameView) layout.getChildAt(0);
		// Gives the game 400 ms of looper time before the test acts.
		idle(400);
	}

	private static void idle(long millis) {
		// idleFor moves the paused looper's clock forward and runs every task due in that span,
		// which is how the game's delayed work runs here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void tap(float x, float y) {
		// A tap is a down and then an up at one point; idle(0) then runs whatever they posted.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	/** Cell (i, j) of the 6 x 8 board on the 320 x 428 view: left 11, top 18, 50 px a cell. */
	private void tapCell(int i, int j) {
		// Aims at the cell centre, 24 px into it. Cell (5, 7) is hit at (11 + 250 + 24, 18 + 350 +
		// 24) = (285, 392).
		tap(35 + i * 50, 42 + j * 50);
	}

	private void menu(int entry) {
		// Menu entries sit 55 px apart from y 125 at x 160: entry 0 is at 125 and entry 5 at 400.
		tap(160, 125 + entry * 55);
	}

	private void mapLevel(int level) {
		// The level map has three columns 102 px apart and rows 82 px apart. Level 7 is column 1,
		// row 2, so it is tapped at (161, 294).
		tap(59 + level % 3 * 102, 130 + level / 3 * 82);
	}

	private void tapHint() {
		tap(300, 5);
	}

	private void back() {
		// Calls onKeyDown directly, so only the activity's own key handling runs.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
	}

	/** Taps two cells and lets the game draw the path and remove the pair, if they link. */
	private void link(int i0, int j0, int i1, int j1) {
		tapCell(i0, j0);
		tapCell(i1, j1);
		drawPath();
	}

	private void drawPath() {
		// Waits until mMatchPositions[0] reads -1, in 80 ms steps for at most 20 steps (1.6 s). A
		// pair that never links therefore ends the wait instead of hanging.
		for (int k = 0; k < 20 && this.<int[]>get("mMatchPositions")[0] != -1; k++) {
			idle(80);
		}
	}

	/** Leaves one pair on the board and links it. */
	private void linkTheLastPair() {
		// Every other cell is cleared, so this one link empties the board and ends the level.
		board("AA....", "......", "......", "......", "......", "......", "......", "......");
		link(0, 0, 1, 0);
	}

	/** Unlocks the level as the records would, then goes menu, mode, map and level as the player does. */
	private void startLevel(int mode, int level) {
		// Only a locked level (status 0) is opened; a cleared level keeps status 2.
		if (record(mode * 12 + level).status == 0) {
			record(mode * 12 + level).status = 1;
		}
		// Backs out to the main menu from wherever the game is, because the map is reached only
		// from there.
		while (view.getStatus() != MatchGameView.MENU) {
			back();
		}
		// menu(1) opens the easy map and menu(2) the challenge map, as the main-menu test checks.
		menu(1 + mode);
		mapLevel(level);
		// Waits for the board to open; settle then covers a reshuffle of a new board that has no
		// pair.
		idle(400);
		settle();
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		assertEquals(level, (int) get("mLevel"));
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static void click(AlertDialog dialog, int which) {
		// Several tests press a second button on the same dialog after the first has closed it.
		// The 100 ms idle lets the listener's work run.
		dialog.getButton(which).performClick();
		idle(100);
	}

	private String text(int id) {
		return game.getString(id);
	}

	// ---------------------------------------------------------------- reading the board where only the screen shows it

	@SuppressWarnings("unchecked")
	private <T> T get(String name) {
		try {
			// An unknown name or an access error fails the test as an AssertionError instead of a
			// checked exception.
			return (T) field(name).get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void set(String name, Object value) {
		try {
			field(name).set(view, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		// getDeclaredField sees only the fields that MatchGameView itself declares, not inherited
		// ones.
		Field field = MatchGameView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private MatchGameView.GameRecord record(int index) {
		// Returns the game's own record object, so writing its fields changes the game's state
		// directly.
		return this.<MatchGameView.GameRecord[]>get("mGameRecords")[index];
	}

	private int[][] board() {
		// The view's own array, indexed [column i][row j] over 6 by 8 cells; writes reach the game
		// at once.
		return get("mGameMatrix");
	}

	private int[][] boardCopy() {
		int[][] copy = new int[6][];
		for (int i = 0; i < 6; i++) {
			// Each column is cloned because the game changes board() in place, and a before/after
			// comparison needs a detached snapshot.
			copy[i] = board()[i].clone();
		}
		return copy;
	}

	/** Lays out the board once it has settled: eight rows of six cells, '.' empty, 'A'... an icon. */
	private void board(String... rows) {
		// Settles first; otherwise an opening or reshuffle still running could overwrite the cells
		// laid out here.
		settle();
		for (int j = 0; j < 8; j++) {
			for (int i = 0; i < 6; i++) {
				char c = rows[j].charAt(i);
				// Each row string is one j and each character one i. 'A' becomes icon 0, 'B' icon
				// 1 and so on, while '.' becomes -1, the empty cell.
				board()[i][j] = c == '.' ? -1 : c - 'A';
			}
		}
	}

	/** Waits while the board shrinks, reshuffles or opens (a new board without a pair reshuffles). */
	private void settle() {
		// Polls every 80 ms with no upper bound until mAnimateType reads 0.
		while ((int) get("mAnimateType") != 0) {
			idle(80);
		}
	}

	private int icons() {
		int n = 0;
		for (int[] column : board()) {
			for (int icon : column) {
				// -1 is an empty cell, so a full board counts 48.
				n += icon == -1 ? 0 : 1;
			}
		}
		return n;
	}

	/** Links pairs by trying them as a player would until the board is left for another. */
	private void solve() {
		int level = get("mLevel");
		// Stops once the level number changes, the game leaves RUNNING, or after 100 rounds.
		for (int tries = 0; tries < 100 && (int) get("mLevel") == level && view.getStatus() == MatchGameView.RUNNING; tries++) {
			settle();
			int[][] b = board();
			search:
			for (int a = 0; a < 48; a++) {
				for (int c = a + 1; c < 48; c++) {
					if (b[a % 6][a / 6] != -1 && b[a % 6][a / 6] == b[c % 6][c / 6]) {
						link(a % 6, a / 6, c % 6, c / 6);
						// b is the live board. An emptied first cell means the pair linked and the
						// board may have moved or reshuffled, so the scan restarts after settle.
						if (b[a % 6][a / 6] == -1 || (int) get("mLevel") != level) {
							break search;
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- one test a job

	@Test
	public void launchShowsTheGameAboveTheAdsAsksToStartAndRunsTheTutorialOnTheFirstRun() {
		launch();
		LinearLayout layout = (LinearLayout) view.getParent();
		// The ad layout is the second child, below the game view.
		assertTrue(layout.getChildAt(1) instanceof AdViewLayout);
		AlertDialog ask = dialog();
		assertEquals("开始游戏吗?", title(ask));
		// The first dialog's positive button starts the tutorial.
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertFalse(ask.isShowing());
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		// Tutorial boards are numbered -5 to -1.
		assertEquals(-5, (int) get("mLevel"));
	}

	@Test
	public void mainMenuStartsTheTutorialOpensBothMapsAndIgnoresTheGreyEntries() {
		launch();
		back();
		assertEquals(MatchGameView.MENU, view.getStatus());
		// Entries 3 and 4 are expected to do nothing, so the status stays MENU.
		menu(3);
		menu(4);
		assertEquals(MatchGameView.MENU, view.getStatus());
		menu(1);
		assertEquals(MatchGameView.SUBMENU, view.getStatus());
		assertEquals(EASY, (int) get("mMode"));
		back();
		menu(2);
		assertEquals(MatchGameView.SUBMENU, view.getStatus());
		assertEquals(CHALLENGE, (int) get("mMode"));
		back();
		menu(0);
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		assertEquals(-5, (int) get("mLevel"));
	}

	@Test
	public void tutorialRunsItsFiveBoardsThenItsRulesStartLevelOneOfEitherMode() {
		launch();
		// Messages run from msg5 down to msg1 as the level counts up; messages[level + 5] maps
		// level -5 to index 0.
		int[] messages = {R.string.msg5, R.string.msg4, R.string.msg3, R.string.msg2, R.string.msg1};
		for (int level = -5; level < 0; level++) {
			assertEquals(level, (int) get("mLevel"));
			assertEquals(text(R.string.instruction), get("mMsgTitle"));
			assertEquals(text(messages[level + 5]), get("mMsgText"));
			solve();
		}
		// After the fifth board the rules dialog shows, and level one of both modes (records 0 and
		// 12) is already unlocked.
		AlertDialog rules = dialog();
		assertEquals(text(R.string.summary), title(rules));
		assertEquals(text(R.string.rules), shadowOf(rules).getMessage().toString());
		assertEquals(1, record(0).status);
		assertEquals(1, record(12).status);
		click(rules, AlertDialog.BUTTON_POSITIVE);
		assertEquals(EASY, (int) get("mMode"));
		assertEquals(0, (int) get("mLevel"));
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		// The same dialog's neutral button, pressed afterwards, starts challenge level 0 instead.
		click(rules, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(CHALLENGE, (int) get("mMode"));
		assertEquals(0, (int) get("mLevel"));
	}

	@Test
	public void levelMapStartsAnUnlockedLevelAndIgnoresALockedOne() {
		launch();
		// Unlocks challenge level 1 only; level 2 stays locked, so tapping it leaves the map
		// showing.
		record(12 + 1).status = 1;
		back();
		menu(2);
		mapLevel(2);
		assertEquals(MatchGameView.SUBMENU, view.getStatus());
		mapLevel(1);
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		assertEquals(1, (int) get("mLevel"));
		assertEquals(48, icons());
	}

	@Test
	public void linkingTwoEqualIconsRemovesThemAfterThePathIsDrawn() {
		launch();
		tapCell(1, 4);
		tapCell(4, 4);
		// Right after the second tap the cell still holds icon 0. The 400 ms idle draws the path
		// and removes the pair, which clears this board and moves on to level -4 with 100 points.
		assertEquals(0, board()[1][4]);
		idle(400);
		assertEquals(-4, (int) get("mLevel"));
		assertEquals(100L, (long) get("mLevelScore"));
	}

	@Test
	public void hintMarksALinkablePairOrToastsThatNoneIsLeftAndUsesAHint() {
		launch();
		startLevel(CHALLENGE, 0);
		board("A.....", "......", "......", "...B..", "......", "......", "......", "....A.");
		tapHint();
		// The hint stores the pair in mX0, mY0, mX and mY. Here that is A at (0, 0) and A at (4,
		// 7), linked along column 0 and then row 7; B has no partner.
		assertEquals(Arrays.asList(0, 0, 4, 7), Arrays.asList(get("mX0"), get("mY0"), get("mX"), get("mY")));
		// Each use costs one hint, 9 after the first and 8 after the second, even when no pair is
		// found.
		assertEquals(9, (int) get("mHint"));
		// The A at (2, 2) is walled in by B, C, D and E, each with no partner, so no pair can
		// link.
		board("......", "..B...", ".CAD..", "..E...", "......", "......", "....A.", "......");
		tapHint();
		assertEquals(text(R.string.no_pair), ShadowToast.getTextOfLatestToast());
		assertEquals(8, (int) get("mHint"));
	}

	@Test
	public void shakingThePhoneReshufflesTheBoardAndUsesAShake() throws Exception {
		launch();
		startLevel(CHALLENGE, 0);
		int[][] before = boardCopy();
		tapCell(0, 0); // a touch arms the shake
		view.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {0, 0, 0});
		Thread.sleep(120);
		// A jump to 60 on every axis after the baseline reading; the sleep puts real time between
		// the two readings.
		view.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] {60, 60, 60});
		assertEquals(9, (int) get("mShake"));
		// 600 ms lets the reshuffle run; the 48 icons stay, and only their places change.
		idle(600);
		assertFalse(Arrays.deepEquals(before, board()));
		assertEquals(48, icons());
	}

	@Test
	public void clearingALevelScoresItKeepsTheRecordUnlocksTheNextAndOffersRetryAndNext() {
		launch();
		startLevel(EASY, 0);
		linkTheLastPair();
		assertEquals(MatchGameView.END, view.getStatus());
		AlertDialog summary = dialog();
		assertEquals(text(R.string.game_clear), title(summary));
		long timer = get("mTimer");
		// The last link's 100 points, plus twice mTimer, plus 10 × 50 and 10 × 100. With mTimer at
		// 230 that is 100 + 460 + 500 + 1000 = 2060.
		long score = 100 + (timer * 2 + 10 * 50 + 10 * 100);
		assertTrue(shadowOf(summary).getMessage().toString().contains(text(R.string.score) + ":\t" + score + " / "));
		// Status 2 marks a cleared level and 1 an unlocked one; clearing level 0 unlocks level 1.
		assertEquals(2, record(0).status);
		assertEquals(score, record(0).score);
		assertEquals(1, record(1).status);
		// Positive replays the same level.
		click(summary, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, (int) get("mLevel"));
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		// The closed summary is pressed again: its neutral button moves on to the next level.
		click(summary, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, (int) get("mLevel"));
		assertEquals(MatchGameView.RUNNING, view.getStatus());
	}

	@Test
	public void runningOutOfTimeShowsGameOverKeepsTheRecordAndOffersRetryAndDone() {
		launch();
		startLevel(CHALLENGE, 0);
		board("AA....", "......", "B.....", "B.....", "......", "......", "......", "......");
		link(0, 0, 1, 0);
		set("mStartTime", System.currentTimeMillis() - 241 * 1000L);
		idle(100);
		assertEquals(MatchGameView.END, view.getStatus());
		AlertDialog over = dialog();
		assertEquals(text(R.string.time_out), title(over));
		// The 100 points of the one link are kept in record 12 although the level failed.
		assertEquals(100, record(12).score);
		click(over, AlertDialog.BUTTON_POSITIVE);
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		// Retry refills the board with all 48 icons.
		assertEquals(48, icons());
		click(over, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(MatchGameView.SUBMENU, view.getStatus());
		// in the tutorial no level's record is touched and Retry replays its board
		back();
		menu(0);
		link(1, 4, 4, 4);
		set("mStartTime", System.currentTimeMillis() - 261 * 1000L);
		idle(100);
		assertEquals(text(R.string.time_out), title(dialog()));
		// 12 - 4 is record 8, an easy level's record, which tutorial level -4 must leave at zero.
		assertEquals(0, record(12 - 4).score);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		assertEquals(-4, (int) get("mLevel"));
	}

	@Test
	public void nextIntoALockedLevelShowsTheLockDialogWithDoneAndNext() {
		launch();
		startLevel(CHALLENGE, 2);
		linkTheLastPair();
		// Clearing challenge level 2 leaves level 3 locked, so Next leads to the lock dialog.
		assertEquals(0, record(12 + 3).status);
		click(dialog(), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog lock = dialog();
		assertEquals(text(R.string.mission_lock), title(lock));
		assertEquals(text(R.string.lock_msg), shadowOf(lock).getMessage().toString());
		// The lock dialog's neutral button jumps ahead to level 4; its positive button returns to
		// the map.
		click(lock, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(4, (int) get("mLevel"));
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		click(lock, AlertDialog.BUTTON_POSITIVE);
		assertEquals(MatchGameView.SUBMENU, view.getStatus());
	}

	private Menu optionsMenu() {
		// RoboMenu is an in-memory menu. By what the test checks, item 1 restarts, 2 pauses, 3
		// toggles sound, 4 toggles vibration and 5 shows the about dialog.
		Menu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		// Visibility and titles are set from the current state, so a fresh menu is built each time
		// one is checked.
		game.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void optionsMenuTogglesVibrationAndSoundHidesGameItemsOnMenuAndMapPausesRestartsAndShowsAbout() {
		launch();
		back();
		assertFalse(optionsMenu().findItem(1).isVisible());
		assertFalse(optionsMenu().findItem(2).isVisible());
		menu(2);
		assertFalse(optionsMenu().findItem(1).isVisible());
		back();
		startLevel(CHALLENGE, 0);
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(1).isVisible());
		assertTrue(menu.findItem(2).isVisible());
		assertEquals(text(R.string.vibrate_on), menu.findItem(4).getTitle().toString());
		game.onOptionsItemSelected(menu.findItem(4));
		game.onOptionsItemSelected(menu.findItem(3));
		menu = optionsMenu();
		assertEquals(text(R.string.vibrate_off), menu.findItem(4).getTitle().toString());
		assertEquals(text(R.string.sound_off), menu.findItem(3).getTitle().toString());
		board("AA....", "......", "......", "......", "......", "......", "......", "......");
		// Restart refills the two-icon board to 48.
		game.onOptionsItemSelected(menu.findItem(1));
		assertEquals(48, icons());
		back();
		back();
		menu(1);
		back();
		menu(0); // restart in the easy tutorial replays its board
		// The menu built earlier is reused; this time restart is made from inside the tutorial.
		game.onOptionsItemSelected(menu.findItem(1));
		assertEquals(-5, (int) get("mLevel"));
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		game.onOptionsItemSelected(menu.findItem(2));
		assertEquals(MatchGameView.PAUSE, view.getStatus());
		game.onOptionsItemSelected(menu.findItem(5));
		assertEquals(text(R.string.app_name), title(dialog()));
		assertEquals(text(R.string.about_text), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void leavingPausesAndSavesTheSettingsComingBackRestoresThemAndATapResumes() {
		launch();
		startLevel(EASY, 0);
		// Turns sound off before pausing, so the saved SoundOn can be checked as false.
		view.set_sound();
		controller.pause();
		assertEquals(MatchGameView.PAUSE, view.getStatus());
		SharedPreferences pref = game.getPreferences(Context.MODE_PRIVATE);
		assertEquals(EASY, pref.getInt("GameMode", -1));
		assertFalse(pref.getBoolean("SoundOn", true));
		// Vibration was never toggled here and is saved as on.
		assertTrue(pref.getBoolean("VibrateOn", false));
		assertTrue(game.getFileStreamPath("records.dat").exists());
		// Sound is toggled back on before resume; reading off afterwards shows the saved setting
		// is restored.
		view.set_sound();
		controller.resume();
		assertFalse(view.getSound());
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		view.pause_game();
		// After a pause, a tap on the board resumes the game.
		tapCell(3, 3);
		assertEquals(MatchGameView.RUNNING, view.getStatus());
	}

	@Test
	public void backKeyQuitsFromTheMenuAndGoesUpFromTheMapAGameATutorialAndAnEndedLevel() {
		launch();
		back();
		assertEquals(MatchGameView.MENU, view.getStatus());
		startLevel(CHALLENGE, 0);
		back();
		assertEquals(MatchGameView.SUBMENU, view.getStatus());
		back();
		assertEquals(MatchGameView.MENU, view.getStatus());
		startLevel(EASY, 0);
		linkTheLastPair();
		assertEquals(MatchGameView.END, view.getStatus());
		back();
		assertEquals(MatchGameView.SUBMENU, view.getStatus());
		back();
		// The first back from the map goes to the menu and the activity stays; the next back, from
		// the menu, finishes it.
		assertFalse(game.isFinishing());
		back();
		assertTrue(game.isFinishing());
	}

	@Test
	public void recordsSurviveAPauseAndANewLaunch() {
		launch();
		startLevel(EASY, 0);
		// Writes fields of the game's own record, so saving on pause carries them into
		// records.dat.
		record(0).blueStar = 1;
		record(0).score = 12345;
		record(0).UZline = 17;
		// The full teardown saves the records; launch then builds a new activity that reads them
		// back.
		controller.pause().stop().destroy();
		launch();
		// A second launch opens on the menu instead of the first-run tutorial.
		assertEquals(MatchGameView.MENU, view.getStatus());
		assertEquals(1, record(0).status);
		assertEquals(1, record(0).blueStar);
		assertEquals(12345, record(0).score);
		assertEquals(17, record(0).UZline);
	}

	@Test
	public void anOldVersionZeroRecordsFileIsReadIntoTheChallengeRecords() throws Exception {
		// Writes twelve entries of four bytes and a long: status 2 for the first two and 0 for the
		// rest, then a 1, two zero bytes, and the score 1000 + i.
		try (ObjectOutputStream out = new ObjectOutputStream(
				RuntimeEnvironment.getApplication().openFileOutput("records.dat", Context.MODE_PRIVATE))) {
			for (int i = 0; i < 12; i++) {
				out.writeByte(i < 2 ? 2 : 0);
				out.writeByte(1);
				out.writeByte(0);
				out.writeByte(0);
				out.writeLong(1000 + i);
			}
		}
		launch();
		assertEquals(MatchGameView.MENU, view.getStatus());
		// Entry 1 lands in challenge record 13 with its status, its blue star from the second
		// byte, and its score 1001.
		assertEquals(2, record(12 + 1).status);
		assertEquals(1, record(12 + 1).blueStar);
		assertEquals(1001, record(12 + 1).score);
		assertEquals(0, record(12 + 2).status);
		// The easy records are absent from this file, yet easy level 0 is unlocked.
		assertEquals(1, record(0).status);
	}

	@Test
	public void feedbackEntrySendsAnEmailToTheMailtoAddress() {
		launch();
		back();
		menu(5);
		// The feedback entry starts a SENDTO activity whose data is the mailto string resource.
		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(text(R.string.mailto), mail.getData().toString());
	}

	private static boolean askedForAPushAd() {
		// The push-ad request shows only as a log line under the tag AppConnect.
		return ShadowLog.getLogsForTag("AppConnect").stream().anyMatch(log -> log.msg.equals("getPushAd"));
	}

	@Test
	public void launchingSetsATwentyMinuteAlarmWhoseBroadcastAsksForAPushAd() {
		launch();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Twenty minutes is 1 200 000 ms.
		assertEquals(20 * 60 * 1000L, alarm.getIntervalMs());
		ShadowLog.clear();
		// Firing the alarm sends its broadcast; idle(0) runs the receiver.
		alarms.fireAlarm(alarm);
		idle(0);
		assertTrue(askedForAPushAd());
	}

	@Test
	public void levelUpServiceAsksForAPushAdOnItsTimerAndCancelsItWhenDestroyed() throws Exception {
		ServiceController<MatchLevelUp> service = Robolectric.buildService(MatchLevelUp.class).create();
		Field task = MatchLevelUp.class.getDeclaredField("mTimerTask");
		Field timer = MatchLevelUp.class.getDeclaredField("mTimer");
		task.setAccessible(true);
		timer.setAccessible(true);
		ShadowLog.clear();
		((TimerTask) task.get(service.get())).run();
		idle(0);
		assertTrue(askedForAPushAd());
		service.destroy();
		try {
			((Timer) timer.get(service.get())).schedule(new TimerTask() {
				public void run() {
				}
			}, 1);
			throw new AssertionError("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	// ---------------------------------------------------------------- the rules the jobs rest on

	/** Links the pair at a and b on the given board; checks it is removed with its points, U/Z and path. */
	private void assertLinks(int points, int edge, int[] a, int[] b, String... rows) {
		// The pair is tapped before drawPath, so the pending path can be read.
		board(rows);
		long score = get("mLevelScore");
		int uz = get("mUZline");
		tapCell(a[0], a[1]);
		tapCell(b[0], b[1]);
		int[] path = get("mMatchPositions");
		// Edge 0 means the path stays on the board. The cases below show -99 for a bend past the
		// left or top edge and 99 for one past the right or bottom edge.
		assertEquals(edge != 0, path[2] == edge || path[3] == edge);
		drawPath();
		assertEquals(-1, board()[a[0]][a[1]]);
		assertEquals(-1, board()[b[0]][b[1]]);
		assertEquals(points, (long) get("mLevelScore") - score);
		assertEquals(points == 250 ? 1 : 0, (int) get("mUZline") - uz);
	}

	@Test
	public void pairsLinkByAtMostThreeLinesInsideOrAroundTheBoardAndScoreByTheirLines() {
		launch();
		// The spare pair on the last row stops each board from emptying, which would end the
		// level.
		String spare = "XX....";
		// A straight line along row 2.
		assertLinks(100, 0, new int[] {1, 2}, new int[] {4, 2},
				"......", "......", ".A..A.", "......", "......", "......", "......", spare);
		// Two lines: an L through the empty row 1 or column 3.
		assertLinks(150, 0, new int[] {1, 1}, new int[] {3, 3},
				"......", ".A....", "......", "...A..", "......", "......", "......", spare);
		// The B's below block the way, so the path goes up to row 3, across, and back down: three
		// lines.
		assertLinks(250, 0, new int[] {1, 4}, new int[] {3, 4},
				"......", "......", "......", "......", ".ABA..", "..B...", "......", spare);
		// The B's block column 0, so the path runs past the left edge.
		assertLinks(250, -99, new int[] {0, 2}, new int[] {0, 5},
				"......", "......", "A.....", "B.....", "B.....", "A.....", "......", spare);
		assertLinks(250, 99, new int[] {5, 2}, new int[] {5, 5},
				"......", "......", "....BA", ".....B", "......", ".....A", "......", spare);
		assertLinks(250, -99, new int[] {2, 0}, new int[] {4, 0},
				"..ABA.", "...B..", "......", "......", "......", "......", "......", spare);
		assertLinks(250, 99, new int[] {2, 7}, new int[] {4, 7},
				spare, "......", "......", "......", "......", "......", "..B...", "..ABA.");
		// a pair walled in does not link: the second tap only selects
		board("......", "..B...", ".BAB..", "..B...", "......", "......", "A.....", spare);
		long score = get("mLevelScore");
		// The second tap only selects, so both A's stay as icon 0 and the score is unchanged.
		link(2, 2, 0, 6);
		assertEquals(0, board()[2][2]);
		assertEquals(0, board()[0][6]);
		assertEquals(score, (long) get("mLevelScore"));
		// each link gives back two seconds
		long start = System.currentTimeMillis() - 30 * 1000L;
		set("mStartTime", start);
		link(0, 7, 1, 7);
		// The link moves mStartTime forward by 2000 ms.
		assertEquals(start + 2000, (long) get("mStartTime"));
	}

	@Test
	public void theBoardCompressesAsTheLevelAndModeSayAndReshufflesWithoutAPair() {
		launch();
		startLevel(EASY, 4); // go left
		board("A.B..A", "......", "......", "......", "......", "......", "......", "......");
		link(0, 0, 5, 0);
		// With the A pair gone, B slides from column 2 to column 0.
		assertEquals(1, board()[0][0]);
		startLevel(EASY, 7); // fall down
		board("A.....", "B.....", "......", "......", "......", "......", "......", "A....B");
		link(0, 0, 0, 7);
		// B falls from (0, 1) into the emptied (0, 7).
		assertEquals(1, board()[0][7]);
		startLevel(EASY, 1); // levels 1 to 4 keep their places
		board("A.....", "B.....", "......", "......", "......", "......", "......", "A....B");
		link(0, 0, 0, 7);
		// On level 1, B stays at (0, 1).
		assertEquals(1, board()[0][1]);
		// no pair left: the board shrinks, reshuffles and opens again
		board("......", "..C...", ".DAE..", "..F...", "......", "......", "A.....", "BB....");
		// Linking BB leaves the A at (2, 2) walled by C, D, E and F, and the other A unable to
		// reach it, so no pair remains.
		link(0, 7, 1, 7);
		int[][] stuck = boardCopy();
		idle(600);
		assertFalse(Arrays.deepEquals(stuck, board()));
		// Six icons remain, C, D, E, F and two A's; the reshuffle changes only their places.
		assertEquals(6, icons());
		startLevel(CHALLENGE, 7); // challenge levels 8 and 12 reshuffle after each link
		board("AA....", "BB....", "......", "......", "......", "......", "......", "......");
		link(0, 0, 1, 0);
		// A non-zero mAnimateType shows the animation has begun straight after the link.
		assertEquals(2, (int) get("mAnimateType"));
	}

	@Test
	public void tenThreeLineLinksGiveABonusShake() {
		launch();
		startLevel(CHALLENGE, 0);
		set("mBonus", 9);
		board("..ABA.", "...B..", "......", "......", "......", "......", "......", "CC....");
		link(2, 0, 4, 0);
		// Right after the link the shakes still read the starting 10; once the path is drawn the
		// bonus gives 11 and resets mBonus.
		assertEquals(10, (int) get("mShake"));
		idle(700);
		assertEquals(11, (int) get("mShake"));
		assertEquals(0, (int) get("mBonus"));
	}

	@Test
	public void challengeStarsAreEarnedByTheirMissionAndTheLastLevelOfAGroupOpensWithItsThreeStars() {
		launch();
		for (int level : new int[] {0, 1, 4, 5, 6, 8, 9}) {
			// Marks these levels cleared, each with one star, so clearing level 2 can open the
			// last level of a group.
			record(12 + level).status = 2;
		}
		record(12 + 0).blueStar = 1;
		record(12 + 1).yellowStar = 1;
		record(12 + 4).blueStar = 1;
		record(12 + 5).yellowStar = 1;
		record(12 + 6).redStar = 1;
		record(12 + 8).blueStar = 1;
		record(12 + 9).yellowStar = 1;
		startLevel(CHALLENGE, 2);
		linkTheLastPair(); // at once: the red star, the time kept full
		assertEquals(text(R.string.completed), title(dialog()));
		assertEquals(1, record(12 + 2).redStar);
		assertEquals(2, record(12 + 2).status);
		// Level 3 opens as the next level. Level 7 opens because levels 4 to 6 hold a blue, a
		// yellow and a red star. Level 11 stays shut because its group has no red star.
		assertEquals(1, record(12 + 3).status);
		assertEquals(1, record(12 + 7).status);
		assertEquals(0, record(12 + 11).status);
		// the blue star asks for 15 U/Z lines on level 1
		record(12).blueStar = 0;
		record(12).status = 1;
		startLevel(CHALLENGE, 0);
		set("mUZline", 14);
		board("ABA...", ".B....", "......", "......", "......", "......", "......", "......");
		link(0, 0, 2, 0);
		// solve clears the rest of the board, which ends the level.
		solve();
		assertEquals(1, record(12).blueStar);
		assertEquals(2, record(12).status);
	}

	@Test
	public void levelsNineToTwelveHaveADoubleLayerAndTheLastEasyLevelLeadsToTheChallenge() {
		launch();
		record(12).status = 1; // as the tutorial leaves it
		startLevel(EASY, 11);
		linkTheLastPair();
		// Level 11 has a second layer: clearing the first refills 48 icons, sets mLayer to 1 and
		// shows the start dialog again.
		assertEquals(MatchGameView.RUNNING, view.getStatus());
		assertEquals(1, (int) get("mLayer"));
		assertEquals(48, icons());
		assertEquals("开始游戏吗?", title(dialog()));
		linkTheLastPair();
		AlertDialog summary = dialog();
		// On the last easy level the summary's neutral button carries the challenge string and
		// leads to challenge level 0.
		assertEquals(text(R.string.challenge), summary.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		click(summary, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(CHALLENGE, (int) get("mMode"));
		assertEquals(0, (int) get("mLevel"));
	}
}
