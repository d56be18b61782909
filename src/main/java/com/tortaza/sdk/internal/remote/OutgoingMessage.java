/*
 * Sends one text message as a JSON POST to the session's cam_msg_send endpoint through a Volley
 * RequestQueue and reports the outcome to an OutgoingMessageStatusListener by message id. A reply
 * whose status is "ok", in any letter case, counts as sent. Any other reply, or one that is not
 * JSON, is reported as PARSE_ERROR. Volley errors become CONNECTION_TIMEOUT or UNKNOWN_ERROR.
 */
package com.tortaza.sdk.internal.remote;

import android.location.Location;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tortaza.sdk.OutgoingMessageStatusListener;
import com.tortaza.sdk.Tortaza;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingMessage {

	private static final String MESSAGE_POST_URL_FORMAT = "%1$s/%2$s/cam_msg_send?session_id=%3$s";
	private static final int TIMEOUT = 7000;
	/**
	 * With zero retries a message is posted once and fails after the 7000 ms timeout.
	 */
	private static final int MAX_RETRIES = 0;

	private final String mUrl;
	private final String mMessage;
	private final String mMessageId;

	private Location mLocation = null;

	/**
	 * Body of the POST, filled in send() and serialized in getBody().
	 */
	JSONObject jsonObject = new JSONObject();

	private OutgoingMessageStatusListener mOutgoingMessageStatusListener;

	public OutgoingMessage(String host, int port, String sessionId, String message, String messageId, Location location) {
		mUrl = getUrl(host, port, sessionId);
		mMessage = message;
		mMessageId = messageId;
		mLocation = location;
	}

	private static String getUrl(String host, int port, String sessionId) {
		String baseUrl = String.format(MESSAGE_POST_URL_FORMAT, host, port, sessionId)
				.replace("https://", "")
				.replace("http://", "");
		String url = "https://" + baseUrl;
		return url;
	}

	public void send(RequestQueue requestQueue, OutgoingMessageStatusListener outgoingMessageStatusListener) {
		mOutgoingMessageStatusListener = outgoingMessageStatusListener;
		try {
			// Seconds since the epoch, narrowed to int.
			jsonObject.put("time", (int) (System.currentTimeMillis() / 1000));
			jsonObject.put("msg", mMessage);
			// Without a location, both coordinates are sent as -1.
			jsonObject.put("lat", mLocation == null ? -1 : mLocation.getLatitude());
			jsonObject.put("lon", mLocation == null ? -1 : mLocation.getLongitude());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringRequest msgPostRequest = new StringRequest(Request.Method.POST
				, mUrl
				, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject responseJson = new JSONObject(response);
							if (responseJson.has("status")
									&& responseJson.getString("status").equalsIgnoreCase("ok")) {
								if (mOutgoingMessageStatusListener != null) {
									mOutgoingMessageStatusListener.onMessageSent(mMessageId);
								}
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (mOutgoingMessageStatusListener != null) {
							mOutgoingMessageStatusListener.onMessageSendingFailed(mMessageId, Tortaza.REMOTE_ERROR.PARSE_ERROR);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Tortaza.REMOTE_ERROR returnError = Tortaza.REMOTE_ERROR.UNKNOWN_ERROR;
						// Timeouts and missing connectivity are both reported as
						// CONNECTION_TIMEOUT; any other Volley error is UNKNOWN_ERROR.
						if (error instanceof TimeoutError
								|| error instanceof NoConnectionError) {
							returnError = Tortaza.REMOTE_ERROR.CONNECTION_TIMEOUT;
						}

						if (mOutgoingMessageStatusListener != null) {
							mOutgoingMessageStatusListener
									.onMessageSendingFailed(mMessageId, returnError);
						}
					}
				}){
			@Override
			public byte[] getBody() {
				return EncodingUtils.getBytes(jsonObject.toString(), "UTF-8");
			}
		};

		msgPostRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(msgPostRequest);
	}
}
