/*
 * Stand-in for the feedback server that FeedbackPostThread posts to (that server can't be had here):
 * the JDK's HTTP server on 127.0.0.1, answering POST /feedback/feedbacks. It reads the form field
 * "feedback", keeps a feedback that parses and has its feedback_id and content, and answers
 * {"state":"ok","feedback_id":...}; anything else it refuses with 400 and {"state":"fail",...}.
 * Point the JVM's http.proxyHost / http.proxyPort at it: the code's URL stays as it is.
 */
package com.dramenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackServer {
	private final HttpServer mServer;
	private final List<JSONObject> mFeedbacks = new CopyOnWriteArrayList<JSONObject>();

	public FeedbackServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/feedback/feedbacks", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The feedbacks it has accepted, in order. */
	public List<JSONObject> getFeedbacks() {
		return mFeedbacks;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String id = "", error = null;
		if (!"POST".equals(exchange.getRequestMethod())) {
			error = "POST only";
		} else {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				JSONObject feedback = new JSONObject(formField(form, "feedback"));
				id = feedback.optString("feedback_id");
				if (id.length() == 0 || feedback.optString("content").length() == 0) {
					error = "feedback_id and content are needed";
				} else {
					mFeedbacks.add(feedback);
				}
			} catch (JSONException e) {
				error = "no feedback JSON: " + e.getMessage();
			}
		}
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("state", error == null ? "ok" : "fail");
		answer.put(error == null ? "feedback_id" : "error", error == null ? id : error);
		byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(error == null ? 200 : 400, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String formField(String form, String name) {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}
}
