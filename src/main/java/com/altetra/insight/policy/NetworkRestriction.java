package com.altetra.insight.policy;

/**
 * The networks events may not be sent over: NONE allows any, MOBILE keeps slow mobile networks
 * out, WIFI allows Wi-Fi only.
 */
public enum NetworkRestriction {
    NONE, MOBILE, WIFI
}
