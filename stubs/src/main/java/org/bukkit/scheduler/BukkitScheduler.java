/* Stand-in for the server API's scheduler, not the real one: one main thread, and async threads. */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
  private final ExecutorService mainThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));

  /** Runs the task on the main thread. */
  public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
    // The plugin is ignored; the server's scheduler rejects a null or disabled plug-in.
    return mainThread.submit(task);
  }

  public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
    new Thread(task).start();
  }
}
