package com.cyravex.aisle.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.cyravex.aisle.stub.ApiServer;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part under Robolectric, which stands in for a device: the API stand-in that the app
 * is pointed at (the "aisle.api" setting), and a main loop that runs until the app's background
 * tasks and its main thread are both idle.
 */
public final class Host {

    private static ApiServer api;

    private Host() {
    }

    /** Starts the API stand-in once (port from "stub.port", else a free one) and points the app at it. */
    public static synchronized ApiServer api() throws IOException {
        if (api == null) {
            api = new ApiServer(Integer.getInteger("stub.port", 0));
            System.setProperty("aisle.api", api.url());
        }
        return api;
    }

    /** Runs the main looper until no AsyncTask is running or queued and the looper is idle. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
