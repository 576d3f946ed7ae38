/*
 * Stand-in for the RuneLite client's ClientThread, which no package registry serves. The client
 * runs such tasks on its game thread; here one daemon thread of its own plays that part.
 */
package net.runelite.client.callback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientThread {
    /** Daemon, so the stand-in never keeps the program alive on its own. */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread clientThread = new Thread(task, "client thread");
        clientThread.setDaemon(true);
        return clientThread;
    });

    /** Runs the task later, in order, on the client thread. */
    public void invokeLater(Runnable task) {
        thread.execute(task);
    }
}
