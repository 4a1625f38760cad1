package com.jalbeza.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundRunner {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * One worker: jobs given to executeSerial run one after another in the order given.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void executeSerial(Runnable runnable) {
        SERIAL.execute(runnable);
    }
}
