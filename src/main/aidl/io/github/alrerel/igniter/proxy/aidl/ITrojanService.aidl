package io.github.alrerel.igniter.proxy.aidl;

import io.github.alrerel.igniter.proxy.aidl.ITrojanServiceCallback;

// The proxy service's binder: its current state and state-change callbacks.
interface ITrojanService {
    int getState();
    void registerCallback(ITrojanServiceCallback cb);
    void unregisterCallback(ITrojanServiceCallback cb);
}
