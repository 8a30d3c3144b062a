package io.github.alrerel.igniter.proxy.aidl;

// Told of each state change of the proxy service (1 started, 3 stopped).
interface ITrojanServiceCallback {
    void onStateChanged(int state, String msg);
}
