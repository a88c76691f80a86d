/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * that the app calls, with plain behaviour of their own.
 */
package adsutil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Executors of the ads SDK.
 */
public final class AdExecutors {

    /**
     * One background thread that runs the tasks in order; a daemon, so it never keeps the process
     * alive.
     */
    public static final Executor background = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ads-background");
            thread.setDaemon(true);
            return thread;
        }
    });

    private AdExecutors() {
    }
}
