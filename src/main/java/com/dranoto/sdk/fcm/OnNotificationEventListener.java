/*
 * Callback that receives notification data as one string.
 */
package com.dranoto.sdk.fcm;

public interface OnNotificationEventListener {
    void onReceiveNotificationData(String data);
}
