package com.tortaza.sdk;

/**
 * Registered through TortazaEngine.setIncomingMessageListener to receive messages from the
 * dispatcher.
 */
public interface IncomingMessageListener {
    void onIncomingMessageReceived(String message, String messageId);
}
