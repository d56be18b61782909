/*
 * Resolves a connection endpoint in two chained HTTP steps, both queued on a shared Volley
 * RequestQueue. A ZoneRedirectRequest built from serverHost and the current location is answered
 * with rd_host, rd_port and subzone_id. Those values feed a PortMapRequest to rd_host:rd_port, and
 * its pm_host and pm_port are handed to onSuccess. The second request is only queued from the
 * first one's response, so the steps always run in that order. Network and parse failures are
 * reported through onError with a CONNECTION_ERROR, and the chain stops there.
 */
package com.tortaza.sdk.internal.remote;

import android.location.Location;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortaza.sdk.Tortaza;

import org.json.JSONObject;

public class ConnectionRequestHandler {

	/**
	 * Receives the outcome of initiateServerConnection: onSuccess with the port-map host and port,
	 * or onError with the reason.
	 */
	public interface RequestHandlerInterface {
		void onError(Tortaza.CONNECTION_ERROR connectionError);
		void onSuccess(String host, int port);
	}

	/**
	 * Shared queue on which both chained requests are placed.
	 */
	private RequestQueue mRemoteRequestQueue;
	/**
	 * Notified when the chain ends. It may be null, in which case results are dropped (see onError
	 * and the success branch).
	 */
	private RequestHandlerInterface mRequestHandlerInterface;

	public ConnectionRequestHandler(RequestQueue remoteRequestQueue, RequestHandlerInterface requestHandlerInterface) {
		mRemoteRequestQueue = remoteRequestQueue;
		mRequestHandlerInterface = requestHandlerInterface;
	}

	/**
	 * Only starts step one; the result arrives later through the listener, not as a return value.
	 */
	public void initiateServerConnection(String serverHost, Location currentLocation) {
		requestZoneRedirect(serverHost, currentLocation);
	}

	private void requestZoneRedirect(String serverHost, Location currentLocation) {
        ZoneRedirectRequest zoneRedirectRequest = new ZoneRedirectRequest(serverHost,
                currentLocation,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseZoneRedirectResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
                        // Any Volley failure of the zone request, such as a timeout or an HTTP
                        // error status, becomes UNKNOWN_ERROR.
                        onError(Tortaza.CONNECTION_ERROR.UNKNOWN_ERROR);
                    }
                });

        mRemoteRequestQueue.add(zoneRedirectRequest);
	}

	private void parseZoneRedirectResponse(String redirectResponse) {
		try {
            if (redirectResponse == null) {
                onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
            } else {
                // A body that is not a JSON object throws JSONException here and lands in the
                // catch as PARSE_ERROR.
                JSONObject responseJson = new JSONObject(redirectResponse);
                // All three redirect fields must be present to go on; otherwise an err field is
                // checked for a server-side reason.
                if (responseJson.has(Constants.JSON_RD_HOST)
					&& responseJson.has(Constants.JSON_RD_PORT)
					&& responseJson.has(Constants.JSON_SUB_ZONE_ID)) {
                    String rd_host = responseJson.getString(Constants.JSON_RD_HOST);
                    // getInt throws if rd_port cannot be read as a number, which also ends in
                    // PARSE_ERROR.
                    int rd_port = responseJson.getInt(Constants.JSON_RD_PORT);
                    String subZoneId = responseJson.getString(Constants.JSON_SUB_ZONE_ID);
                    if (rd_host != null && subZoneId != null) {
                        // rd_host and rd_port become the port-map server address, and subZoneId
                        // becomes its query parameter.
                        requestPortMap(rd_host, rd_port, subZoneId);
                    } else {
                        onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
                    }
                } else if (responseJson.has(Constants.JSON_ERR_CODE)) {
					// Example: {"err":3} gives NO_RD_IN_ZONE, {"err":2} gives NO_LIVE_RD, and
					// {"err":1} falls through to PARSE_ERROR.
					if (responseJson.getInt(Constants.JSON_ERR_CODE) == Constants.JSON_ERROR_NO_RD) {
						onError(Tortaza.CONNECTION_ERROR.NO_RD_IN_ZONE);
					} else if (responseJson.getInt(Constants.JSON_ERR_CODE) == Constants.JSON_ERROR_NO_LIVE_RD) {
						onError(Tortaza.CONNECTION_ERROR.NO_LIVE_RD);
					} else {
						onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
					}
                } else {
                    onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
                }
            }
        } catch (Exception e) {
            onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
            e.printStackTrace();
        }
	}

	private void requestPortMap(String serverHost, int port, String subZoneId) {
		PortMapRequest portMapRequest = new PortMapRequest(serverHost,
				port,
				subZoneId,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						parsePortMapResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure at the second step is reported the same way as at the
						// first.
						onError(Tortaza.CONNECTION_ERROR.UNKNOWN_ERROR);
						error.printStackTrace();
					}
				});

		mRemoteRequestQueue.add(portMapRequest);
	}

	private void parsePortMapResponse(String portMapResponse) {
		try {
            if (portMapResponse == null) {
                onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
            } else {
                JSONObject responseJson = new JSONObject(portMapResponse);
                // subzone_id must be present in this reply too, though its value is only checked
                // and not passed to onSuccess.
                if (responseJson.has(Constants.JSON_PM_HOST)
					&& responseJson.has(Constants.JSON_PM_PORT)
					&& responseJson.has(Constants.JSON_SUB_ZONE_ID)) {
                    String host = responseJson.getString(Constants.JSON_PM_HOST);
                    int port = responseJson.getInt(Constants.JSON_PM_PORT);
                    String subzone = responseJson.getString(Constants.JSON_SUB_ZONE_ID);
                    if (host != null && subzone != null) {
						if (mRequestHandlerInterface != null) {
							mRequestHandlerInterface.onSuccess(host, port);
						}
                    } else {
                        onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
                    }
                } else {
                    onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
                }
            }
        } catch (Exception e) {
            onError(Tortaza.CONNECTION_ERROR.PARSE_ERROR);
            e.printStackTrace();
        }
	}

	/**
	 * Every failure path in this class reports through here.
	 */
	private void onError(Tortaza.CONNECTION_ERROR connectionError) {
		if (mRequestHandlerInterface != null) {
			mRequestHandlerInterface.onError(connectionError);
		}
	}
}
