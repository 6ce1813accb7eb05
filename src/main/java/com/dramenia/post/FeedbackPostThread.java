/*
 * Sends one feedback JSON object to a web server on its own thread, then records the outcome
 * locally and broadcasts it. The constructor marks the object as sending. run posts it only when
 * its "type" is "new_feedback" and parses the reply. It then removes the stored pending copy by
 * feedback_id, saves the object again as succeeded or failed, and sends a "postFeedbackFinished"
 * broadcast carrying the outcome and the id.
 */
package com.dramenia.post;

import android.content.Context;
import android.content.Intent;

import com.dramenia.util.FeedbackHttp;
import com.dramenia.util.FeedbackJson;
import com.dramenia.util.FeedbackStore;

import org.json.JSONObject;

/**
 * 
 * Post the new Feedback to the Web server and broadcast the result.
 *
 */
public class FeedbackPostThread extends Thread {
	static String TAG="PostFeedbackThread";
	
	int status, retryCount;
	String content, result;
	/**
	 * The caller's own object: it is marked as sending here and marked succeeded or failed in
	 * place by run.
	 */
	JSONObject feedback = null;
	
	Context context;
	
	public FeedbackPostThread(JSONObject feedback, Context context){
		FeedbackJson.markSending(feedback);
		this.feedback = feedback;
		this.context = context;
	}
	
	@Override
	public void run(){
	    JSONObject jsonResult = null;
	    Intent broadcast = new Intent().setAction("postFeedbackFinished");
	    
	    try{
	    	String type = feedback.optString("type");
	    	
	    	// For any other type nothing is sent, jsonResult stays null and the broadcast gets no
	    	// "type" extra.
	    	if("new_feedback".equals(type)){
	    		String response = FeedbackHttp.post(this.feedback, "http://feedback.whalecloud.com/feedback/feedbacks", "feedback");
	    		broadcast.putExtra("type", "feedback");
		    	jsonResult = new JSONObject(response);	    		
	    	}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    
	    // Runs whether or not the post threw: the stored copy is removed before it is saved again
	    // with its new status.
	    String feedbackId = FeedbackJson.getString(this.feedback, "feedback_id");
	    FeedbackStore.remove(this.context, "feedback", feedbackId);

	    if(FeedbackJson.isSucceeded(jsonResult)){//save success status feedback
	    	FeedbackJson.markSucceeded(this.feedback);
	    	FeedbackStore.saveSucceeded(this.context, this.feedback);
	    	broadcast.putExtra("PostFeedbackBroadcast", "succeed");
	    }else{//save failure status feedback
	    	FeedbackJson.markFailed(this.feedback);
	    	FeedbackStore.saveFailed(this.context, feedback);
	    	broadcast.putExtra("PostFeedbackBroadcast", "fail");
	    }
	    
	    broadcast.putExtra("feedback_id", feedbackId);
	    this.context.sendBroadcast(broadcast);//broadcast to fire an event
	}
}
