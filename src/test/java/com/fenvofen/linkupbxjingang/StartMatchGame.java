/*
 * Renders the game view as a real picture: the NATIVE graphics mode makes Canvas calls paint
 * actual pixels into the bitmap. The view's size comes from the layout pass that setup performs.
 * The test asserts nothing, so it fails only when something throws.
 */
package com.fenvofen.linkupbxjingang;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as the launcher does, runs its loop for a moment and writes what
 * MatchGameView draws to target/screen.png: mvn -B test -Dtest=StartMatchGame
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMatchGame {

	@Test
	public void start() throws Exception {
		MatchGame game = Robolectric.buildActivity(MatchGame.class).setup().get();
		// idleFor moves the looper clock one second, so the game's posted frames and timers run
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// The game view is the first child of the first child under the content frame.
		view = ((ViewGroup) view).getChildAt(0);
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality of 100 has no effect; target/ must exist under the
			// working directory.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MatchGameView " + view.getWidth() + "x" + view.getHeight() + " drawn to target/screen.png");
	}
}
