package com.dramenia.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 
 * Posts a feedback to the Web server as a form field.
 *
 */
public class FeedbackHttp {

	/** POSTs the feedback's JSON text as the form field key to url; returns the answer's body. */
	public static String post(JSONObject feedback, String url, String key) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try{
			byte[] body = (key + "=" + URLEncoder.encode(feedback.toString(), "UTF-8")).getBytes("UTF-8");
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			InputStream in = conn.getInputStream();//throws when the server answers an error
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) != -1;){
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		}finally{
			conn.disconnect();
		}
	}
}
