// Stand-in for com.google.android.gms.common.api.CommonStatusCodes (Google Play services base).
package com.google.android.gms.common.api;

public class CommonStatusCodes {

	public static final int SUCCESS = 0;
	public static final int NETWORK_ERROR = 7;
	public static final int DEVELOPER_ERROR = 10;
	public static final int ERROR = 13;

	/** The name of a status code, e.g. 7 gives "NETWORK_ERROR". */
	public static String getStatusCodeString(int statusCode) {
		switch (statusCode) {
			case SUCCESS:
				return "SUCCESS";
			case NETWORK_ERROR:
				return "NETWORK_ERROR";
			case DEVELOPER_ERROR:
				return "DEVELOPER_ERROR";
			case ERROR:
				return "ERROR";
			default:
				return "unknown status code: " + statusCode;
		}
	}
}
