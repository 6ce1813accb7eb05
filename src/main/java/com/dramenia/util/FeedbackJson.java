/*
 * Names a feedback's state field and its three values, writes a state into a feedback, and reads
 * one from the server's answer, where a null answer or any state but ok is not a success.
 */
package com.dramenia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The fields of a feedback and of the server's answer.
 *
 */
public class FeedbackJson {
	public static final String STATE = "state";
	public static final String STATE_SENDING = "sending";
	public static final String STATE_OK = "ok";
	public static final String STATE_FAIL = "fail";

	public static void markSending(JSONObject feedback){
		mark(feedback, STATE_SENDING);
	}

	public static void markSucceeded(JSONObject feedback){
		mark(feedback, STATE_OK);
	}

	public static void markFailed(JSONObject feedback){
		mark(feedback, STATE_FAIL);
	}

	public static String getString(JSONObject json, String name){
		// A missing field yields an empty string, not null.
		return json.optString(name);
	}

	public static boolean isSucceeded(JSONObject result){
		return result != null && STATE_OK.equals(result.optString(STATE));
	}

	private static void mark(JSONObject feedback, String state){
		try{
			feedback.put(STATE, state);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
}
