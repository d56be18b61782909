/*
 * Reports whether a text message, matched by its messageId, was sent.
 */
package com.tortaza.sdk;

public interface OutgoingMessageStatusListener {
    void onMessageSent(String messageId);
    void onMessageSendingFailed(String messageId, Tortaza.REMOTE_ERROR error);
}
