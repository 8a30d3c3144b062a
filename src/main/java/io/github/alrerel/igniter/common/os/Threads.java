package io.github.alrerel.igniter.common.os;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks off the main thread, on a cached pool of daemon threads. */
public class Threads {
    private static final Threads INSTANCE = new Threads();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "work");
        t.setDaemon(true);
        return t;
    });

    public static Threads instance() {
        return INSTANCE;
    }

    public void runOnWorkThread(Task task) {
        workers.execute(task::onRun);
    }
}
