/*
 * Holds the string and number constants shared by the remote request classes: URL formats and
 * paths for the zone-redirect and port-map lookups, JSON field names read from their replies, and
 * the err codes mapped to connection errors.
 */
package com.tortaza.sdk.internal.remote;

public class Constants {

	public static final String CONNECTION_CLOSED = "Tortaza connection closed";

	public static final String ZONE_REDIRECT_BASE_URL_FORMAT = "https://%1$s";
	public static final String PORT_MAP_BASE_URL_FORMAT = "https://%1$s:%2$s";
	public static final String ZONE_DIRECTOR_PATH = "/getrd.php?";
	public static final String PORT_MAP_PATH = "/getpm.php?";
	/**
	 * Example: latitude 1.5 and longitude 2.5 format to "lat=1.5&lon=2.5".
	 */
	public static final String ZONE_REDIRECT_PARAMS = "lat=%1$s&lon=%2$s";
	public static final String PORT_MAP_PARAMS = "subzone=%1$s";

	public static final int JSON_ERROR_NO_LIVE_RD = 2;
	public static final int JSON_ERROR_NO_RD = 3;

	public static final String JSON_RD_HOST = "rd_host";
	public static final String JSON_RD_PORT = "rd_port";
	public static final String JSON_SUB_ZONE_ID = "subzone_id";
	public static final String JSON_PM_HOST = "pm_host";
	public static final String JSON_PM_PORT = "pm_port";
	public static final String JSON_ERR_CODE = "err";

}
