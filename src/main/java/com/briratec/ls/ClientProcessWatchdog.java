/*
 * Polls every three seconds, on one daemon thread, whether the process with the given pid is alive
 * and runs the callback when it is not. start is guarded by an atomic flag so only the first call
 * schedules anything. The task is never cancelled, so while the process stays absent the callback
 * runs again on every tick.
 */
package com.briratec.ls;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Exits the server when the editor that launched it is gone. */
final class ClientProcessWatchdog {
  private static final long CHECK_INTERVAL_SECONDS = 3L;

  private final long pid;
  private final Runnable onClientGone;
  private final AtomicBoolean started = new AtomicBoolean();

  ClientProcessWatchdog(long pid, Runnable onClientGone) {
    this.pid = pid;
    this.onClientGone = onClientGone;
  }

  /** True while a process with the pid exists and is alive. */
  static boolean isClientAlive(long pid) {
    // ProcessHandle.of is empty when no such process exists, which counts as not alive.
    return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
  }

  void start() {
    // compareAndSet lets only the first caller create the scheduler; later calls return at once.
    if (!started.compareAndSet(false, true)) {
      return;
    }
    ThreadFactory threadFactory = runnable -> {
      Thread thread = new Thread(runnable, "client-watchdog");
      // A daemon thread does not keep the JVM running after the server's other threads finish.
      thread.setDaemon(true);
      return thread;
    };
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
    // The first check comes after one interval, three seconds after start.
    scheduler.scheduleAtFixedRate(this::check, CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
  }

  void check() {
    if (!isClientAlive(pid)) {
      System.err.println("LSP client process " + pid + " is gone; exiting");
      onClientGone.run();
    }
  }
}
