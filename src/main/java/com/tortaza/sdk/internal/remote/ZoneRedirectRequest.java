package com.tortaza.sdk.internal.remote;

import android.location.Location;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * Request to get zone url based on destination url
 *
 */
public class ZoneRedirectRequest extends StringRequest
{
    // Timeout 5seconds
    private static final int TIMEOUT = 5000;
    // 3 retry attempts
    private static final int MAX_RETRIES = 3;

    /**
     * Constructor for Zone redirection request
     * @param serverUrl form which zone redirection url has to be made
     * @param location Client current location
     */
    public ZoneRedirectRequest(String serverUrl,
                               Location location,
                               Response.Listener<String> listener,
                               Response.ErrorListener errorListener)
    {
        super(getZoneUrl(serverUrl, location), listener, errorListener);
        // Volley makes one attempt plus up to 3 retries. Each retry's 5000 ms timeout grows by the
        // backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, DefaultRetryPolicy
                .DEFAULT_BACKOFF_MULT));
    }

    /**
     * Get zone url from destination url
     */
    private static String getZoneUrl(String serverUrl, Location location)
    {
        String baseUrl = String.format(Constants.ZONE_REDIRECT_BASE_URL_FORMAT, serverUrl.replace("https://", "").replace("http://", ""));

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(baseUrl).append(Constants.ZONE_DIRECTOR_PATH);
        // Coordinates use Double.toString form, so 51.5 gives "51.5" and 0.0001 gives "1.0E-4". A
        // null location throws here, before the request is built.
        stringBuilder.append(String.format(Constants.ZONE_REDIRECT_PARAMS,
                getCoordinateString(location.getLatitude()),
                getCoordinateString(location.getLongitude())
        ));

        return stringBuilder.toString();
    }

    /**
     * Get Location cordinate string
     */
    private static String getCoordinateString(double coordinate)
    {
        String coordinateString = String.valueOf(coordinate);
        if (coordinateString == null || coordinateString.trim().length() == 0)
        {
            coordinateString = "-1";
        }
        return coordinateString;
    }
}
