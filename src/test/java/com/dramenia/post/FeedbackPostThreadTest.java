/*
 * Runs FeedbackPostThread against a local FeedbackServer and checks what it reports. Before each
 * test the server starts, and the JVM's HTTP proxy properties point at its port, so plain-http
 * requests made through HttpURLConnection reach it whatever host their URL names. A receiver
 * collects every "postFeedbackFinished" broadcast. The post helper runs one thread to its end and
 * drains the main looper so the broadcast arrives. Each test then compares the broadcast result,
 * the state kept in the "feedback" preferences and what the server accepted.
 */
package com.dramenia.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dramenia.server.FeedbackServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackPostThreadTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> finished = new ArrayList<Intent>();
	private FeedbackServer server;

	@Before
	public void startServer() throws Exception {
		server = new FeedbackServer();
		// The proxy properties are JVM-wide, so stopServer clears them again before later tests
		// run.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// Broadcasts are delivered on the main looper, so finished fills only once post idles it.
		context.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				finished.add(intent);
			}
		}, new IntentFilter("postFeedbackFinished"));
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	/**
	 * The JSON carries the three fields the tests vary; FeedbackServer keeps it only when
	 * feedback_id and content are both non-empty.
	 */
	private Intent post(String type, String id, String content) throws Exception {
		JSONObject feedback = new JSONObject().put("type", type).put("feedback_id", id).put("content", content);
		FeedbackPostThread thread = new FeedbackPostThread(feedback, context);
		thread.start();
		// Join waits at most 10 s; if the thread is still running, the size check below fails
		// instead of the test hanging.
		thread.join(10000);
		// Runs the queued broadcast delivery; without it finished stays empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, finished.size());
		assertEquals(id, finished.get(0).getStringExtra("feedback_id"));
		return finished.get(0);
	}

	private String stored(String id) throws Exception {
		// An id with nothing stored falls back to "{}", whose optString yields an empty state.
		return new JSONObject(context.getSharedPreferences("feedback", Context.MODE_PRIVATE).getString(id, "{}")).optString("state");
	}

	@Test
	public void aPostedFeedbackReachesTheServerAndIsBroadcastAndStoredAsSucceeded() throws Exception {
		Intent result = post("new_feedback", "f1", "第三关太难了");
		assertEquals("succeed", result.getStringExtra("PostFeedbackBroadcast"));
		assertEquals("ok", stored("f1"));
		assertEquals(1, server.getFeedbacks().size());
		assertEquals("第三关太难了", server.getFeedbacks().get(0).getString("content"));
	}

	@Test
	public void aFeedbackTheServerRefusesEndsAsFailed() throws Exception {
		// Empty content is refused by FeedbackServer with 400, so nothing is kept and the
		// broadcast reports fail.
		assertEquals("fail", post("new_feedback", "f2", "").getStringExtra("PostFeedbackBroadcast"));
		assertEquals("fail", stored("f2"));
		assertTrue(server.getFeedbacks().isEmpty());
	}

	@Test
	public void aFeedbackOfAnotherTypeIsNotPostedAndEndsAsFailed() throws Exception {
		// The test expects a type other than new_feedback to fail without any request reaching the
		// server.
		assertEquals("fail", post("reply", "f3", "谢谢").getStringExtra("PostFeedbackBroadcast"));
		assertEquals("fail", stored("f3"));
		assertTrue(server.getFeedbacks().isEmpty());
	}
}
