package com.fenvofen.linkupbxjingang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adview.AdViewLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MatchGameTest {

	@Test
	public void launchShowsTheGameAboveTheAdsAsksToStartAndRunsTheTutorialOnTheFirstRun() {
		MatchGame game = Robolectric.buildActivity(MatchGame.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		LinearLayout layout = (LinearLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof MatchGameView);
		assertTrue(layout.getChildAt(1) instanceof AdViewLayout);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("开始游戏吗?", shadowOf(dialog).getTitle().toString());
		MatchGameView view = (MatchGameView) layout.getChildAt(0);
		assertEquals(MatchGameView.RUNNING, view.getStatus());
	}
}
