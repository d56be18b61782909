package com.tortaza.sdk;

/**
 * Passed to TortazaEngine.startConnection; connection failures arrive as a CONNECTION_ERROR value.
 */
public interface ConnectionStateListener {
    void onReconnecting();
    void onConnected(ServerConfiguration config);
    void onConnectionFailed(Tortaza.CONNECTION_ERROR error);
    void onDisconnected();
}
