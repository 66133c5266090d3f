/*
 * Connection phases that StatusLogger passes to state listeners with each state change.
 */
package com.valtaro.android.logger;

public enum ConnectionLevel {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED
}
