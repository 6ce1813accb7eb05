/*
 * Saves each feedback's JSON text in the private feedback preferences under its feedback_id, and
 * removes entries by id from any named store; succeeded and failed saves write alike, so only the
 * state inside the JSON tells them apart.
 */
package com.dramenia.util;

import android.content.Context;

import org.json.JSONObject;

/**
 * 
 * Keeps the feedbacks, each under its feedback_id, in a store of SharedPreferences.
 *
 */
public class FeedbackStore {
	public static final String STORE = "feedback";

	public static void remove(Context context, String store, String id){
		context.getSharedPreferences(store, Context.MODE_PRIVATE).edit().remove(id).commit();
	}

	public static void saveSucceeded(Context context, JSONObject feedback){
		save(context, feedback);
	}

	public static void saveFailed(Context context, JSONObject feedback){
		save(context, feedback);
	}

	private static void save(Context context, JSONObject feedback){
		// Without a feedback_id the key is an empty string, so such feedbacks overwrite one
		// another.
		context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
			.putString(FeedbackJson.getString(feedback, "feedback_id"), feedback.toString()).commit();
	}
}
