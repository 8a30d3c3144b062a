package io.github.alrerel.igniter.common.os;

/** A piece of work for Threads.runOnWorkThread. */
public interface Task {
    void onRun();
}
