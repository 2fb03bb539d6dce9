package com.altetra.insight.policy;

/**
 * When stored events are sent. ONLINE sends them while the device is online.
 */
public enum DispatchMode {
    ONLINE
}
