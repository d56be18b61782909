/*
 * Volley GET for the port-map lookup, aimed at the redirect server returned by the zone step, with
 * a 5000 ms timeout, up to three retries and the default backoff multiplier.
 */
package com.tortaza.sdk.internal.remote;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class PortMapRequest extends StringRequest {

    private static final int TIMEOUT = 5000;
    private static final int MAX_RETRIES = 3;

    public PortMapRequest(String rd_host, int rd_port, String subZone, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(getUrl(rd_host, rd_port, subZone), listener, errorListener);

        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    private static String getUrl(String rd_host, int rd_port, String subZone) {
        String url = String.format(Constants.PORT_MAP_BASE_URL_FORMAT, rd_host, rd_port)
                + Constants.PORT_MAP_PATH
                + String.format(Constants.PORT_MAP_PARAMS, subZone);
        return url;
    }
}
